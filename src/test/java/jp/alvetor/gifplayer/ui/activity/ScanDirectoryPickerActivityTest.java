/*
 * Checks ScanDirectoryPickerActivity, the screen that keeps the gallery's list of included
 * folders, together with the directory picker it starts and the gallery that starts it. Folders
 * are added either by running the picker for real and feeding its result back to the screen, or by
 * registering them straight through MediaStoreQuery. Deletions and the folder limit are checked
 * both on the list and in the stored count. The result returned to the gallery must rebuild its
 * folder grid.
 */
package jp.alvetor.gifplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.db.MediaStoreQuery;
import jp.alvetor.gifplayer.gallery.GalleryContract;

@RunWith(RobolectricTestRunner.class)
public class ScanDirectoryPickerActivityTest {
    /**
     * The Robolectric application, used for the content resolver and for string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle() throws InterruptedException {
        // About a second of idling and sleeping, which lets loads that finish on other threads
        // post their results to the main thread.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void saveGif(String relativePath) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.gif");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // Only the GIF header is written: what matters is the MediaStore row and its folder,
            // not a playable image.
            out.write("GIF89a".getBytes());
        }
    }

    /** Picks a folder in the directory picker that the included-folders screen started; ".." is Back. */
    private static void addThroughPicker(ScanDirectoryPickerActivity scan, String... path) throws Exception {
        // Add starts the picker for a result, and the recorded intent is used to build the picker,
        // so it opens wherever the screen asked.
        scan.onOptionsItemSelected(menuItem(scan, R.id.add));
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        DirectoryPickerActivity picker = Robolectric.buildActivity(
                DirectoryPickerActivity.class, started.intent).setup().get();
        settle();
        ListView list = (ListView) picker.findViewById(R.id.list);
        for (String name : path) {
            // ".." goes up one level by pressing Back.
            if (name.equals("..")) {
                picker.onBackPressed();
                settle();
                continue;
            }
            int position = 0;
            // The items are File objects; this scans from the top until one has the wanted name.
            while (!((File) list.getItemAtPosition(position)).getName().equals(name)) {
                position++;
            }
            list.performItemClick(list.getChildAt(position), position, 0);
            settle();
        }
        picker.findViewById(R.id.ok).performClick();
        // The picker's result is delivered back under the original request intent, as it would be
        // when the picker finishes.
        shadowOf(scan).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static int folderCount(Activity gallery) {
        return ((GridView) gallery.findViewById(R.id.directoryList)).getAdapter().getCount();
    }

    @Test
    public void twoFoldersAddedThroughThePickerOneDeletedAndTheGalleryRebuilt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveGif("Pictures/Cats/");
        saveGif("Pictures/Dogs/");
        // Three folders, each holding one GIF.
        saveGif("Download/");
        GalleryActivity2 gallery = Robolectric.buildActivity(GalleryActivity2.class).setup().get();
        settle();
        // Before any folder is included, the gallery shows all three.
        assertEquals(3, folderCount(gallery));

        Toolbar drawerToolbar = (Toolbar) gallery.findViewById(R.id.directory_list_drawer_toolbar);
        // The folder-settings action in the drawer's toolbar opens the included-folders screen for
        // a result.
        drawerToolbar.getMenu().performIdentifierAction(R.id.directory_settings, 0);
        ShadowActivity.IntentForResult opened = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(ScanDirectoryPickerActivity.class.getName(), opened.intent.getComponent().getClassName());
        ScanDirectoryPickerActivity scan = Robolectric.buildActivity(
                ScanDirectoryPickerActivity.class, opened.intent).setup().get();
        settle();

        // Each call runs a fresh picker; the second one therefore starts in Cats, so ".." goes
        // back up to Pictures before Dogs is picked.
        addThroughPicker(scan, "Pictures", "Cats");
        // The picker opens where the last one was chosen.
        addThroughPicker(scan, "..", "Dogs");
        ListView list = (ListView) scan.findViewById(R.id.list);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertEquals(2, list.getCount());
        // Rows show absolute paths; Cats was added first and is listed first.
        assertEquals(new File(pictures, "Cats").getAbsolutePath(),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // With Cats checked, delete removes just that row.
        list.setItemChecked(0, true);
        scan.onOptionsItemSelected(menuItem(scan, R.id.delete));
        assertEquals(1, list.getCount());
        assertEquals(new File(pictures, "Dogs").getAbsolutePath(),
                MediaStoreQuery.getPath((Cursor) list.getItemAtPosition(0)));
        // Changing the list already sets RESULT_OK for the gallery to act on.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        shadowOf(gallery).receiveResult(opened.intent, shadowOf(scan).getResultCode(),
                shadowOf(scan).getResultIntent());
        settle();
        // Only Dogs remains: Download was never included and Cats was removed, so the gallery now
        // shows only the included folders.
        assertEquals(1, folderCount(gallery));
        assertEquals("Dogs", GalleryContract.getName((Cursor) ((GridView) gallery
                .findViewById(R.id.directoryList)).getAdapter().getItem(0)));
    }

    @Test
    public void removeWithNoneCheckedRemovesEveryFolder() {
        // Registers the folders directly, before the screen loads them, without going through the
        // picker.
        MediaStoreQuery folders = new MediaStoreQuery(app);
        folders.addDirectory(new File("/a"));
        folders.addDirectory(new File("/b"));
        ScanDirectoryPickerActivity scan = Robolectric.buildActivity(ScanDirectoryPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) scan.findViewById(R.id.list);
        assertEquals(2, list.getCount());

        // Nothing is checked, so delete clears the whole list and the stored folders.
        scan.onOptionsItemSelected(menuItem(scan, R.id.delete));
        assertEquals(0, list.getCount());
        assertEquals(0, folders.count());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    @Test
    public void aCancelledPickAddsNothingAndThe256thFolderIsRefusedWithTheToast() {
        MediaStoreQuery folders = new MediaStoreQuery(app);
        // 254 folders leave room for exactly one more before the limit that the toast states.
        for (int i = 0; i < 254; i++) {
            folders.addDirectory(new File("/folder" + i));
        }
        ScanDirectoryPickerActivity scan = Robolectric.buildActivity(ScanDirectoryPickerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        scan.onOptionsItemSelected(menuItem(scan, R.id.add));
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        // A cancelled pick with no data adds nothing and sets the screen's result to cancelled.
        shadowOf(scan).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(254, folders.count());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());

        // The same folder twice is kept once.
        Intent chosen = new Intent().setData(Uri.fromFile(new File("/new")));
        shadowOf(scan).receiveResult(started.intent, Activity.RESULT_OK, chosen);
        shadowOf(scan).receiveResult(started.intent, Activity.RESULT_OK, chosen);
        // Two deliveries of /new raise the count from 254 to only 255.
        assertEquals(255, folders.count());

        scan.onOptionsItemSelected(menuItem(scan, R.id.add));
        // At 255 folders, add starts no picker and shows the toast with that number instead.
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.can_be_registerd_number_is_x, 255), ShadowToast.getTextOfLatestToast());
    }
}
