/*
 * Robolectric tests for the app-theme feature. Each test either opens the theme dialog from the
 * gallery's options menu and clicks a cell in its grid, or stores a value under the "app.theme"
 * preference directly. Then it checks the stored index, whether the activity was recreated, and
 * which theme resource the activity uses. settle() must run after every step that posts work to
 * the main looper, or the dialog, the click handling and the recreation would not yet have
 * happened when the next line runs.
 */
package jp.alvetor.gifplayer.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.ui.activity.AnimationActivity2;
import jp.alvetor.gifplayer.ui.activity.DirectoryPickerActivity;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;
import jp.alvetor.gifplayer.ui.activity.ScanDirectoryPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemePickerDialogTest {
    /**
     * Idles the main looper 20 times with a 20 ms real sleep between passes, about 400 ms in all.
     * Tasks posted while one pass runs are run by a later pass.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Resolves colorPrimary against the activity's current theme, giving 0 if the theme does not
     * set it. The TypedArray must be recycled after obtainStyledAttributes.
     */
    private static int colorPrimary(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Test
    public void chosenThemeIsSavedAndTheRecreatedGalleryWearsIt() throws Exception {
        ActivityController<GalleryActivity2> controller =
                Robolectric.buildActivity(GalleryActivity2.class).setup();
        GalleryActivity2 activity = controller.get();
        settle();
        // Captured before the theme change so it can be compared with the recreated activity.
        int before = colorPrimary(activity);

        // Calls the menu handler directly with the item from the shadow's options menu, rather
        // than clicking a rendered menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.app_theme));
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView themes = (GridView) dialog.findViewById(R.id.appThemes);
        // Position 1 is expected to be stored as 1 and to map to AppTheme_Dark. getChildAt(1) only
        // exists once the grid has been laid out, which the settle() above allows for.
        themes.performItemClick(themes.getChildAt(1), 1, themes.getItemIdAtPosition(1));
        settle();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("app.theme", 0));
        // After the recreation, the controller holds a new instance. The instance is not the same
        // object as the one that opened the dialog.
        GalleryActivity2 recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(recreated).callGetThemeResId());
        // Comparing the resolved colour proves that the new theme was actually applied, not only
        // that its resource id was set.
        assertNotEquals(before, colorPrimary(recreated));
    }

    @Test
    public void choosingTheWornThemeAgainLeavesTheActivityAsItIs() throws Exception {
        ActivityController<GalleryActivity2> controller =
                Robolectric.buildActivity(GalleryActivity2.class).setup();
        GalleryActivity2 activity = controller.get();
        settle();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.app_theme));
        settle();
        GridView themes = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.appThemes);
        // Nothing is stored yet, so position 0 is the theme already in use. Clicking it must close
        // the dialog without recreating the activity.
        themes.performItemClick(themes.getChildAt(0), 0, themes.getItemIdAtPosition(0));
        settle();
        assertSame(activity, controller.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void everyActivityWearsTheSavedThemeAndAnUnknownOneFallsBackToTheDefault() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so each onCreate below reads 3.
        prefs.edit().putInt("app.theme", 3).commit();
        for (Class<? extends Activity> c : Arrays.asList(GalleryActivity2.class,
                ScanDirectoryPickerActivity.class, DirectoryPickerActivity.class, AnimationActivity2.class)) {
            // Only create() runs, which is enough because the theme is checked right after
            // onCreate.
            Activity activity = Robolectric.buildActivity(c).create().get();
            // The class name is the failure message, so a failure names the activity that ignored
            // the saved value.
            assertEquals(c.getName(), R.style.AppTheme_DarkRed, (int) shadowOf(activity).callGetThemeResId());
        }
        // 99 matches no theme, so the activity must fall back to AppTheme.
        prefs.edit().putInt("app.theme", 99).commit();
        Activity activity = Robolectric.buildActivity(DirectoryPickerActivity.class).create().get();
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
    }
}
