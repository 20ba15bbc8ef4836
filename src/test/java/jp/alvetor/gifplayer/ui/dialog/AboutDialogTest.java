/*
 * Opens the about dialog from the gallery's options menu and checks its version text. It also
 * checks that the store and privacy buttons start view intents, and that the licences button opens
 * a second dialog listing the bundled libraries and the Apache licence.
 */
package jp.alvetor.gifplayer.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.alvetor.gifplayer.R;
import jp.alvetor.gifplayer.ui.activity.GalleryActivity2;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {
    @Test
    public void aboutShowsTheVersionTheLinksAndTheLicences() {
        GalleryActivity2 activity = Robolectric.buildActivity(GalleryActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's shadow holds the options menu the activity created, so the about item can
        // be chosen without touching the toolbar.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.about));
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently shown dialog is the about dialog.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.store).performClick();
        // Each button click records one started activity, and they are read here in order.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.alvetor.gifplayer", store.getDataString());
        about.findViewById(R.id.privacy_policy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());

        about.findViewById(R.id.open_source_licences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog licences = ShadowDialog.getLatestDialog();
        // The licences must appear in a new dialog, not in the about dialog again.
        assertNotSame(about, licences);
        String text = ((TextView) licences.findViewById(R.id.message)).getText().toString();
        assertTrue(text, text.contains("Android Support Library 25.3.1"));
        assertTrue(text.contains("StickyGridHeaders 1.0.1"));
        assertTrue(text.contains("Kotlin standard library"));
        assertTrue(text.contains("http://www.apache.org/licenses/LICENSE-2.0"));
    }
}
