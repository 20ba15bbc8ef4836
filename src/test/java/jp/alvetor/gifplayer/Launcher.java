package jp.alvetor.gifplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import jp.alvetor.gifplayer.gallery.GalleryContract;

/**
 * Starts the app as a device would: run with {@code mvn -B test -Dtest=Launcher -Dgifs=DIR}.
 * It does the host's part only: it saves the GIFs of DIR into MediaStore (as a camera or a
 * download would), grants the storage permission, starts the launcher activity, and reports what
 * the gallery shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        File root = new File(System.getProperty("gifs", "gifs"));
        Application app = RuntimeEnvironment.getApplication();
        saveGifs(app.getContentResolver(), root, root);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle();

        GridView folders = (GridView) activity.findViewById(R.id.directoryList);
        GridView files = (GridView) activity.findViewById(R.id.fileList);
        ListAdapter folderAdapter = folders.getAdapter();
        int folderCount = folderAdapter == null ? 0 : folderAdapter.getCount();
        System.out.println("Folders shown: " + folderCount);
        for (int i = 0; i < folderCount; i++) {
            String name = GalleryContract.getName((Cursor) folderAdapter.getItem(i));
            // A tap on a folder shows its GIFs, and Back returns to the folders.
            folders.performItemClick(null, i, folderAdapter.getItemId(i));
            settle();
            ListAdapter shown = files.getAdapter();
            int count = shown instanceof StickyGridHeadersBaseAdapterWrapper
                    ? ((StickyGridHeadersBaseAdapterWrapper) shown).getWrappedAdapter().getCount() : 0;
            System.out.println("  " + name + ": " + count + " GIF(s)");
            activity.onBackPressed();
            settle();
        }
        writePng(activity.getWindow().getDecorView(), new File("target/launcher.png"));
        System.out.println("Screen written to target/launcher.png");
    }

    private static void saveGifs(ContentResolver resolver, File root, File dir) throws Exception {
        File[] entries = dir.listFiles();
        if (entries == null) {
            throw new IllegalArgumentException("not a folder: " + dir);
        }
        for (File f : entries) {
            if (f.isDirectory()) {
                saveGifs(resolver, root, f);
            } else if (f.getName().toLowerCase().endsWith(".gif")) {
                String sub = root.toURI().relativize(dir.toURI()).getPath();
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
                v.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + sub);
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    out.write(Files.readAllBytes(f.toPath()));
                }
            }
        }
    }

    /** Lets the main looper and the gallery's loader threads finish their work. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void writePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
