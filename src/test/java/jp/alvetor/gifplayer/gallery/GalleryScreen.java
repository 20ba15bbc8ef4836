/*
 * Seeds Robolectric's MediaStore with tiny GIFs, starts GalleryActivity2, then drives and reads
 * its folder and file grids. A test calls put or seed first, then start (which grants storage
 * permission) or startAsIs. After each tap or menu choice, settle waits until the loaders have
 * delivered their cursors, and only then does names read the grids. All reads go through the
 * grids' adapters and GalleryContract.getName on each row's Cursor, so the checks cover the data
 * bound to the views rather than their drawn text.
 */
package jp.alvetor.gifplayer.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;
import jp.alvetor.gifplayer.ui.animationtoolbar.GalleryFragment;

/** Puts GIFs into Robolectric's MediaStore, starts the gallery and reads what it shows. */
class GalleryScreen {
    /**
     * gif takes the red, green and blue bytes from bits 16-23, 8-15 and 0-7 of these, so no alpha
     * is given.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

    /** A 1x1 GIF of one colour. */
    static byte[] gif(int rgb) {
        // Only the three colour bytes depend on rgb, so every call returns an array of the same
        // length.
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};
    }

    /** Saves bytes as Pictures/folder/name with the MediaStore time (seconds); returns the file. */
    static File put(String folder, String name, byte[] bytes, long modified) throws Exception {
        // The application's resolver is the one the activity queries, so rows inserted here show
        // up in the gallery.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Any name not ending in ".gif" is stored with a PNG type, which lets a test add rows that
        // are not GIFs.
        v.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".gif") ? "image/gif" : "image/png");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + folder + "/");
        // DATE_MODIFIED is in seconds and belongs to the row; the file's own time on disk is
        // separate and is set by seed.
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // The insert only creates the row; writing through the returned Uri fills the file behind
        // it.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        // The "_data" column holds the file's path on disk, which seed needs to reach the folder
        // through getParentFile; moveToFirst assumes the row just inserted is there.
        try (Cursor c = resolver.query(uri, new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    /**
     * Cats: a (2000 s), b (1000 s); Dogs: c (3000 s). The folders' own times on disk (Cats 5000 s,
     * Dogs 4000 s) go against those of their GIFs. Returns the Cats folder.
     */
    static File seed() throws Exception {
        File cats = put("Cats", "a.gif", gif(RED), 2000).getParentFile();
        put("Cats", "b.gif", gif(GREEN), 1000);
        File dogs = put("Dogs", "c.gif", gif(BLUE), 3000).getParentFile();
        // setLastModified takes milliseconds, so 5000_000L is 5000 s. If folders were sorted by
        // these times, Cats (5000) would be newer than Dogs (4000), the opposite of their newest
        // GIFs (2000 against 3000).
        cats.setLastModified(5000_000L);
        dogs.setLastModified(4000_000L);
        return cats;
    }

    /**
     * Granting comes before setup, so the activity is created with the permission already held.
     */
    static GalleryActivity2 start() throws InterruptedException {
        grant();
        return startAsIs().get();
    }

    /**
     * setup runs the activity through create, start and resume. Nothing is granted here, so a
     * caller either grants first or tests the path without permission.
     */
    static ActivityController<GalleryActivity2> startAsIs() throws InterruptedException {
        ActivityController<GalleryActivity2> controller =
                Robolectric.buildActivity(GalleryActivity2.class).setup();
        settle();
        return controller;
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets the main looper and the loader threads finish: runs it until nothing comes for a while. */
    static void settle() throws InterruptedException {
        // The loop stops after 20 idle checks in a row, about 200 ms of quiet at 10 ms each, or
        // after 1000 rounds, about 10 s. A busy check resets quiet to 0, and the sleep gives
        // background loader threads real time to post their results.
        for (int quiet = 0, i = 0; quiet < 20 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    static GalleryFragment gallery(GalleryActivity2 a) {
        return (GalleryFragment) a.getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG2);
    }

    static GridView folderGrid(GalleryActivity2 a) {
        return (GridView) a.findViewById(R.id.directoryList);
    }

    static GridView fileGrid(GalleryActivity2 a) {
        return (GridView) a.findViewById(R.id.fileList);
    }

    /** The short names ("a" for "a-123.gif") of the rows in the adapter. */
    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list, for example when a grid has no adapter yet. Each
        // item is read as a Cursor positioned on its row.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(shortName(GalleryContract.getName((Cursor) adapter.getItem(i))));
        }
        return names;
    }

    static String shortName(String name) {
        // Splits at the first '-' or '.', so "a-123.gif" and "a.gif" both give "a", and "Cats"
        // stays whole.
        return name.split("[-.]")[0];
    }

    static List<String> folders(GalleryActivity2 a) {
        return names(folderGrid(a).getAdapter());
    }

    /** The file page's adapter under the sticky-header wrappers, or null when it has none. */
    static StickyGridHeadersBaseAdapter files(GalleryActivity2 a) {
        ListAdapter shown = fileGrid(a).getAdapter();
        // Any other adapter, null included, gives null, which names turns into an empty list.
        return shown instanceof StickyGridHeadersBaseAdapterWrapper
                ? ((StickyGridHeadersBaseAdapterWrapper) shown).getWrappedAdapter() : null;
    }

    static List<String> fileNames(GalleryActivity2 a) {
        return names(files(a));
    }

    static void tapFolder(GalleryActivity2 a, int position) throws InterruptedException {
        GridView grid = folderGrid(a);
        // With a null view, performItemClick still calls the grid's item-click listener with the
        // row's position and id.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        settle();
    }

    /** Taps the index-th GIF; the grid's own positions also count headers and fillers. */
    static void tapFile(GalleryActivity2 a, int index) throws InterruptedException {
        GridView grid = fileGrid(a);
        // Finds the id in the unwrapped adapter, which counts only GIFs, then scans the wrapper's
        // positions from 0 until the same id appears. A GIF's grid position is therefore past any
        // header and fillers before it, not its plain index.
        long id = files(a).getItemId(index);
        int position = 0;
        while (grid.getAdapter().getItemId(position) != id) {
            position++;
        }
        grid.performItemClick(null, position, id);
        settle();
    }

    static boolean select(GalleryActivity2 a, int itemId) throws InterruptedException {
        // Reads the options menu Robolectric recorded for the activity. A disabled item is never
        // dispatched and gives false, so a test can assert that an option is off; settle runs
        // either way.
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(itemId);
        boolean handled = item.isEnabled() && a.onOptionsItemSelected(item);
        settle();
        return handled;
    }
}
