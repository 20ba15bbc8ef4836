/*
 * Checks PasswordHash against the default SharedPreferences. With nothing stored, any password
 * passes; a stored password matches only itself. The stored form never contains the plain text,
 * and it changes with each save.
 */
package jp.alvetor.gifplayer.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordHashTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty, which the
     * first two asserts rely on.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void noneSetLetsAnyPasswordInAndAStoredOneOnlyItself() {
        assertFalse(PasswordHash.isPasswordSet(prefs));
        assertTrue(PasswordHash.checkPassword(prefs, "anything"));

        PasswordHash.storePassword(prefs.edit(), "s3cret").commit();
        // The whole stored map, as one string, stands for what was saved, so the checks do not
        // depend on key names.
        String first = prefs.getAll().values().toString();
        assertFalse(first.contains("s3cret"));
        assertTrue(PasswordHash.checkPassword(prefs, "s3cret"));
        // Matching is case-sensitive, and once a password is set, the empty string no longer
        // passes.
        assertFalse(PasswordHash.checkPassword(prefs, "S3cret"));
        assertFalse(PasswordHash.checkPassword(prefs, ""));

        // A new salt each time: the same password is stored differently and still matches.
        PasswordHash.storePassword(prefs.edit(), "s3cret").commit();
        assertNotEquals(first, prefs.getAll().values().toString());
        assertTrue(PasswordHash.checkPassword(prefs, "s3cret"));

        // Saving an empty password removes it.
        PasswordHash.storePassword(prefs.edit(), "").commit();
        assertFalse(PasswordHash.isPasswordSet(prefs));
        assertTrue(PasswordHash.checkPassword(prefs, ""));
    }
}
