/*
 * Lets subclass activities read the theme index stored under "app.theme" (default 0) and apply it
 * with setTheme. The index is resolved through a Themes holder that is created lazily.
 * applySavedTheme reads from the default shared preferences, which are also fetched lazily.
 * Subclasses call it before super.onCreate so the theme reaches their views.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.alvetor.gifplayer.app.Themes;

public abstract class BaseActivity extends PermissionActivity {
  private SharedPreferences preferences;

  private Themes themeHolder;

  private SharedPreferences getPreferences() {
    if (preferences == null) {
      preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    return preferences;
  }

  public Themes.Theme readTheme(SharedPreferences prefs) {
    int theme = prefs.getInt("app.theme", 0);
    return getThemeHolder().findThemeOrDefault(theme);
  }

  public Themes.Theme applyTheme(SharedPreferences prefs) {
    Themes.Theme spec = readTheme(prefs);
    setTheme(spec.themeRes);
    return spec;
  }

  protected final Themes getThemeHolder() {
    if (themeHolder == null) {
      themeHolder = Themes.create();
    }
    return themeHolder;
  }

  public Themes.Theme applySavedTheme() {
    return applyTheme(getPreferences());
  }


}
