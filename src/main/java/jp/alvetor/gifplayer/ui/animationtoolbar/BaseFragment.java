package jp.alvetor.gifplayer.ui.animationtoolbar;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.g;

public class BaseFragment extends g {
    private Context appContext;
    protected Context getAppContext() {
        return this.appContext;
    }
    @Override
    @Deprecated
    public void a(Activity activity) {
        super.a(activity);
        // appContext is set in both attach overloads, so it is available after either one.
        this.appContext = activity.getApplicationContext();
        if(Build.VERSION.SDK_INT < 23) {//Build.VERSION_CODES.M
            this.onContextReady(activity);
        }

    }

    protected void onContextReady(Context context) {
    }

    @Override
    @Deprecated
    public void a(Context context) {
        super.a(context);
        this.appContext = context.getApplicationContext();
        this.onContextReady(context);

    }
}
