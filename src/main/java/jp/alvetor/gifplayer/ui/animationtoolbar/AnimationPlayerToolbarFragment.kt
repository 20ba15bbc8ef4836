/*
 * Shows and hides the playback toolbar of an animation player, turns its button clicks into calls
 * on a Listener that the host context must implement, and maps a 0–39 seek bar to a 0.1x–4.0x
 * speed. Visibility is driven by hideDeadline, which is shared by touchListener, the share popup
 * and the self-rescheduling autoHideRunnable. Touching a control or opening the popup pauses the
 * 4-second timer, and releasing or dismissing restarts it. Frame number, icon and delayed enable
 * updates are posted to handler rather than applied directly, and onDestroyView clears that queue
 * and dismisses the popup. onContextReady must assign the listener before onViewCreated runs,
 * because the initial seek bar setup already reports a speed.
 */
package jp.alvetor.gifplayer.ui.animationtoolbar

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import jp.alvetor.gifplayer.R
import jp.alvetor.gifplayer.app.App

public class AnimationPlayerToolbarFragment : BaseFragment() {

    /**
     * Callbacks supplied by the host context, and each one receives this fragment. isAdVisible
     * decides whether visibility changes are forwarded with an Animation. isLocalAnimation picks
     * the share menu's item set when the popup is first built.
     */
    public interface Listener {
        public fun onSpeedChanged(fragment: AnimationPlayerToolbarFragment, newSpeed: Float)
        public fun onToolbarVisibilityChanged(
            fragment: AnimationPlayerToolbarFragment, visibility: Int, animation: Animation?
        )
        public fun isAdVisible(fragment: AnimationPlayerToolbarFragment): Boolean
        public fun onToolbarHidden(fragment: AnimationPlayerToolbarFragment)
        public fun onToolbarShown(fragment: AnimationPlayerToolbarFragment)
        public fun onMoveToFirst(fragment: AnimationPlayerToolbarFragment)
        public fun onMoveToLast(fragment: AnimationPlayerToolbarFragment)
        public fun onNextFrame(fragment: AnimationPlayerToolbarFragment)
        public fun onPrevFrame(fragment: AnimationPlayerToolbarFragment)
        public fun onPlayPause(fragment: AnimationPlayerToolbarFragment)
        public fun onRotate(fragment: AnimationPlayerToolbarFragment)
        public fun isLocalAnimation(fragment: AnimationPlayerToolbarFragment): Boolean
        public fun onShareImage(fragment: AnimationPlayerToolbarFragment)
        public fun onShareFrames(fragment: AnimationPlayerToolbarFragment)
        public fun onSave(fragment: AnimationPlayerToolbarFragment)
    }

    companion object {
        @JvmField
        val TAG: String = AnimationPlayerToolbarFragment::class.java.name

        @JvmStatic
        fun newInstance(): AnimationPlayerToolbarFragment {
            return AnimationPlayerToolbarFragment()
        }
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment, and every posted runnable runs there.
     */
    private val handler = Handler()

    private lateinit var animPlayPauseButton: ImageButton

    private lateinit var animationToolbar: ViewGroup

    private lateinit var toolbar: ViewGroup

    private lateinit var speedSeekBar: SeekBar

    private lateinit var speedTextView: TextView

    private lateinit var animNextFrameButton: ImageButton

    private lateinit var animPrevFrameButton: ImageButton

    private lateinit var moveToFirstContainer: ViewGroup

    private lateinit var moveToLastContainer: ViewGroup

    private lateinit var animCurrFrameNumTextView: TextView

    private lateinit var titleView: TextView

    private var playbackSpeed = 1.0f

    private lateinit var listener: Listener

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_animation_player_toolbar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The toolbar starts hidden; keepToolbarVisible or showToolbar reveal it.
        toolbarGroup = view.findViewById<ViewGroup>(R.id.toolbar_group).apply {
            visibility = View.GONE
        }

        toolbar = view.findViewById(R.id.toolbar)
        titleView = view.findViewById(R.id.title)

        view.findViewById<ImageButton>(R.id.save).apply {
            // Each control gets touchListener, so pressing it pauses auto-hide and releasing it
            // restarts the 4-second timer.
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifySave()
            }
        }

        view.findViewById<ImageButton>(R.id.rotate).apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifyRotate()
            }
        }

        view.findViewById<ImageButton>(R.id.share).apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                showShareMenu()
            }
        }

        animationToolbar = view.findViewById(R.id.animation_toolbar)
        applyToolbarOrientation(resources.configuration.orientation)

        animPlayPauseButton = view.findViewById(R.id.play_pause)
        animPlayPauseButton.apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifyPlayPauseClicked()
            }
        }

        animNextFrameButton = view.findViewById(R.id.next_frame)
        animNextFrameButton.apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifyNextFrame()
            }
        }

        animPrevFrameButton = view.findViewById(R.id.prev_frame)
        animPrevFrameButton.apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifyPrevFrame()
            }
        }

        speedTextView = view.findViewById(R.id.delay_text)
        speedTextView.apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                // Tapping the label resets the bar to progress 9, which progressToSpeed maps to
                // 0.1 * 10 = 1.0x; the seek bar listener then updates the label and notifies the
                // listener.
                speedSeekBar.progress = 9
            }
        }

        speedSeekBar = view.findViewById(R.id.delay)
        speedSeekBar.apply {
            // Progress 0..39 gives speeds 0.1x..4.0x in steps of 0.1.
            max = 39
            setOnTouchListener(touchListener)

            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(
                    seekBar: SeekBar?, progress: Int, fromUser: Boolean
                ) {
                    val newSpeed = progressToSpeed(progress)
                    updateSpeedLabel(newSpeed)
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
            // Set after the change listener is attached so that the label and the listener receive
            // the initial 1.0x, since moving from the starting progress counts as a change. This
            // reaches listener, so it must already be assigned.
            progress = 9
        }

        animCurrFrameNumTextView = view.findViewById(R.id.current_frame_num)

        moveToFirstContainer = view.findViewById(R.id.move_to_first_container)
        moveToFirstContainer.apply {
            // INVISIBLE rather than GONE keeps the container's space, so the layout does not shift
            // when setMoveToFirstVisible or setMoveToLastVisible toggle it.
            visibility = View.INVISIBLE
        }

        moveToLastContainer = view.findViewById(R.id.move_to_last_container)
        moveToLastContainer.apply {
            visibility = View.INVISIBLE
        }

        view.findViewById<ImageButton>(R.id.move_to_first).apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifyMoveToFirst()
            }
        }

        view.findViewById<ImageButton>(R.id.move_to_last).apply {
            setOnTouchListener(touchListener)
            setOnClickListener {
                notifyMoveToLast()
            }
        }

        // The three playback buttons stay disabled until the host enables them through
        // setControlsEnabled or setButtonsEnabledLater.
        setControlsEnabled(false)
    }

    protected override fun onContextReady(context: Context?) {
        super.onContextReady(context)

        // The host context must implement Listener; any other context makes this cast throw
        // ClassCastException.
        listener = context as Listener
    }

    private val touchListener = object : View.OnTouchListener {
        // Always returns false and never consumes the event, so the view's own click handling
        // still runs after this.
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Marks a touch in progress; autoHideRunnable sees a non-positive deadline and
                    // stops rescheduling, so the toolbar cannot hide under the finger.
                    hideDeadline = -1
                    return false
                }

                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {

                    // Only the touch marker -1 is cleared to 0; the share-menu marker -3 is left
                    // alone, so keepToolbarVisible returns early while the popup is open.
                    // Resetting to 0 makes keepToolbarVisible post a fresh runnable, since a chain
                    // that ran during the touch has stopped.
                    if (hideDeadline == -1L) {
                        hideDeadline = 0
                    }
                    keepToolbarVisible()

                    return false
                }
            }

            return false
        }
    }

    private fun isLocalAnimation(): Boolean {
        return listener.isLocalAnimation(this)
    }

    private lateinit var toolbarGroup: ViewGroup

    // -1 while a control is touched, -3 while the share menu is open,
    // 0 when no auto-hide is scheduled, otherwise the uptime at which to hide.
    var hideDeadline : Long = 0

    private val autoHideRunnable = object : Runnable {
        override fun run() {
            // A negative marker (touch or open popup) or 0 (nothing scheduled) ends this chain;
            // keepToolbarVisible starts a new one once the deadline is back at 0.
            if (hideDeadline <= 0) {
                return
            }

            // Example: at uptime 10000 the deadline becomes 14000, and at 12000 it is moved to
            // 16000. The run at 14000 finds 14000 < 16000 and reposts itself for 2000 ms, so
            // extending the deadline never needs a second runnable.
            if (SystemClock.uptimeMillis() >= hideDeadline) {
                hideDeadline = 0
                handler.post(hideToolbarRunnable)
            } else {
                handler.postDelayed(this, hideDeadline - SystemClock.uptimeMillis())
            }
        }
    }

    /**
     * A deadline of 1 is already past for any real uptime, so run() clears it and posts
     * hideToolbarRunnable. This also overwrites a touch or popup marker.
     */
    fun autoHideNow() {
        hideDeadline = 1
        autoHideRunnable.run()
    }

    /**
     * Shows the toolbar at once, without animation or listener callbacks, and moves the hide time
     * to now + 4000 ms.
     */
    fun keepToolbarVisible() {
        // Does nothing during a touch or while the share popup is open, so those pauses are not
        // cut short.
        if (hideDeadline < 0) {
            return
        }

        toolbarGroup.visibility = View.VISIBLE

        // Posts only when no chain is active; with a positive deadline the pending runnable reads
        // the new deadline and reschedules itself.
        if (hideDeadline == 0L) {
            handler.postDelayed(autoHideRunnable, 4000)
        }

        hideDeadline = SystemClock.uptimeMillis() + 4000
    }

    private val hideToolbarRunnable = object : Runnable {
        override fun run() {
            hideToolbar()
        }
    }

    private val showPlayIconRunnable = object : Runnable {
        override fun run() {
            animPlayPauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
    }

    private val showPauseIconRunnable = object : Runnable {
        override fun run() {
            // Showing the pause icon hides the frame counter, and the next setFrameNumberText call
            // brings it back.
            animPlayPauseButton.setImageResource(R.drawable.ic_pause_white_24dp)
            animCurrFrameNumTextView.visibility = View.GONE
        }
    }

    fun hideToolbar() {
        // Guarded so that repeated calls do not replay the exit animation, but onToolbarHidden is
        // still sent on every call.
        if (toolbarGroup.visibility == View.VISIBLE) {
            toolbarGroup.visibility = View.GONE

            val animation =
                AnimationUtils.loadAnimation(appContext, R.anim.player_toolbar_out)
            toolbarGroup.animation = animation
        }
        // The listener gets its own freshly loaded Animation instead of the one attached to
        // toolbarGroup. It is only told when isAdVisible returns true.
        if (listener.isAdVisible(this)) {
            val animation: Animation =
                AnimationUtils.loadAnimation(appContext, R.anim.player_toolbar_out)
            notifyToolbarVisibilityChanged(View.GONE, animation)
        }
        notifyToolbarHidden()
    }

    fun showToolbar() {
        if (toolbarGroup.visibility != View.VISIBLE) {
            val animation =
                AnimationUtils.loadAnimation(appContext, R.anim.player_toolbar_in)
            toolbarGroup.animation = animation

            toolbarGroup.visibility = View.VISIBLE
        }
        if (listener.isAdVisible(this)) {
            val animation: Animation =
                AnimationUtils.loadAnimation(appContext, R.anim.player_toolbar_in)
            notifyToolbarVisibilityChanged(View.VISIBLE, animation)
        }
        notifyToolbarShown()
    }

    fun getPlaybackSpeed(): Float {
        // Derived from the seek bar position each time rather than read from a stored field.
        return progressToSpeed(speedSeekBar.progress)
    }

    private fun progressToSpeed(progress: Int): Float {
        return 0.1f * (progress + 1)
    }

    private fun updateSpeedLabel(newSpeed: Float) {
        // Two decimals in the default locale, e.g. 1.5 shows as 1.50x, or 1,50x in locales that
        // use a decimal comma. Every progress change, whether made by the user or by code, reaches
        // onSpeedChanged.
        speedTextView.text = String.format(Locale.getDefault(), "%.2fx", newSpeed)
        listener.onSpeedChanged(this, newSpeed)
    }

    fun setFrameNumberText(frame: Int) {
        // Posted, so the text changes on the handler's looper after messages already queued there.
        handler.post(object : Runnable {
            override fun run() {
                // The caller passes a 0-based frame and the counter shows it 1-based: frame 0
                // shows as 1.
                animCurrFrameNumTextView.text = "${frame + 1}"
                if (animCurrFrameNumTextView.visibility != View.VISIBLE) {
                    animCurrFrameNumTextView.visibility = View.VISIBLE
                }
            }
        })
    }

    fun showPlayIcon() {
        handler.post(showPlayIconRunnable)
    }

    fun showPauseIcon() {
        handler.post(showPauseIconRunnable)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    private fun notifyMoveToFirst() {
        listener.onMoveToFirst(this)
    }

    private fun notifyMoveToLast() {
        listener.onMoveToLast(this)
    }

    private fun notifyToolbarVisibilityChanged(visibility: Int, animation: Animation) {
        listener.onToolbarVisibilityChanged(this, visibility, animation)
    }

    private fun notifyToolbarHidden() {
        listener.onToolbarHidden(this)
    }

    private fun notifyToolbarShown() {
        listener.onToolbarShown(this)
    }

    private fun notifyPlayPauseClicked() {
        listener.onPlayPause(this)
    }

    private fun notifyNextFrame() {
        listener.onNextFrame(this)
    }

    private fun notifyPrevFrame() {
        listener.onPrevFrame(this)
    }

    private fun notifyRotate() {
        listener.onRotate(this)
    }

    /**
     * Only VISIBLE and INVISIBLE are set. A container in GONE counts as not visible, so a request
     * to hide leaves it GONE.
     */
    fun setMoveToFirstVisible(visible: Boolean) {
        if (visible) {
            if (moveToFirstContainer.visibility == View.VISIBLE) {
                return
            }

            moveToFirstContainer.visibility = View.VISIBLE
        } else {
            if (moveToFirstContainer.visibility != View.VISIBLE) {
                return
            }

            moveToFirstContainer.visibility = View.INVISIBLE
        }
    }

    fun setMoveToLastVisible(visible: Boolean) {
        if (visible) {
            if (moveToLastContainer.visibility == View.VISIBLE) {
                return
            }

            moveToLastContainer.visibility = View.VISIBLE
        } else {
            if (moveToLastContainer.visibility != View.VISIBLE) {
                return
            }

            moveToLastContainer.visibility = View.INVISIBLE
        }
    }

    private fun setButtonEnabled(button: View, enabled: Boolean) {
        button.isEnabled = enabled

        // Disabled buttons are drawn with alpha 63 of 255, since 255 * 0.25 = 63.75 is truncated.
        val alpha = if (enabled) {
            255
        } else {
            (255 * 0.25f).toInt()
        }

        // Only ImageViews get the alpha; other views are just disabled.
        if (button is ImageView) {
            // Below API 16 the int setAlpha sets the image alpha; from JELLY_BEAN onward
            // imageAlpha does.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                button.setAlpha(alpha)
            } else {
                button.imageAlpha = alpha
            }
        }
    }

    public override fun onDestroyView() {
        // Dismissed here so the popup does not stay attached after the view is gone.
        shareMenuPopup?.apply {
            if (isShowing) {
                dismiss()
            }
        }
        // Pending hides and button updates would reach the destroyed views.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    fun setButtonsEnabledLater(enabled: Boolean) {
        // Posted, so the change applies on the handler's looper after icon and frame updates that
        // were queued earlier.
        handler.post(object : Runnable {
            override fun run() {
                setControlsEnabled(enabled)
            }
        })
    }

    fun setControlsEnabled(enabled: Boolean) {
        // Only the three playback buttons are affected; move-to-first/last, share, save and rotate
        // keep their state.
        setButtonEnabled(animPlayPauseButton, enabled)
        setButtonEnabled(animNextFrameButton, enabled)
        setButtonEnabled(animPrevFrameButton, enabled)
    }

    public override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        newConfig?.apply {
            applyToolbarOrientation(orientation)
        }
    }

    /**
     * Does nothing without an App instance, or when app.positionChecker.isEnabled(1) is false.
     * Margins are only changed below API 16, and only for margin layout params: a bottom margin
     * in portrait and none otherwise.
     */
    private fun applyToolbarOrientation(orientation: Int) {
        val app = activity?.application as App?

        if (app == null || !app.positionChecker.isEnabled(1)) {
            return
        }

        val lp = animationToolbar.layoutParams

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && lp is ViewGroup.MarginLayoutParams) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp.setMargins(
                    0,
                    0,
                    0,
                    app.resources.getDimensionPixelSize(R.dimen.player_toolbar_margin_bottom)
                )
            } else {
                lp.setMargins(0, 0, 0, 0)
            }
            // Reassigning the params makes the view apply the new margins.
            animationToolbar.layoutParams = lp
        }
    }

    private var shareMenuPopup: PopupWindow? = null

    private fun showShareMenu() {
        if (shareMenuPopup == null) {
            createShareMenu()
        }

        shareMenuPopup?.apply {
            // The popup covers the right half of the toolbar: with a 1080 px toolbar it is 540 px
            // wide and offset 540 px from the toolbar's left edge.
            val itemWidth = toolbar.width / 2

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 the window layout mode is set in addition to width and height.
                setWindowLayoutMode(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            width = itemWidth
            height = ViewGroup.LayoutParams.WRAP_CONTENT

            // update() applies the new size to a popup that already exists.
            update()

            showAsDropDown(toolbar, itemWidth, 0)
        }

        // Set after showing the popup. Any pending auto-hide runnable finds -3 and stops, and
        // touchListener leaves -3 alone, so the toolbar stays up until onDismiss resets the value.
        hideDeadline = -3
    }

    private fun notifyShareImage() {
        listener.onShareImage(this)
    }

    private fun notifyShareFrames() {
        listener.onShareFrames(this)
    }

    private fun notifySave() {
        listener.onSave(this)
    }

    private fun createShareMenu() {
        // Chosen only when the popup is first built; later calls reuse shareMenuPopup, so the
        // items do not follow later changes in isLocalAnimation.
        val items = if (isLocalAnimation()) {
            resources.getStringArray(R.array.share_local_image_menu_items)
        } else {
            resources.getStringArray(R.array.share_image_menu_items)
        }

        val listView = ListView(context).apply {
            layoutParams =
                    WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
            adapter = ArrayAdapter(
                context, R.layout.dropdown_list_item, items
            )

            setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    // Dismissing first runs onDismiss and restarts auto-hide before the choice is
                    // forwarded; positions past 1 only close the menu.
                    shareMenuPopup?.dismiss()
                    when (position) {
                        0 -> {
                            notifyShareImage()
                        }
                        1 -> {
                            notifyShareFrames()
                        }
                    }
                }
            })
        }

        shareMenuPopup = PopupWindow(context).apply {
            contentView = listView
            // Focusable and outside-touchable, so a tap outside the popup or the back key closes
            // it, which reaches onDismiss.
            isOutsideTouchable = true
            isFocusable = true

            setBackgroundDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.share_popupmenu_background,
                    context?.theme
                )
            )
            setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    // Clearing -3 to 0 lets keepToolbarVisible pass its guard and start a new
                    // 4-second chain.
                    hideDeadline = 0
                    keepToolbarVisible()
                }
            })
        }
    }
}
