package jp.alvetor.gifplayer.gallery;

import static java.util.Arrays.asList;
import static jp.alvetor.gifplayer.gallery.GalleryScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.ui.browser.BrowserFragment.ListType;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;

/** The folders page, a folder's GIFs, all GIFs with headers, the drawer buttons and Back. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPagesTest {
    @Test
    public void foldersFolderPageAllPageAndBack() throws Exception {
        seed();
        GalleryActivity2 a = start();
        assertEquals(asList("Cats", "Dogs"), folders(a));

        tapFolder(a, 0);
        assertEquals(ListType.FILE, gallery(a).getListType());
        assertEquals(asList("a", "b"), fileNames(a));
        assertEquals(View.GONE, files(a).getHeaderView(0, null, fileGrid(a)).getVisibility());

        a.onBackPressed();
        settle();
        assertEquals(ListType.DIRECTORY, gallery(a).getListType());
        assertNull(ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.all_images).performClick();
        settle();
        assertEquals(asList("a", "b", "c"), fileNames(a));
        assertEquals(a.getString(R.string.all), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals(2, files(a).getNumHeaders());
        View header = files(a).getHeaderView(1, null, fileGrid(a));
        assertEquals("Dogs", ((TextView) header.findViewById(R.id.section)).getText().toString());

        a.findViewById(R.id.folder).performClick();
        settle();
        assertEquals(asList("Cats", "Dogs"), folders(a));
        a.onBackPressed();
        assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backAfterTwoSecondsAsksAgain() throws Exception {
        GalleryActivity2 a = start();
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ShadowToast.reset();

        a.onBackPressed();
        assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
