/*
 * Tests the hidden-files dialog of GalleryActivity2, using a GIF stored in the dot-named folder
 * Pictures/.secret as the hidden content. The dialog's password, unlock, hide and keep-setting
 * controls decide whether the gallery fragment shows that folder. setUp stores the GIF and starts
 * the gallery, and restart destroys and rebuilds the gallery so that only the shared preferences
 * carry over. Dialog buttons are pressed through their views, and the main looper is idled so
 * their toasts and fragment swaps take place before each check.
 */
package jp.alvetor.gifplayer.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.gallery.GalleryContract;
import jp.alvetor.gifplayer.loader.PasswordHash;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;
import jp.alvetor.gifplayer.ui.animationtoolbar.GalleryFragment;

@RunWith(RobolectricTestRunner.class)
public class HiddenFilesDialogTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so restart can take the current gallery through pause, stop and destroy.
     */
    private ActivityController<GalleryActivity2> controller;
    private GalleryActivity2 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "s.gif");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        // The only folder in these tests; it is expected in the gallery once hidden files are
        // shown.
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/.secret/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // The GIF header alone is enough to create the MediaStore row.
            out.write("GIF89a".getBytes());
        }
        start();
    }

    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(GalleryActivity2.class).setup();
        activity = controller.get();
        settle();
    }

    /** Leaves the gallery as a user does and starts it again. */
    private void restart() throws InterruptedException {
        controller.pause().stop().destroy();
        start();
    }

    private static void settle() throws InterruptedException {
        // About a second of idling, so loads running on other threads reach the main thread.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private GalleryFragment gallery() {
        // Looked up afresh on every call, because showing or hiding files puts a new fragment
        // under this tag, as the assertSame and assertNotSame checks show.
        return (GalleryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GalleryFragment.TAG2);
    }

    private AlertDialog openDialog() throws InterruptedException {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.hidden_files));
        settle();
        // The newest dialog, which is the one the menu item just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles once so the work the button starts, such as a toast, has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the set-password form and presses OK. */
    private static void save(AlertDialog dialog, String current, String newPass, String confirm) {
        type(dialog, R.id.curpass, current);
        type(dialog, R.id.newpass, newPass);
        type(dialog, R.id.confirm, confirm);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void passwordGuardsTheHiddenFilesWhichAppearAndGo() throws Exception {
        GalleryFragment normal = gallery();
        assertFalse(normal.isShowingHiddenFiles());

        AlertDialog dialog = openDialog();
        // Neutral opens the set-password form; the current-password field stays empty because no
        // password exists yet.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        save(dialog, "", "secret", "secret");
        assertEquals(app.getString(R.string.mes_pass_has_been_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(PasswordHash.isPasswordSet(prefs));
        // Only a hash is stored: the plain password appears in no preference value.
        assertFalse(prefs.getAll().toString().contains("secret"));

        type(dialog, R.id.pass, "wrong");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.mes_invalid_pass), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A wrong password keeps the dialog open and leaves the same gallery fragment in place.
        assertSame(normal, gallery());

        type(dialog, R.id.pass, "secret");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(dialog.isShowing());
        GalleryFragment hidden = gallery();
        // The right password swaps in a new fragment that shows hidden files, and its grid holds
        // just the .secret folder.
        assertNotSame(normal, hidden);
        assertTrue(hidden.isShowingHiddenFiles());
        GridView folders = (GridView) activity.findViewById(R.id.directoryList);
        assertEquals(1, folders.getAdapter().getCount());
        assertEquals(".secret", GalleryContract.getName(
                (Cursor) folders.getAdapter().getItem(0)));

        dialog = openDialog();
        // While hidden files are shown, the positive button becomes hide and needs no password.
        assertEquals(app.getString(R.string.hide_hidden_files),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(gallery().isShowingHiddenFiles());
    }

    @Test
    public void changingThePasswordAsksForTheCurrentOneAndAMatchingConfirmation() throws Exception {
        PasswordHash.storePassword(prefs.edit(), "old").commit();
        AlertDialog dialog = openDialog();

        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        save(dialog, "bad", "new", "new");
        // A wrong current password is refused; the form stays open and the old password is kept.
        assertEquals(app.getString(R.string.mes_invalid_pass), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.set_pass_group).getVisibility());
        assertTrue(PasswordHash.checkPassword(prefs, "old"));

        // A confirmation that differs from the new password is refused as well.
        save(dialog, "old", "new", "other");
        assertEquals(app.getString(R.string.mes_invalid_pass), ShadowToast.getTextOfLatestToast());
        assertTrue(PasswordHash.checkPassword(prefs, "old"));

        save(dialog, "old", "new", "new");
        // Only when all three fields agree is the form closed and the password replaced.
        assertEquals(View.GONE, dialog.findViewById(R.id.set_pass_group).getVisibility());
        assertFalse(PasswordHash.checkPassword(prefs, "old"));
        assertTrue(PasswordHash.checkPassword(prefs, "new"));
    }

    @Test
    public void withNoPasswordTheFilesShowAndTheKeepSettingBoxDecidesTheNextStart() throws Exception {
        AlertDialog dialog = openDialog();
        CompoundButton keep = (CompoundButton) dialog.findViewById(R.id.keep_setting);
        // The keep box starts out checked.
        assertTrue(keep.isChecked());
        keep.performClick();
        // The default passed to getBoolean is the opposite of the expected value, so the assertion
        // passes only if the click actually wrote the key.
        assertFalse(prefs.getBoolean("hide_hidden_dirs", true));
        // With no password set, OK shows the hidden files straight away.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertTrue(gallery().isShowingHiddenFiles());

        // Unchecked, the hidden files are still shown when the gallery starts again.
        restart();
        assertTrue(gallery().isShowingHiddenFiles());

        dialog = openDialog();
        ((CompoundButton) dialog.findViewById(R.id.keep_setting)).performClick();
        // Checking the box again writes true, and after the next start the files are hidden again.
        assertTrue(prefs.getBoolean("hide_hidden_dirs", false));
        restart();
        assertFalse(gallery().isShowingHiddenFiles());
    }
}
