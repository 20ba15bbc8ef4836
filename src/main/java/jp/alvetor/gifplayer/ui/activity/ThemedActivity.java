/*
 * Activity base that shows a theme picker and saves the chosen theme id under the app.theme
 * preference. It then calls onThemeChanged and recreates itself so the new theme is applied. Both
 * calls are posted to a main-looper handler, so they run after the dialog's selection callback has
 * returned.
 */
package jp.alvetor.gifplayer.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import jp.alvetor.gifplayer.app.Themes;
import jp.alvetor.gifplayer.ui.dialog.ThemePickerDialog;

public class ThemedActivity extends BaseActivity implements ThemePickerDialog.ThemeSelectedListener {
    protected final void showThemeDialog(Themes.Theme currentTheme) {
        ThemePickerDialog.newInstance(currentTheme)
                .show(getSupportFragmentManager(), ThemePickerDialog.TAG);
    }

    @Override
    public void onThemeSelected(ThemePickerDialog dialog, Themes.Theme newTheme) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putInt("app.theme", newTheme.id).apply();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onThemeChanged();
                recreate();
            }
        });
    }

    // Called right before the activity is recreated with the new theme.
    protected void onThemeChanged() {
    }

    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate and bound to the main looper whatever thread this runs on,
        // so the posted recreate always runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        super.onCreate(savedInstanceState);
    }
}
