package jp.alvetor.gifplayer.gallery;

import static java.util.Arrays.asList;
import static jp.alvetor.gifplayer.gallery.GalleryScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.db.MediaStoreQuery;
import jp.alvetor.gifplayer.gallery.cache.BitmapLruCache;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;

/** GalleryLoader's query over MediaStore, grouped by folder, with thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class GalleryQueryTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifsAreGroupedByFolderWithTheFirstGifAsThumbnail() throws Exception {
        seed();
        put("Cats", "e.png", gif(RED), 1);
        // Folders that differ only in case are one folder.
        put("cats", "d.gif", gif(RED), 1);
        GalleryActivity2 a = start();

        assertEquals(asList("Cats", "Dogs"), folders(a));
        assertEquals(RED, thumbnailColour(a, 0));
        assertEquals(BLUE, thumbnailColour(a, 1));
        tapFolder(a, 0);
        assertEquals(asList("a", "b", "d"), fileNames(a));
    }

    @Test
    public void includedFoldersLimitTheQueryTakingTheirNamesLiterally() throws Exception {
        File ab = put("a_b", "a.gif", gif(RED), 1).getParentFile();
        put("axb", "b.gif", gif(RED), 1);
        put("Q'x", "c.gif", gif(RED), 1);
        put("Dogs", "d.gif", gif(RED), 1);
        MediaStoreQuery included = new MediaStoreQuery(RuntimeEnvironment.getApplication());
        included.addDirectory(ab);
        included.addDirectory(new File(ab.getParentFile(), "Q'x"));

        assertEquals(asList("a_b", "Q'x"), folders(start()));
    }

    @Test
    public void withHiddenFilesTheFilesTablesMediaTypeKeepsImagesWhoseFileIsGone() throws Exception {
        File image = put("Cats", "a.gif", gif(RED), 1);
        File other = put("Dogs", "b.gif", gif(RED), 1);
        ContentValues type = new ContentValues();
        type.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor c = resolver.query(files, new String[]{"_id"}, "_data=?",
                new String[]{image.getPath()}, null)) {
            c.moveToFirst();
            resolver.update(ContentUris.withAppendedId(files, c.getLong(0)), type, null, null);
        }
        image.delete();
        other.delete();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("hide_hidden_dirs", false).putBoolean("hidden_dirs", true).commit();

        assertEquals(asList("Cats"), folders(start()));
    }

    @Test
    public void aThumbnailPutAgainUnderItsKeyStaysCachedWhenEvictionRecycles() {
        BitmapLruCache<String> cache = new BitmapLruCache<>(1024, true);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
        cache.put("a", bitmap);
        cache.put("a", bitmap);
        assertSame(bitmap, cache.get("a"));
    }

    @Test
    public void aCursorLoadedAfterItsRequestWasCanceledIsClosed() throws Exception {
        Semaphore loading = new Semaphore(0), canceled = new Semaphore(0);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        AsyncQuery query = new AsyncQuery() {
            protected Cursor query(String[] s, Comparator<GalleryItem> o) {
                loading.release();
                canceled.acquireUninterruptibly();
                return cursor;
            }
            protected Cursor queryAll(String[] s, Comparator<GalleryItem> o) { return null; }
            protected Cursor queryTimed(String[] s, Comparator<GalleryItem> o, long t) { return null; }
            protected void onRelease() {}
            protected void onReload() {}
        };
        AsyncQuery.Cancelable request = query.loadOnce(null, null, new AsyncQuery.Callbacks() {});
        loading.acquire();
        request.cancel();
        canceled.release();
        settle();
        assertTrue(cursor.isClosed());
        query.cancel();
    }

    @Test
    public void aRequestCanceledAfterTheDoneCallbacksCheckDeliversNothing() {
        AsyncQuery query = new GalleryLoader(RuntimeEnvironment.getApplication(), null, null);
        AsyncQuery.Request request = query.new Request() {
            Runnable callback = () -> {};
            boolean loadData() { return true; }
            void deliverResult() { callback.run(); }
            void reset() { callback = null; }
        };
        request.cancel();
        request.complete();
        query.cancel();
    }

    private static int thumbnailColour(GalleryActivity2 a, int row) {
        ImageView view = (ImageView) folderGrid(a).getChildAt(row).findViewById(R.id.thumbnail);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }
}
