/*
 * Fragment base that keeps the application context of whatever it attaches to and passes the
 * attaching context to the onContextReady hook. The Activity overload calls the hook only below
 * API 23; the Context overload always calls it.
 */
package jp.alvetor.gifplayer.ui.animationtoolbar;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    private Context appContext;
    protected Context getAppContext() {
        return this.appContext;
    }
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.appContext = activity.getApplicationContext();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.onContextReady(activity);
        }

    }

    protected void onContextReady(Context context) {
    }

    @Override
    @Deprecated
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context.getApplicationContext();
        this.onContextReady(context);

    }
}
