/*
 * Supplies AnimatedImageView pages for a pager from a URI array and loads their images on a
 * background HandlerThread. instantiateItem takes an idle view from a bin of up to five or makes a
 * new one, assigns the URI, records it by position, queues it and posts LOAD_IMAGE; the handler
 * drains the queue from the front, calling loadImage on each view. destroyItem takes a page off
 * the queue and the active set. prioritize moves a page to the queue front, stop and
 * startLoaderThread pause and resume loading while keeping the queue, and release ends it all.
 */
package jp.alvetor.gifplayer.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 画像用のPagerAdapter。
 */
public class ImagePagerAdapter extends BasePagerAdapter {
    private Context context;
    private Uri[] uris;
    /**
     * Detached views kept for reuse, at most five.
     */
    private List<AnimatedImageView> recycleBin = new LinkedList<AnimatedImageView>();
    private LoaderHandler loaderHandler;
    private HandlerThread loaderThread;
    /**
     * Views now attached, keyed by pager position.
     */
    private SparseArray<AnimatedImageView> activeViews;

    public ImagePagerAdapter(Context context, Uri[] uris) {
        this.context = context;
        this.uris = uris;

        activeViews = new SparseArray<AnimatedImageView>(uris.length);

        // Started here, so loading runs without a call to startLoaderThread.
        loaderThread = new HandlerThread("lia");
        loaderThread.start();
        loaderHandler = new LoaderHandler(loaderThread.getLooper());
    }

    /**
     * AnimatedImageViewを取得します。
     *
     * @param parent 取得したビューの親。背景色の設定に使用
     * @return 取得したAnimatedImageView
     */
    private AnimatedImageView obtainView(ViewGroup parent) {
        Iterator<AnimatedImageView> i = recycleBin.iterator();
        while (i.hasNext()) {
            AnimatedImageView v = i.next();
            // A view still loading on the loader thread is skipped; a reused view gets
            // match-parent layout params again.
            if (v.isLoading()) continue;
            recycleBin.remove(v);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(lp);
            return v;
        }

        AnimatedImageView v = new AnimatedImageView(context, null);
        // A new view takes the parent's background colour when that background is a ColorDrawable.
        if (parent != null) {
            Drawable background = parent.getBackground();
            if (background instanceof ColorDrawable) {
                v.setBackgroundColor(((ColorDrawable) background).getColor());
            }
        }
        return v;
    }

    @Override
    public int getCount() {
        return uris == null ? 0 : uris.length;
    }

    @Override
    public int indexOf(Uri target) {
        if (target == null) return -1;
        int index = 0;
        // Linear search; -1 for a null target or a URI not in the array.
        for (Uri uri : uris) {
            if (target.equals(uri)) return index;
            index++;
        }
        return -1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AnimatedImageView child = obtainView(container);
        // New pages start with animation off; enableAnimation turns it back on.
        child.disableAnimation();
        child.setUri(uris[position]);
        container.addView(child);
        activeViews.put(position, child);
        loaderHandler.enqueue(child);
        // One message drains the whole queue, so later messages find it empty or shorter.
        loaderHandler.sendMessage(Message.obtain(loaderHandler, LoaderHandler.LOAD_IMAGE));
        return child;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AnimatedImageView child = (AnimatedImageView) object;
        loaderHandler.dequeue(child);
        container.removeView(child);
        activeViews.remove(position);
        // Beyond five, a destroyed view is not kept.
        if (recycleBin.size() < 5) recycleBin.add(child);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void prioritize(int position) {
        AnimatedImageView v = getViewAt(position);
        // A null view or one no longer queued is ignored.
        loaderHandler.bringToFront(v);
    }

    @Override
    public AnimatedImageView getViewAt(int position) {
        return activeViews.get(position);
    }

    @Override
    public void release() {
        uris = null;
        // The stopped flag ends the drain loop, and the interrupt ends a wait inside loadImage.
        if (loaderHandler != null) loaderHandler.cancelAll();
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.interrupt();
            loaderThread.quit();
        }
        activeViews.clear();
        recycleBin.clear();
        loaderHandler = null;
    }

    @Override
    public void stopLoaderThread() {
        try {
            if (loaderThread != null) {
                loaderThread.quit();
                // The handler and its queue stay, so startLoaderThread can carry the queue over.
                loaderThread.interrupt();
                loaderThread = null;
            }
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public void startLoaderThread() {
        // Does nothing while a thread exists. The new handler takes over the views still queued on
        // the stopped one, and the message restarts draining them.
        if (loaderThread != null) return;

        loaderThread = new HandlerThread("lia");
        loaderThread.start();
        LoaderHandler previous = loaderHandler;
        loaderHandler = new LoaderHandler(loaderThread.getLooper());
        // The queue list itself is shared, so views enqueued before the stop load first.
        if (previous != null) loaderHandler.pending = previous.pending;
        loaderHandler.sendMessage(Message.obtain(loaderHandler, LoaderHandler.LOAD_IMAGE));
    }

    /**
     * 表示中の全イメージをフィットスクリーンの大きさに変更します。
     */
    @Override
    public void fitAllViews() {
        for (int i = 0; i < activeViews.size(); i++) {
            AnimatedImageView v = activeViews.get(activeViews.keyAt(i));
            if (v != null) v.setFitScreenScale(true);
        }
    }

    private static class LoaderHandler extends Handler {
        public static final int LOAD_IMAGE = 1;
        /**
         * Guarded by its own monitor, as the UI thread edits it while the loader thread drains it.
         */
        private List<AnimatedImageView> pending = new LinkedList<AnimatedImageView>();
        /**
         * Volatile because cancelAll sets it on another thread than the drain loop reads it.
         */
        private volatile boolean stopped;

        public LoaderHandler(Looper looper) {
            super(looper);
        }

        public void cancelAll() {
            removeMessages(LOAD_IMAGE);
            stopped = true;
            synchronized (pending) {
                pending.clear();
            }
        }

        public void bringToFront(AnimatedImageView iv) {
            synchronized (pending) {
                if (iv != null && pending.contains(iv)) {
                    pending.remove(iv);
                    pending.add(0, iv);
                }
            }
        }

        public void enqueue(AnimatedImageView iv) {
            synchronized (pending) {
                if (iv != null) pending.add(iv);
            }
        }

        public void dequeue(AnimatedImageView iv) {
            synchronized (pending) {
                pending.remove(iv);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_IMAGE) {
                AnimatedImageView iv = null;
                final Thread thread = Thread.currentThread();
                // Stops when cancelled, empty or interrupted; the size check here runs outside the
                // lock.
                while (!stopped && pending.size() > 0 && !thread.isInterrupted()) {
                    synchronized (pending) {
                        // A page destroyed since the size check may have emptied the queue.
                        if (pending.isEmpty()) continue;
                        iv = pending.get(0);
                        pending.remove(0);
                    }
                    if (iv == null) continue;
                    // Runs outside the lock, so enqueue and dequeue from the UI thread do not wait
                    // for a decode.
                    iv.loadImage();
                }
            }
        }
    }
}
