// Stand-in for the outside ad service, which is not part of this build.
package jp.alvetor.common.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A 320x50dp banner that shows a plain "Advertisement" label on a grey background. loadAd reports
 * the banner loaded on the main thread; nothing is fetched. While paused, or once destroyed, the
 * report is held back.
 */
public abstract class AdView extends FrameLayout {
    public interface AdListener {
        void onAdLoaded(AdView ad);

        void onAdFailed(AdView ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            loading = false;
            if (listener != null) {
                listener.onAdLoaded(AdView.this);
            }
        }
    };
    private AdListener listener;
    private AdRequest request;
    private boolean loading;
    private boolean paused;
    private boolean destroyed;

    protected AdView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(context);
        label.setText("Advertisement");
        label.setTextColor(Color.DKGRAY);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /**
     * testing would ask the service for test ads; the stand-in shows the same label either way.
     */
    public void setup(boolean testing, AdRequest request) {
        this.request = request;
    }

    /**
     * Does nothing before setup or after destroy.
     */
    public void loadAd() {
        if (destroyed || request == null) {
            return;
        }
        loading = true;
        if (!paused) {
            handler.removeCallbacks(loaded);
            handler.post(loaded);
        }
    }

    public void load(boolean testing, AdRequest request) {
        setup(testing, request);
        loadAd();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(loaded);
    }

    public void resume() {
        paused = false;
        if (loading && !destroyed) {
            handler.removeCallbacks(loaded);
            handler.post(loaded);
        }
    }

    public void destroy() {
        destroyed = true;
        loading = false;
        listener = null;
        handler.removeCallbacks(loaded);
    }
}
