/*
 * Fixed table of four themes, each an id paired with a style resource. Callers get a Themes
 * through create and look themes up by id. An unknown id, whether asked for directly or read back
 * from a parcel, falls back to the first entry. Parcelling writes only the id, so the creator
 * returns the shared instance rather than a copy.
 */
package jp.alvetor.gifplayer.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;

import jp.alvetor.gifplayer.R;

/**
 * The app's selectable themes. Theme instances are shared, so a theme read back from a parcel is
 * the same object as the one in {@link #getAllThemes()}.
 */
public final class Themes {
    /**
     * Equals the length of THEMES; ids run from 0 to THEME_COUNT - 1.
     */
    public static final int THEME_COUNT = 4;

    private static final Theme[] THEMES = {
            new Theme(0, R.style.AppTheme),
            new Theme(1, R.style.AppTheme_Dark),
            new Theme(2, R.style.AppTheme_Teal),
            new Theme(3, R.style.AppTheme_DarkRed),
    };

    private Themes() {
    }

    public static Themes create() {
        return new Themes();
    }

    /** The theme with the given id, or the default theme (id 0) for an unknown id. */
    public Theme findThemeOrDefault(int id) {
        return lookup(id);
    }

    public Theme[] getAllThemes() {
        // A clone, so callers cannot reorder or replace entries in the shared table.
        return THEMES.clone();
    }

    private static Theme lookup(int id) {
        for (Theme theme : THEMES) {
            if (theme.id == id) {
                return theme;
            }
        }
        // Example: id 7 matches nothing and gives THEMES[0], the AppTheme entry.
        return THEMES[0];
    }

    public static final class Theme implements Parcelable {
        public final int id;
        public final int themeRes;

        private Theme(int id, int themeRes) {
            this.id = id;
            this.themeRes = themeRes;
        }

        /** Wraps the context in this theme, e.g. to read its attributes. */
        public Context wrap(Context context) {
            return new ContextThemeWrapper(context, themeRes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
        }

        public static final Creator<Theme> CREATOR = new Creator<Theme>() {
            @Override
            public Theme createFromParcel(Parcel source) {
                // Goes through lookup, so an id no longer in the table still gives a theme instead
                // of null.
                return lookup(source.readInt());
            }

            @Override
            public Theme[] newArray(int size) {
                return new Theme[size];
            }
        };

        @Override
        public String toString() {
            return "Theme[" + id + "]";
        }
    }
}
