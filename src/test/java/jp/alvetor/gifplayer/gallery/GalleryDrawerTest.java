package jp.alvetor.gifplayer.gallery;

import static java.util.Arrays.asList;
import static jp.alvetor.gifplayer.gallery.GalleryScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.db.MediaStoreQuery;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;
import jp.alvetor.gifplayer.ui.activity.ScanDirectoryPickerActivity;

/** The drawer's folder list and its toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class GalleryDrawerTest {
    @Test
    public void drawerListsTheFoldersAndOpensOne() throws Exception {
        seed();
        GalleryActivity2 a = start();
        ListView list = drawerList(a);
        assertEquals(asList("Cats", "Dogs"), names(list.getAdapter()));

        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        settle();
        assertEquals(asList("c"), fileNames(a));
        assertEquals("Dogs", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void theOpenedFoldersNameStaysTheTitleAfterRotation() throws Exception {
        seed();
        grant();
        ActivityController<GalleryActivity2> controller = startAsIs();
        tapFolder(controller.get(), 1);
        controller.recreate();
        settle();
        assertEquals("Dogs", ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void drawerMenuOpensIncludedFoldersAndTheGalleryFollowsThem() throws Exception {
        File cats = seed();
        GalleryActivity2 a = start();
        ((Toolbar) a.findViewById(R.id.directory_list_drawer_toolbar)).getMenu()
                .performIdentifierAction(R.id.directory_settings, 0);
        IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanDirectoryPickerActivity.class.getName(), opened.intent.getComponent().getClassName());

        new MediaStoreQuery(a).addDirectory(cats);
        shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(asList("Cats"), folders(a));
        assertEquals(asList("Cats"), names(drawerList(a).getAdapter()));
    }

    private static ListView drawerList(GalleryActivity2 a) {
        return (ListView) a.findViewById(R.id.directory_list_content).findViewById(android.R.id.list);
    }
}
