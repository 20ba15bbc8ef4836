/*
 * Runs gallery queries on a dedicated worker thread and hands the results to listeners on the main
 * thread. Each public load method wraps its listener in a request and queues it on the worker
 * handler. For each request the worker may post a start callback, then runs the load step, then
 * posts the delivery, and it blocks through a gate until each main-thread callback has run. The
 * pending task and the canceled flag are shared between the threads under one lock. Canceling the
 * whole query stops the worker loop, cancels the parked task and calls onRelease. Subclasses
 * supply the three cursor queries, onReload and onRelease.
 */
package jp.alvetor.gifplayer.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Comparator;

import jp.alvetor.gifplayer.gallery.cache.thumbnail.BitmapLoader;
import jp.alvetor.gifplayer.gallery.cache.thumbnail.UriBitmapLoader;

public abstract class AsyncQuery {
    private Handler mainHandler;
    /**
     * Looper of the worker thread; it quits when MSG_CANCEL reaches the worker.
     */
    private Looper looper;
    private RequestHandler workerHandler;
    /**
     * Task whose main-thread callback has been posted but not yet run. The worker sets it, and a
     * CallbackRunner or cancel takes and clears it, always under lock.
     */
    private Task pendingTask;
    /**
     * One runner per callback type is reused for every post, because at most one callback is
     * outstanding: the worker waits until it has run.
     */
    private final CallbackRunner startRunnable = new CallbackRunner(MSG_START);
    private final CallbackRunner doneRunnable = new CallbackRunner(MSG_DONE);
    private final Object lock = new Object();
    private final BusyGate gate = new BusyGate();
    /**
     * Set once by cancel and never cleared. After that, enqueue refuses new requests and the
     * worker stops between steps.
     */
    private boolean canceled;

    /**
     * MSG_REQUEST and MSG_CANCEL are message codes for the worker handler, while MSG_START and
     * MSG_DONE select a CallbackRunner. MSG_REQUEST and MSG_DONE both being 1 therefore never
     * clash.
     */
    private final static int MSG_REQUEST = 1;
    private final static int MSG_CANCEL = -1;
    private final static int MSG_START = 0;
    private final static int MSG_DONE = 1;

    /**
     * Thrown by checkNotCanceled once the whole query is canceled; the load methods turn it into a
     * null return.
     */
    protected static class CanceledException extends Exception {}

    /**
     * Lets the worker wait for a main-thread callback. lock is called before the post, so if
     * unlock runs first it just clears busy, and the later waitIfLocked returns at once instead of
     * waiting for a notify that already happened.
     */
    private static final class BusyGate {
        private boolean busy;
        
        synchronized void lock() {
            busy = true;
        }
        
        synchronized void waitIfLocked() throws InterruptedException {
            if (busy) {
                wait();
            }
        }
        
        synchronized void unlock() {
            if (busy) {
                notifyAll();
                busy = false;
            }
        }
    }
    
    /**
     * Steps the worker drives in order: isValid decides whether start is posted, execute runs on
     * the worker, and complete is posted afterwards. cancel may come from any thread at any point.
     */
    private abstract static class Task {
        abstract boolean isCanceled();
        abstract boolean isFinished();
        abstract boolean isValid();
        abstract void start();
        abstract boolean execute();
        abstract void complete();
        abstract void cancel();
    }

    /**
     * The canceled and finished flags are read and written under the request's own monitor, so a
     * cancel from the main thread, the future or the worker meets a consistent state.
     */
    protected abstract class Request extends Task {
        private boolean canceled;
        private boolean finished;

        abstract boolean loadData();

        final boolean isCanceled() {
            synchronized (this) {
                return canceled;
            }
        }

        final boolean isFinished() {
            synchronized (this) {
                return finished;
            }
        }

        /**
         * Only requests returning true get a start callback; the cursor requests keep false and go
         * straight to loading.
         */
        boolean isValid() {
            return false;
        }

        /**
         * Runs at most once. The request is the obj of its MSG_REQUEST, so removing messages with
         * it as token drops that message if the worker has not taken it yet. Resources are then
         * released and the fields reset.
         */
        final void cancel() {
            synchronized (this) {
                if (!canceled) {
                    canceled = true;
                    workerHandler.removeCallbacksAndMessages(this);
                    releaseResources();
                    markFinished();
                }
            }
        }

        final void start() {
            synchronized (this) {
                onStart();
            }
        }

        final boolean execute() {
            if (loadData()) {
                // A cancel that came while loading released nothing, so what loading set is
                // released here.
                synchronized (this) {
                    if (canceled) {
                        releaseResources();
                    }
                }
                return true;
            } else {
                // A load that reports failure ends the request here. success then stays false in
                // handleMessage, which calls cancel.
                markFinished();
                return false;
            }
        }

        /**
         * Runs on the main thread. Delivery and reset happen under one lock, so each request
         * delivers at most once and then drops its callback. A request canceled since the
         * callback runner's check delivers nothing.
         */
        final void complete() {
            synchronized (this) {
                if (!canceled) {
                    deliverResult();
                }
                markFinished();
            }
        }

        void deliverResult() {
        }

        void onStart() {
        }

        void releaseResources() {
        }

        void reset() {
        }

        /**
         * Reached by cancel, a failed load and complete. reset then clears the subclass fields, so
         * a finished request holds no callback or cursor.
         */
        void markFinished() {
            synchronized (this) {
                finished = true;
                reset();
            }
        }
    }

    /**
     * Holds the cursor that loadData produces on the worker until complete hands it to the
     * callback on the main thread.
     */
    private abstract class CursorRequest extends Request {
        String[] projection;
        Comparator<GalleryItem> sortOrder;
        Cursor result;

        CursorRequest(String[] projection, Comparator<GalleryItem> sortOrder) {
            this.projection = projection;
            this.sortOrder = sortOrder;
        }

        abstract void deliver(Cursor cursor);

        @Override
        void reset() {
            // result is nulled without closing it, so a delivered cursor is left open for the
            // callback.
            result = null;
            projection = null;
            sortOrder = null;
        }

        /**
         * Reached only for a canceled request, so only an undelivered cursor is closed here.
         */
        @Override
        void releaseResources() {
            if (result != null) {
                result.close();
                result = null;
            }
        }

        @Override
        final void deliverResult() {
            deliver(result);
        }
    }

    /**
     * One of three cursor requests that differ only in which query they call and which listener
     * gets the cursor: query with OnCursorLoadedOnceListener here, queryTimed below, and queryAll
     * after that.
     */
    private final class QueryRequest extends CursorRequest {
        private OnCursorLoadedOnceListener callback;

        QueryRequest(String[] projection, Comparator<GalleryItem> sortOrder,
                OnCursorLoadedOnceListener callback) {
            super(projection, sortOrder);
            this.callback = callback;
        }

        @Override
        void deliver(Cursor cursor) {
            callback.onCursorLoadedOnce(AsyncQuery.this, cursor);
        }

        @Override
        boolean loadData() {
            result = query(projection, sortOrder);
            return true;
        }

        @Override
        void reset() {
            super.reset();
            callback = null;
        }
    }

    private final class TimedQueryRequest extends CursorRequest {
        private OnTimedCursorLoadedListener callback;
        /**
         * Passed to queryTimed and handed back unchanged to the listener with the cursor.
         */
        private long directoryId;

        public TimedQueryRequest(String[] projection, Comparator<GalleryItem> sortOrder,
                long directoryId, OnTimedCursorLoadedListener callback) {
            super(projection, sortOrder);
            this.directoryId = directoryId;
            this.callback = callback;
        }

        @Override
        void deliver(Cursor cursor) {
            callback.onTimedCursorLoaded(AsyncQuery.this, directoryId, cursor);
        }

        @Override
        boolean loadData() {
            result = queryTimed(projection, sortOrder, directoryId);
            return true;
        }

        @Override
        void reset() {
            super.reset();
            callback = null;
        }
    }

    private final class CursorCallbackRequest extends CursorRequest {
        private OnCursorLoadedListener callback;

        CursorCallbackRequest(String[] projection, Comparator<GalleryItem> sortOrder,
                OnCursorLoadedListener callback) {
            super(projection, sortOrder);
            this.callback = callback;
        }

        @Override
        void deliver(Cursor cursor) {
            callback.onCursorLoaded(AsyncQuery.this, cursor);
        }

        @Override
        boolean loadData() {
            result = queryAll(projection, sortOrder);
            return true;
        }

        @Override
        void reset() {
            super.reset();
            callback = null;
        }
    }

    /**
     * The only request with a start callback: while listener is set, isValid is true, so the
     * worker posts onStart before running onReload.
     */
    private final class ListenerRequest extends Request {
        private LifecycleListener listener;

        public ListenerRequest(LifecycleListener listener) {
            this.listener = listener;
        }

        @Override
        boolean isValid() {
            return listener != null;
        }

        /**
         * The work step is onReload on the worker, between onStart and onDone on the main thread.
         */
        @Override
        boolean loadData() {
            onReload();
            return true;
        }

        @Override
        void deliverResult() {
            // With a null listener, onReload still runs; only onStart and onDone are skipped.
            if (listener != null) {
                listener.onDone(AsyncQuery.this);
            }
        }

        @Override
        void onStart() {
            if (listener != null) {
                listener.onStart(AsyncQuery.this);
            }
        }

        @Override
        void reset() {
            super.reset();
            listener = null;
        }
    }

    /**
     * Runs on the main thread for the task the worker parked in pendingTask. It takes and clears
     * the task under lock. If the whole query is canceled it cancels the task, if the task itself
     * is canceled it skips it, and otherwise it runs start or complete.
     */
    private final class CallbackRunner implements Runnable {
        private final int type;

        CallbackRunner(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            Task task = null;
            synchronized (lock) {
                Task t = pendingTask;
                pendingTask = null;
                if (t != null) {
                    if (canceled) {
                        t.cancel();
                    } else {
                        if (!t.isCanceled()) {
                            task = t;
                        }
                    }
                }
            }
            if (task != null) {
                switch (type) {
                    case MSG_START:
                    task.start();
                    break;

                    case MSG_DONE:
                    task.complete();
                    break;

                    default:
                    throw new RuntimeException("unknown callback");
                }
            }
            // Unlocking on every path, even when nothing ran, releases the worker blocked in
            // dispatch.
            gate.unlock();
        }
    }

    private final class RequestHandler extends Handler {
        RequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Parks the task, posts the matching runner to the main thread and blocks the worker until
         * that runner unlocks the gate. Start therefore finishes before execute, and complete
         * finishes before the next request is handled.
         */
        private void dispatch(int type, Task task)throws InterruptedException {
            synchronized (lock) {
                pendingTask = task;
            }
            gate.lock();
            Handler h;
            CallbackRunner r;
            switch (type) {
                case MSG_START:
                r = startRunnable;
                h = mainHandler;
                break;

                case MSG_DONE:
                r = doneRunnable;
                h = mainHandler;
                break;

                default:
                throw new RuntimeException("unknown callback " + type);
            }
            h.post(r);
            gate.waitIfLocked();
        }

        @Override
        public void handleMessage(Message msg) {
            // Quitting the looper ends the worker loop, so requests queued after this message are
            // not handled.
            if (msg.what == MSG_CANCEL) {
                looper.quit();
                return;
            }

            if (msg.what != MSG_REQUEST) {
                throw new RuntimeException("unknown message " + msg.what);
            }

            Task task = (Task) msg.obj;
            boolean success = false;

            // The canceled check before each step means a query canceled during onStart stops
            // before loading.
            try {
                checkNotCanceled();
                if (!task.isCanceled()) {
                    if (task.isValid()) {
                        dispatch(MSG_START, task);
                    }
                }

                checkNotCanceled();
                if (!task.isCanceled()) {
                    if (task.execute()) {
                        try {
                            // A query canceled during loading cancels the task here, which also
                            // closes the loaded cursor. A cancel after this check is caught by the
                            // CallbackRunner, which sees canceled.
                            synchronized (lock) {
                                if (canceled) {
                                    task.cancel();
                                    throw new CanceledException();
                                }
                            }
                            dispatch(MSG_DONE, task);
                        } catch (InterruptedException | CanceledException e) {
                            // the task has run; it is not canceled again below
                        }
                        success = true;
                    }
                }
            } catch (InterruptedException | CanceledException e) {
                // the task is canceled below
            }

            // Every path that leaves success false ends in cancel: a failed load, an interrupt, or
            // a query canceled before loading. The request is marked finished and its resources
            // are released.
            if (!success) {
                task.cancel();
            }
        }
    }

    /**
     * On the worker this exception leads to canceling the current task; in the load methods it
     * leads to a null return.
     */
    protected final void checkNotCanceled() throws CanceledException {
        synchronized (lock) {
            if (canceled) {
                throw new CanceledException();
            }
        }
    }

    /**
     * Each instance starts its own worker thread named after the concrete class. getLooper waits
     * until that thread's looper exists, so the handler can be built right away.
     */
    public AsyncQuery() {
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        looper = thread.getLooper();
        initHandlers(looper);
    }

    private void initHandlers(Looper lp) {
        workerHandler = new RequestHandler(lp);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Checking canceled and sending under the same lock that cancel takes means no request is
     * queued after cancel has sent MSG_CANCEL.
     */
    private Cancelable enqueue(Task task, boolean enableCancel) throws CanceledException {
        synchronized (lock) {
            checkNotCanceled();
            QueryFuture f = null;
            if (enableCancel) {
                f = new QueryFuture(task);
            }
            workerHandler.obtainMessage(MSG_REQUEST, task).sendToTarget();
            return f;
        }
    }

    protected final Cancelable enqueue(Request request) throws CanceledException {
        synchronized (lock) {
            return enqueue(request, true);
        }
    }

    /**
     * The three queries run on the worker thread; their cursors reach listeners on the main
     * thread.
     */
    protected abstract Cursor queryAll(String[] projection, Comparator<GalleryItem> sortOrder);

    protected abstract Cursor query(String[] projection, Comparator<GalleryItem> sortOrder);

    protected abstract Cursor queryTimed(String[] projection, Comparator<GalleryItem> sortOrder,
            long directoryId);

    /**
     * Called under lock from cancel, on the thread that cancels, and only on the first call.
     */
    protected abstract void onRelease();

    protected abstract void onReload();

    protected GalleryContract.IdGenerator getDefaultSource() {
        return GalleryContract.getIdGenerator();
    }

    public GalleryContract.IdLookup getSource() {
        return null;
    }

    /**
     * Each load method returns null instead of throwing once the query has been canceled.
     */
    public final Cancelable load(LifecycleListener listener) {
        synchronized (lock) {
            try {
                return enqueue(new ListenerRequest(listener));
            } catch (CanceledException e) {
                return null;
            }
        }
    }

    public final Cancelable loadCursor(String[] projection, Comparator<GalleryItem> sortOrder,
            OnCursorLoadedListener callback) {
        synchronized (lock) {
            try {
                return enqueue(new CursorCallbackRequest(projection, sortOrder, callback));
            } catch (CanceledException e) {
                return null;
            }
        }
    }

    public final Cancelable loadOnce(String[] projection, Comparator<GalleryItem> sortOrder,
            OnCursorLoadedOnceListener callback) {
        synchronized (lock) {
            try {
                return enqueue(new QueryRequest(projection, sortOrder, callback));
            } catch (CanceledException e) {
                return null;
            }
        }
    }

    public final Cancelable loadTimed(String[] projection, Comparator<GalleryItem> sortOrder,
            long directoryId, OnTimedCursorLoadedListener callback) {
        synchronized (lock) {
            try {
                return enqueue(new TimedQueryRequest(projection, sortOrder, directoryId, callback));
            } catch (CanceledException e) {
                return null;
            }
        }
    }

    /**
     * A square thumbnail uses size for both width and height.
     */
    public BitmapLoader createThumbnail(Context context, int size) {
        return createThumbnail(context, size, size);
    }

    public BitmapLoader createThumbnail(Context context, int width, int height) {
        return new UriBitmapLoader(context, width, height);
    }

    /**
     * A second call returns at once. A task parked for a main-thread callback is canceled here,
     * and its runner then finds pendingTask null and only unlocks the gate.
     */
    public final void cancel() {
        synchronized (lock) {
            if (canceled) {
                return;
            }
            canceled = true;
            if (looper != null) {
                workerHandler.obtainMessage(MSG_CANCEL).sendToTarget();
            }
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            onRelease();
        }
    }

    /**
     * Holds the task weakly, so after the worker and the message drop it, get returns null and
     * cancel does nothing. Only an unfinished task is canceled, and only on the first call.
     */
    private static class QueryFuture implements Cancelable {
        private WeakReference<Task> task;
        private boolean canceled;

        QueryFuture(Task task) {
            this.task = new WeakReference<>(task);
        }

        @Override
        public void cancel() {
            synchronized (this) {
                if (!canceled) {
                    canceled = true;
                    Task t = task.get();
                    if (t != null) {
                        if (!t.isFinished()) {
                            t.cancel();
                        }
                    }
                }
            }
        }
    }

    public interface OnCursorLoadedOnceListener {
        void onCursorLoadedOnce(AsyncQuery query, Cursor cursor);
    }

    public interface OnCursorLoadedListener {
        void onCursorLoaded(AsyncQuery query, Cursor cursor);
    }

    public interface OnTimedCursorLoadedListener {
        void onTimedCursorLoaded(AsyncQuery query, long directoryId, Cursor cursor);
    }

    public interface LifecycleListener {
        void onStart(AsyncQuery query);
        void onDone(AsyncQuery query);
    }

    public interface Cancelable {
        void cancel();
    }

    /**
     * Empty implementations of every listener, so a caller overrides only the callbacks it uses.
     */
    public static abstract class Callbacks implements
            OnCursorLoadedListener, OnTimedCursorLoadedListener, OnCursorLoadedOnceListener,
            LifecycleListener {
        @Override
        public void onCursorLoaded(AsyncQuery query, Cursor cursor) {
        }

        @Override
        public void onCursorLoadedOnce(AsyncQuery query, Cursor cursor) {
        }

        @Override
        public void onTimedCursorLoaded(AsyncQuery query, long directoryId, Cursor cursor) {
        }

        @Override
        public void onStart(AsyncQuery query) {
        }

        @Override
        public void onDone(AsyncQuery query) {
        }
    }
}
