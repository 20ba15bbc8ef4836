/*
 * Application object that lazily builds the settings reader over the default preferences and keeps
 * gallery lookups in an id-keyed table. A screen that starts the player calls take to turn a
 * lookup into an int it can put in an intent. The player then calls findFileInfo with that int to
 * get the same instance back. Both methods lock on the application, so any thread may call them.
 * The position checker is fixed when the application is created.
 */
package jp.alvetor.gifplayer.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import jp.alvetor.gifplayer.gallery.GalleryContract;

/**
 * The application. Holds the app-wide settings and hands gallery loader state over to the player,
 * which receives it by id through the intent extra "modified".
 */
public class App extends Application {
    /** Asked by the player toolbar whether it adjusts its position to the orientation. */
    public final PositionChecker positionChecker = new PositionChecker(~0);

    /** Lookups handed over by take, by id. */
    private final SparseArray<GalleryContract.IdLookup> fileInfos =
            new SparseArray<GalleryContract.IdLookup>();
    /**
     * Last id given out; it starts at 0, so the first take returns 1.
     */
    private int lastFileInfoId;
    private Settings settings;

    public synchronized Settings getSettings() {
        // Built on the first call under the lock, so every caller shares one instance.
        if (settings == null) {
            settings = new Settings(PreferenceManager.getDefaultSharedPreferences(this));
        }
        return settings;
    }

    /**
     * Keeps the lookup and returns its id for {@link #findFileInfo(int)}. Ids start at 1 and 0 is
     * skipped even after the counter wraps, because 0 means "no lookup"; null gives 0. The same
     * instance taken again keeps its id. Entries stay for the life of the process, so a player
     * started again from the same intent still finds its lookup.
     */
    public synchronized int take(GalleryContract.IdLookup lookup) {
        if (lookup == null) {
            return 0;
        }
        // indexOfValue compares references.
        int index = fileInfos.indexOfValue(lookup);
        if (index >= 0) {
            return fileInfos.keyAt(index);
        }
        // Example: at Integer.MAX_VALUE the increment gives a negative id, which is used as is;
        // only the step from -1 to 0 is bumped again, to 1.
        if (++lastFileInfoId == 0) {
            ++lastFileInfoId;
        }
        fileInfos.put(lastFileInfoId, lookup);
        return lastFileInfoId;
    }

    /**
     * The lookup taken under id, or null for 0 or an id this process never gave out.
     */
    public synchronized GalleryContract.IdLookup findFileInfo(int id) {
        return id == 0 ? null : fileInfos.get(id);
    }

    /**
     * On/off settings read from the default preferences, each stored as the boolean
     * "app.setting.&lt;id&gt;" and off when never written. Setting 1 lets the player show its ad
     * again at once after it was closed, instead of waiting five minutes.
     */
    public static final class Settings {
        private final SharedPreferences preferences;

        Settings(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public boolean isEnabled(int id) {
            // A missing key reads as false, so a fresh install has every setting off.
            return preferences.getBoolean("app.setting." + id, false);
        }
    }

    /**
     * Holds the position adjustments that are on, as bits. Bit 1 lets the player toolbar set its
     * bottom margin from the orientation.
     */
    public static final class PositionChecker {
        private final int enabled;

        PositionChecker(int enabled) {
            this.enabled = enabled;
        }

        /**
         * True when every bit of flags is on.
         */
        public boolean isEnabled(int flags) {
            // The application passes ~0, every bit on, so this returns true for any flags.
            return (enabled & flags) == flags;
        }
    }
}
