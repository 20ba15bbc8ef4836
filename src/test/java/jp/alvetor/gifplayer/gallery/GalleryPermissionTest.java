package jp.alvetor.gifplayer.gallery;

import static java.util.Arrays.asList;
import static jp.alvetor.gifplayer.gallery.GalleryScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import jp.alvetor.common.ads.AdView;
import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;

/** The storage permission overlay and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPermissionTest {
    @Test
    public void withoutPermissionTheOverlayCoversTheGalleryUntilGranted() throws Exception {
        seed();
        GalleryActivity2 a = startAsIs().get();
        View overlay = a.findViewById(R.id.about_permission);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0, adSpace(a).getChildCount());

        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.sort).isEnabled());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.grid_list).isEnabled());

        grant();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.sort).isEnabled());
        assertEquals(asList("Cats", "Dogs"), folders(a));
        assertTrue(adSpace(a).getChildAt(0) instanceof AdView);
    }

    @Test
    public void aGrantThatReachesTheRecreatedActivityLoadsTheGallery() throws Exception {
        seed();
        ActivityController<GalleryActivity2> controller = startAsIs();
        PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        grant();
        controller.recreate();
        settle();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(asList("Cats", "Dogs"), folders(controller.get()));
    }

    @Test
    public void openSettingsLeavesForTheAppsSettings() throws Exception {
        GalleryActivity2 a = startAsIs().get();
        a.findViewById(R.id.open_settings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theBannerIsShownBelowTheGallery() throws Exception {
        GalleryActivity2 a = start();
        assertEquals(1, adSpace(a).getChildCount());
        assertTrue(adSpace(a).getChildAt(0).isShown());
    }

    private static ViewGroup adSpace(GalleryActivity2 a) {
        return (ViewGroup) a.findViewById(R.id.ad_space);
    }
}
