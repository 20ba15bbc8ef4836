/*
 * Runs the gallery over the seeded Cats and Dogs folders and checks each sort order on three
 * views: the folder page, inside Cats and on the all-images page. It also covers list and grid
 * modes, the refresh item, and which settings survive a restart. Every click or menu choice goes
 * through GalleryScreen, which settles the loaders before the adapters are read. The last test
 * swaps MediaStore's provider for one whose query throws, then restores it, to show that one
 * failed refresh does not stop the next.
 */
package jp.alvetor.gifplayer.gallery;

import static java.util.Arrays.asList;
import static jp.alvetor.gifplayer.gallery.GalleryScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.ui.browser.BrowserFragment.ListType;
import jp.alvetor.gifplayer.gallery.ui.browser.BrowserFragment.ViewMode;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;

/** The sort menu, grid and list, refresh, and what is kept across a pause. */
@RunWith(RobolectricTestRunner.class)
public class GallerySortTest {
    @Test
    public void fourOrdersApplyToFoldersAndGifs() throws Exception {
        seed();
        GalleryActivity2 a = start();
        // A folder's time is that of its oldest or newest GIF, not the folder's own.
        assertOrder(a, R.id.orderByNameZtoA, asList("Dogs", "Cats"), asList("b", "a"), asList("c", "b", "a"));
        // Oldest first compares each folder's oldest GIF: Cats has b at 1000 s and Dogs has c at
        // 3000 s, so Cats leads, although the folders' disk times (Cats 5000, Dogs 4000) would put
        // Dogs first. Inside Cats, b (1000) comes before a (2000).
        assertOrder(a, R.id.orderByOldestFirst, asList("Cats", "Dogs"), asList("b", "a"), asList("b", "a", "c"));
        // Newest first compares newest GIFs: Dogs has 3000 against Cats' 2000, so Dogs leads.
        // Across all GIFs the order is c 3000, a 2000, b 1000.
        assertOrder(a, R.id.orderByModifiedNewestFirst, asList("Dogs", "Cats"), asList("a", "b"), asList("c", "a", "b"));
        assertOrder(a, R.id.orderByNameAtoZ, asList("Cats", "Dogs"), asList("a", "b"), asList("a", "b", "c"));
    }

    /**
     * Checks one sort on all three views. folders.indexOf finds Cats' position in that order,
     * since a fixed index would open Dogs under Z to A. Each call ends by clicking back to the
     * folder page, so the next call starts where this one began.
     */
    private static void assertOrder(GalleryActivity2 a, int sort, List<String> folders,
                                    List<String> cats, List<String> all) throws Exception {
        select(a, sort);
        assertEquals(folders, GalleryScreen.folders(a));
        tapFolder(a, folders.indexOf("Cats"));
        assertEquals(cats, fileNames(a));
        // Clicking all_images switches the file grid to the GIFs of every folder, and settle lets
        // the new query finish.
        a.findViewById(R.id.all_images).performClick();
        settle();
        assertEquals(all, fileNames(a));
        a.findViewById(R.id.folder).performClick();
        settle();
    }

    @Test
    public void sortListTypeAndViewModeAreKeptOnPauseAndRestored() throws Exception {
        seed();
        grant();
        // The controller itself is kept, not just the activity, so the test can drive pause, stop
        // and destroy.
        ActivityController<GalleryActivity2> first = startAsIs();
        select(first.get(), R.id.orderByNameZtoA);
        select(first.get(), R.id.list);
        first.get().findViewById(R.id.all_images).performClick();
        first.pause().stop().destroy();
        // The preference is read only after the lifecycle has passed through pause. Z to A is
        // stored as 1 under "sort".
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(first.get()).getInt("sort", -1));

        // The new activity reads the same default preferences, so it opens on all images in list
        // mode with Z to A, which gives c, b, a.
        GalleryActivity2 a = start();
        assertEquals(ListType.ALL, gallery(a).getListType());
        assertEquals(ViewMode.LIST, gallery(a).getViewMode());
        assertEquals(asList("c", "b", "a"), fileNames(a));
    }

    @Test
    public void listAndGridSwapTheRows() throws Exception {
        seed();
        GalleryActivity2 a = start();
        select(a, R.id.list);
        // List mode shows one row per line, and each row has a directory view.
        assertEquals(1, folderGrid(a).getNumColumns());
        assertNotNull(folderGrid(a).getChildAt(0).findViewById(R.id.directory));
        // Position 0 opens Cats, whose a and b the next assert expects.
        tapFolder(a, 0);
        assertEquals(asList("a", "b"), fileNames(a));
        assertNotNull(fileGrid(a).getChildAt(1).findViewById(R.id.modified));

        // Going back to grid keeps the open folder and its order, now in two columns.
        select(a, R.id.grid);
        assertEquals(2, fileGrid(a).getNumColumns());
        assertEquals(asList("a", "b"), fileNames(a));
    }

    @Test
    public void refreshReadsMediaStoreAgain() throws Exception {
        seed();
        GalleryActivity2 a = start();
        // Birds is added after the first load; the next assert shows the grid keeps the old rows
        // until a refresh.
        put("Birds", "d.gif", gif(RED), 1);
        assertEquals(asList("Cats", "Dogs"), folders(a));

        select(a, R.id.refresh);
        // Birds sorts first by name even though its GIF time, 1 s, is the oldest.
        assertEquals(asList("Birds", "Cats", "Dogs"), folders(a));
    }

    @Test
    public void aRefreshWhoseQueryFailsLeavesTheNextRefreshWorking() throws Exception {
        seed();
        GalleryActivity2 a = start();
        // The real provider is kept so it can be put back after the failing refresh.
        ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Registering under MediaStore.AUTHORITY replaces the provider for every MediaStore Uri.
        // This one throws on query and does nothing on all other calls.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new IllegalStateException(); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        select(a, R.id.refresh);
        // The real provider is restored before the insert, because the stub's insert returns null.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        put("Birds", "d.gif", gif(RED), 1);

        // This refresh has to read MediaStore again even though the last one failed inside its
        // query.
        select(a, R.id.refresh);
        assertEquals(asList("Birds", "Cats", "Dogs"), folders(a));
    }
}
