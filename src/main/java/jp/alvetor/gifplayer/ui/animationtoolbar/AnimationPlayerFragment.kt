/*
 * Shows a pager of animated images and reports playback state to a host that must implement
 * Listener, since onContextReady casts the context to it. showUris replaces the adapter and, once
 * onActivityCreated has set firstScroll, posts a retry task that starts the initial page and
 * attaches the page listener. PageChangeListener.loadPage then moves the view callbacks and the
 * shared AnimationController from the previous page's view to the new one. The controller is
 * created in onResume and stopped and cleared in onPause and onDestroy, and the adapter's loader
 * thread follows the same resume and pause pair. Taps, scroll edges and animation events of the
 * current view become Listener calls.
 */
package jp.alvetor.gifplayer.ui.animationtoolbar

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import jp.alvetor.gifplayer.R
import jp.alvetor.gifplayer.imganim.AnimationController
import jp.alvetor.gifplayer.ui.view.AnimatedImageView
import jp.alvetor.gifplayer.ui.view.BasePagerAdapter
import jp.alvetor.gifplayer.ui.view.ImagePagerAdapter
import jp.alvetor.gifplayer.ui.view.ImageViewPager

class AnimationPlayerFragment : BaseFragment() {
    /**
     * Callbacks the host context provides: the fragment both queries it for playback state and
     * pushes page, frame and control availability to it.
     */
    interface Listener {
        fun isPaused(fragment: AnimationPlayerFragment): Boolean
        fun getPlaybackSpeed(fragment: AnimationPlayerFragment): Float
        fun getHideDeadline(fragment: AnimationPlayerFragment): Long
        fun onControlsEnabledChanged(fragment: AnimationPlayerFragment, enabled: Boolean)
        fun onFileNameChanged(fragment: AnimationPlayerFragment, filename: String)
        fun onFirstUriSet(fragment: AnimationPlayerFragment, uri: Uri?)
        fun onToolbarRequested(fragment: AnimationPlayerFragment)
        fun onFrameStepAvailable(fragment: AnimationPlayerFragment, available: Boolean)
        fun onFrameShown(fragment: AnimationPlayerFragment, frame: Int)
        fun onPlayerTouched(fragment: AnimationPlayerFragment)
        fun onMoveToFirstAvailable(fragment: AnimationPlayerFragment, available: Boolean)
        fun onMoveToLastAvailable(fragment: AnimationPlayerFragment, available: Boolean)
        fun onAnimationStart(fragment: AnimationPlayerFragment)
        fun onAnimationStop(fragment: AnimationPlayerFragment)
        fun onSingleTap(fragment: AnimationPlayerFragment)
    }

    /**
     * Main-looper handler used by showUris for its retry task; onDestroyView removes every pending
     * post.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pageChangeListener = PageChangeListener()

    /**
     * Shared by the current page's view and the lifecycle methods; it is null between onPause and
     * onResume and after onDestroy.
     */
    var animationControl: AnimationController? = null
        private set

    private lateinit var viewpager: ImageViewPager
    private lateinit var listener: Listener
    private var pagerAdapter: BasePagerAdapter? = null
    /**
     * Set from the "first" argument in onCreate; onActivityCreated uses it only when saved state
     * has no URI.
     */
    private var firstUri: Uri? = null
    /**
     * Set true in onActivityCreated and never cleared, so showUris posts its start-up task only
     * once the activity exists.
     */
    private var firstScroll: Boolean = false

    /**
     * Read from the host on each access; a positive value makes taps pass on as single taps and
     * scrolls report as touches.
     */
    val hideDeadline: Long
        get() = listener.getHideDeadline(this)
    val pageCount: Int
        get() = pagerAdapter?.count ?: 0

    /**
     * Null when no adapter is set; otherwise the adapter's view for the pager's current item,
     * which can itself be null before the adapter has created it.
     */
    val currentAnimationView: AnimatedImageView?
        get() {
            val adapter = pagerAdapter ?: return null
            return adapter.getViewAt(viewpager.currentItem)
        }

    private val scrollListener = object : AnimatedImageView.OnScrollTouchedListener {
        override fun onScrollTouched(left: Boolean, right: Boolean) {
            // The view reports which edges it has reached. Paging is disabled toward an edge not
            // reached, where the image itself still scrolls.
            viewpager.setDisabledLeftScroll(!left)
            viewpager.setDisabledRightScroll(!right)
        }
    }

    /**
     * Forwards the current view's animation events; a start turns frame stepping on, while any
     * status code, whatever its value, turns it off.
     */
    private val animationListener = object : AnimatedImageView.OnAnimationListener {
        override fun onAnimationStart() {
            notifyFrameStepAvailable(true)
            notifyAnimationStart()
        }

        override fun onAnimationResume() {
            notifyAnimationStart()
        }

        override fun onAnimationPause() {
            notifyAnimationStop()
        }

        override fun onPausedFrameReady(index: Int) {
            notifyFrameShown(index)
        }

        override fun onLoopEnd(frameCount: Int, restarting: Boolean) {
            // A loop of 0 or 1 frames has nothing to step through: the frame controls go off.
            if (frameCount <= 1) {
                notifyFrameStepAvailable(false)
            }
        }

        override fun onStatusChanged(code: Int) {
            notifyFrameStepAvailable(false)
        }
    }

    private val singleTapListener = object : AnimatedImageView.OnSingleTapListener {
        override fun onSingleTap(e: MotionEvent?, pressTime: Long) {
            // A pressTime above 500 ends the tap here, before any listener call.
            if (pressTime > 500) {
                // Long presses are ignored
                return
            }

            // While the toolbar waits to hide itself (hideDeadline > 0), a tap is passed on as a
            // single tap. Otherwise it asks for the toolbar.
            if (hideDeadline > 0) {
                notifySingleTap()
                return
            }

            // Otherwise the toolbar request and a touch report both go to the host, in that order.
            notifyToolbarRequested()
            notifyPlayerTouched()
        }
    }

    /**
     * Each helper only passes this fragment to the matching Listener method; listener must be set
     * by onContextReady before any of them run, or the lateinit access throws.
     */
    private fun notifyMoveToFirstAvailable(available: Boolean) {
        listener.onMoveToFirstAvailable(this, available)
    }

    private fun notifyMoveToLastAvailable(available: Boolean) {
        listener.onMoveToLastAvailable(this, available)
    }

    private fun notifyFrameStepAvailable(available: Boolean) {
        listener.onFrameStepAvailable(this, available)
    }

    private fun notifyControlsEnabled(enabled: Boolean) {
        listener.onControlsEnabledChanged(this, enabled)
    }

    /**
     * Queried from the host rather than stored, so onStop sees the host's current pause state.
     */
    private val isAnimationPaused: Boolean
        get() = listener.isPaused(this)

    private val playbackSpeed: Float
        get() = listener.getPlaybackSpeed(this)

    private fun notifySingleTap() {
        listener.onSingleTap(this)
    }

    private fun notifyAnimationStart() {
        listener.onAnimationStart(this)
    }

    private fun notifyAnimationStop() {
        listener.onAnimationStop(this)
    }

    private fun notifyToolbarRequested() {
        listener.onToolbarRequested(this)
    }

    private fun notifyPlayerTouched() {
        listener.onPlayerTouched(this)
    }

    private fun notifyFileName(filename: String) {
        listener.onFileNameChanged(this, filename)
    }

    private fun notifyFrameShown(frame: Int) {
        listener.onFrameShown(this, frame)
    }

    /**
     * Tracks which view currently holds the callbacks; initialized makes startInitialPage act on
     * its first call only.
     */
    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        private var initialized = false
        private var currentView: AnimatedImageView? = null

        /**
         * A page change updates the buttons first, then loads the page with a delay of 50, against
         * 300 for the initial page.
         */
        override fun onPageSelected(position: Int) {
            updateNavigationButtons(position)
            loadPage(position, 50)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // While the toolbar waits to hide itself, any scroll callback reports a touch.
            if (hideDeadline > 0) {
                notifyPlayerTouched()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}

        fun startInitialPage(position: Int) {
            if (!initialized) {
                updateNavigationButtons(position)
                loadPage(position, 300)
                initialized = true
            }
        }

        fun loadPage(position: Int, animationDelay: Long) {
            // Re-enables paging in both directions; the new view's own edge state replaces this at
            // the end of the method.
            scrollListener.onScrollTouched(true, true)

            val previous = currentView
            // Cancels the shared controller and detaches the old view, so that one view at a time
            // animates and receives scroll callbacks.
            animationControl?.cancel()
            if (previous != null) {
                previous.disableAnimation()
                previous.setOnScrollTouched(null)
            }

            currentView = pagerAdapter?.getViewAt(position)
            // When the adapter has no view at this position, currentView stays null and nothing
            // starts; the previous view remains disabled.
            val view = currentView ?: return

            pagerAdapter?.prioritize(position)
            // Controls are reported off before the new view's listeners are attached.
            notifyControlsEnabled(false)
            notifyFileName(view.fileName)

            view.apply {
                setOnAnimationListener(animationListener)
                setOnSingleTapListener(singleTapListener)
                setOnScrollTouched(scrollListener)
                disableAnimation()
                setImageAnimationStartDelay(animationDelay)
                enableAnimation()
                // animationControl is null between onPause() and onResume(), so the view can be started without
                // a controller.
                startAnimation(animationControl)
            }

            // Paging is allowed only toward an edge that the view already reports reaching.
            viewpager.setDisabledLeftScroll(!view.isAtLeftEdge)
            viewpager.setDisabledRightScroll(!view.isAtRightEdge)
        }

        fun updateNavigationButtons(position: Int) {
            val count = pagerAdapter?.count ?: 0
            val current = position + 1 // 1 origin
            // For example, 3 pages at position 0 gives current 1, so rightEnabled is true and
            // leftEnabled false; at position 1 both are true. With one page, both are false.
            val leftEnabled = (current > 1)
            val rightEnabled = (current < count)

            notifyMoveToFirstAvailable(leftEnabled)
            notifyMoveToLastAvailable(rightEnabled)
        }
    }

    /**
     * Negative positions become 0; with no adapter pageCount is 0, so every position becomes 0.
     */
    fun setCurrentPage(position: Int) {
        viewpager.currentItem = Math.max(0, Math.min(position, pageCount))
    }

    /**
     * Replaces the pages with [uris] and moves to [currentUri] if it is given.
     */
    fun showUris(uris: Array<Uri>, currentUri: Uri?) {
        // Releases the previous adapter before a new one is built from activity and uris.
        pagerAdapter?.release()
        pagerAdapter = ImagePagerAdapter(activity, uris)
        viewpager.adapter = pagerAdapter

        // A negative index from indexOf becomes 0, so an unknown or null currentUri maps to the
        // first page; the pager is moved only when currentUri is non-null.
        val position = Math.max(0, pagerAdapter!!.indexOf(currentUri))
        currentUri?.let {
            viewpager.currentItem = position
        }

        // Each call after onActivityCreated posts a task, but startInitialPage acts only for the
        // first one.
        if (firstScroll) {
            handler.post(object : Runnable {
                override fun run() {
                    // Retry until the adapter has created the view of the page
                    val count = pagerAdapter?.count ?: 0
                    // With an empty adapter the task goes on at once; otherwise it reposts itself
                    // on the main handler until getViewAt returns a view.
                    if (count > 0 && pagerAdapter?.getViewAt(position) == null) {
                        handler.post(this)
                        return
                    }

                    pageChangeListener.startInitialPage(position)
                    // The page listener is attached only after the initial page is started, and
                    // only once however often the pages are replaced.
                    viewpager.removeOnPageChangeListener(pageChangeListener)
                    viewpager.addOnPageChangeListener(pageChangeListener)
                }
            })
        }
    }

    fun resumeAnimation() {
        currentAnimationView?.apply {
            // The view resumes only when clampScroll returns false.
            if (!clampScroll()) {
                resume()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_animation_player, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the URI stored by newInstance, which can be null.
        firstUri = arguments?.get("first") as Uri?
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewpager = view.findViewById(R.id.viewpager)
        viewpager.pageMargin = resources.getDimensionPixelSize(R.dimen.imageviewpager_margine)
    }

    override fun onContextReady(context: Context?) {
        super.onContextReady(context)
        // Throws ClassCastException if the context does not implement Listener; every notify
        // helper depends on this.
        listener = context as Listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The "first" value saved in onSaveInstanceState() takes precedence over the argument given to newInstance.
        val uri = savedInstanceState?.getParcelable<Uri>("first") ?: firstUri
        // Set before onFirstUriSet, so a showUris call made from inside that callback already
        // posts the start-up task.
        firstScroll = true
        listener.onFirstUriSet(this, uri)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the URI of the page being shown, or null, under the key that onActivityCreated
        // reads.
        val uri = currentAnimationView?.uri
        outState.putParcelable("first", uri)
    }

    override fun onPause() {
        // The view drops its controller before the controller is stopped and cleared below.
        currentAnimationView?.apply {
            updateLastModified()
            setImageAnimationControl(null)
        }

        animationControl?.stop()
        // Cleared so that onResume() builds a fresh controller.
        animationControl = null
        // Paired with startLoaderThread in onResume.
        pagerAdapter?.stopLoaderThread()
        super.onPause()
    }

    override fun onDestroyView() {
        viewpager.adapter = null
        // Drops a pending start-up retry so it cannot run against a pager whose adapter was just
        // cleared.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Waits for the next layout after the change, then removes itself, so fitAllViews runs
        // once per configuration change.
        viewpager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Below Jelly Bean only the deprecated removeGlobalOnLayoutListener exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    @Suppress("DEPRECATION")
                    viewpager.viewTreeObserver?.removeGlobalOnLayoutListener(this)
                } else {
                    viewpager.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }

                pagerAdapter?.fitAllViews()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val current = currentAnimationView
        current?.reloadIfChanged()
        val ctrl = animationControl
        // A null controller means this is the first resume or onPause or onDestroy cleared it: a
        // new one takes the host's current speed and restarts the current view with a delay of
        // 200. Otherwise notifyThread is called on the existing controller.
        if (ctrl == null) {
            val ctrl = AnimationController()
            ctrl.setSpeed(playbackSpeed)
            this.animationControl = ctrl
            current?.apply {
                this.setImageAnimationStartDelay(200)
                this.startAnimation(ctrl)
            }
        } else {
            ctrl.notifyThread()
        }

        pagerAdapter?.startLoaderThread()
    }

    override fun onStop() {
        currentAnimationView?.updateLastModified()
        // When the host reports playback paused, the controller is asked to wait before the
        // fragment stops.
        if (isAnimationPaused) {
            animationControl?.requestWait()
        }

        super.onStop()
    }

    override fun onDestroy() {
        // Stops and clears the controller, then releases the adapter, as showUris does for a
        // replaced adapter.
        animationControl?.stop()
        animationControl = null

        pagerAdapter?.release()
        super.onDestroy()
    }

    companion object {
        @JvmField
        val TAG: String = AnimationPlayerFragment::class.java.name

        @JvmStatic
        fun newInstance(firstUri: Uri?): AnimationPlayerFragment {
            val fragment = AnimationPlayerFragment()
            val bundle = Bundle().apply {
                putParcelable("first", firstUri)
            }

            // The "first" entry is read back in onCreate(Bundle) through getArguments().
            fragment.arguments = bundle
            return fragment
        }
    }
}
