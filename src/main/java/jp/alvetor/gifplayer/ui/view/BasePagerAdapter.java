package jp.alvetor.gifplayer.ui.view;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;

/**
 * A PagerAdapter whose pages are AnimatedImageViews loaded on a background thread. Subclasses keep
 * the views they have created by position.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    /**
     * The position of target, or -1 when it is null or not a page.
     */
    public abstract int indexOf(Uri target);

    /**
     * Moves the page at position to the front of the load queue.
     */
    public abstract void prioritize(int position);

    /**
     * The view created for position, or null when there is none.
     */
    public abstract AnimatedImageView getViewAt(int position);

    /**
     * Drops every page and view and stops loading for good.
     */
    public abstract void release();

    public abstract void stopLoaderThread();

    /**
     * Restarts loading after stopLoaderThread.
     */
    public abstract void startLoaderThread();

    /**
     * Fits every created view to the screen.
     */
    public abstract void fitAllViews();
}
