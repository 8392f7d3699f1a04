/*
 * Tracks which of five visibility states the player controls are in and moves between full,
 * minimal and hidden layouts with prebuilt animator sets. The constructor looks the controls up
 * once and pairs shared fade animators with vertical slides of the progress view and bottom bar;
 * listener objects keyed by kind receive the animation callbacks. toggleVisibility starts the
 * matching show animation, then scheduleAutoHide clears pending hide runnables and posts one on
 * the host. setControllerState switches the host between GONE and VISIBLE and notifies player-view
 * listeners whenever the state changes.
 */
package player.controls

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.media3.ui.PlayerView
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import playback.PlayerActivityControllerListener

/**
 * Controls the visibility and the show/hide animations of the controls hosted by [host].
 */
class ControlsVisibilityController(val host: ControlsHost) {

    /**
     * All five sets reuse the two fade animators built in init: minimize and hide share the
     * fade-out, both show sets share the fade-in.
     */
    val minimizeAnimator: AnimatorSet
    val hideMinimalAnimator: AnimatorSet
    val hideAnimator: AnimatorSet
    val showMinimalAnimator: AnimatorSet
    val showAnimator: AnimatorSet
    val overflowShowAnimator: ValueAnimator
    val overflowHideAnimator: ValueAnimator

    /**
     * When true, setControlVisible leaves hideable controls INVISIBLE instead of VISIBLE, so they
     * keep their layout space.
     */
    var hideWhenSlid: Boolean = false

    /**
     * Each lookup is null when the host layout lacks that id.
     */
    val controlsBackground: View? = host.findViewById(R.id.exo_controls_background)

    /**
     * Views made visible through setControlVisible; hiding one removes it, and isVisibleControl
     * checks membership here.
     */
    val visibleViews: MutableList<View> = ArrayList()

    val centerControls: ViewGroup? = host.findViewById(R.id.exo_center_controls)
    val minimalControls: ViewGroup? = host.findViewById(R.id.exo_minimal_controls)
    val bottomBar: ViewGroup? = host.findViewById(R.id.exo_bottom_bar)
    val timeBar: ViewGroup? = host.findViewById(R.id.exo_time)
    val progressView: View? = host.findViewById(R.id.exo_progress)
    val basicControls: ViewGroup? = host.findViewById(R.id.exo_basic_controls)
    val extraControls: ViewGroup? = host.findViewById(R.id.exo_extra_controls)
    val extraControlsScrollView: ViewGroup? =
        host.findViewById(R.id.exo_extra_controls_scroll_view)

    val overflowShow: View? = host.findViewById(R.id.exo_overflow_show)

    /** When false, showing switches the state directly instead of animating. */
    var controlsEnabled: Boolean = true

    /** Set when a show is requested while the hide animation is running. */
    var progressVisible = false

    /**
     * Each runnable's action is chosen by its kind; cancelPendingHides removes all of them except
     * showRunnable, so a pending show survives rescheduling.
     */
    val showRunnable = ControlsRunnable(this, 0)
    val hideRunnable = ControlsRunnable(this, 3)
    val autoHideRunnable = ControlsRunnable(this, 4)
    val timeoutRunnable = ControlsRunnable(this, 5)
    val cancelRunnable = ControlsRunnable(this, 6)
    val fadeListener = FadeAnimationListener(this, 1)

    /**
     * Starts at STATE_VISIBLE; setControllerState updates it and reacts to the change.
     */
    var visibilityState = STATE_VISIBLE

    init {
        val overflowHide: View? = host.findViewById(R.id.exo_overflow_hide)
        // Both overflow buttons get a click listener only when both exist, each a separate kind-5
        // instance.
        overflowShow?.let { show ->
            overflowHide?.let { hide ->
                show.setOnClickListener(com.google.android.material.datepicker.m_2(this, 5))
                hide.setOnClickListener(com.google.android.material.datepicker.m_2(this, 5))
            }
        }

        val halfAnimLengthMs = 250

        // Linear interpolation keeps the animated fraction proportional to elapsed time.
        val fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            interpolator = LinearInterpolator()
            addUpdateListener(ControlsUpdateListener(this@ControlsVisibilityController, 3))
            addListener(ControlsAnimatorListener(this@ControlsVisibilityController, 0))
        }

        val fadeInAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            addUpdateListener(ControlsUpdateListener(this@ControlsVisibilityController, 0))
            addListener(ControlsAnimatorListener(this@ControlsVisibilityController, 1))
        }

        val resources = host.getResources()
        // Translating down by bar height minus progress height keeps a progress-height strip
        // inside the bar's original area; bar 60 and progress 12 give an offset of 48.
        val barOffsetY = (resources.getDimension(R.dimen.exo_styled_bottom_bar_height) -
                resources.getDimension(R.dimen.exo_styled_progress_bar_height))
        val barHeightY = resources.getDimension(R.dimen.exo_styled_bottom_bar_height)

        minimizeAnimator = AnimatorSet().apply {
            duration = halfAnimLengthMs.toLong()
            addListener(HostAnimatorListener(this@ControlsVisibilityController, host, 0))
            play(fadeOutAnimator)
                .with(createTranslationAnimator(progressView, 0f, barOffsetY))
                .with(createTranslationAnimator(bottomBar, 0f, barOffsetY))
        }

        // Starts from the minimal offset and finishes the slide to full bar height without a fade.
        hideMinimalAnimator = AnimatorSet().apply {
            duration = halfAnimLengthMs.toLong()
            addListener(HostAnimatorListener(this@ControlsVisibilityController, host, 1))
            play(createTranslationAnimator(progressView, barOffsetY, barHeightY))
                .with(createTranslationAnimator(bottomBar, barOffsetY, barHeightY))
        }

        // Fades out while sliding both views the full bar height in one step.
        hideAnimator = AnimatorSet().apply {
            duration = halfAnimLengthMs.toLong()
            addListener(HostAnimatorListener(this@ControlsVisibilityController, host, 2))
            play(fadeOutAnimator)
                .with(createTranslationAnimator(progressView, 0f, barHeightY))
                .with(createTranslationAnimator(bottomBar, 0f, barHeightY))
        }

        showMinimalAnimator = AnimatorSet().apply {
            duration = halfAnimLengthMs.toLong()
            addListener(ControlsAnimatorListener(this@ControlsVisibilityController, 2))
            play(fadeInAnimator)
                .with(createTranslationAnimator(progressView, barOffsetY, 0f))
                .with(createTranslationAnimator(bottomBar, barOffsetY, 0f))
        }

        // Reverse of hide: starts a full bar height down and returns to zero while fading in.
        showAnimator = AnimatorSet().apply {
            duration = halfAnimLengthMs.toLong()
            addListener(ControlsAnimatorListener(this@ControlsVisibilityController, 3))
            play(fadeInAnimator)
                .with(createTranslationAnimator(progressView, barHeightY, 0f))
                .with(createTranslationAnimator(bottomBar, barHeightY, 0f))
        }

        overflowShowAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(halfAnimLengthMs.toLong()).apply {
            addUpdateListener(ControlsUpdateListener(this@ControlsVisibilityController, 1))
            addListener(ControlsAnimatorListener(this@ControlsVisibilityController, 4))
        }

        overflowHideAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(halfAnimLengthMs.toLong()).apply {
            addUpdateListener(ControlsUpdateListener(this@ControlsVisibilityController, 2))
            addListener(ControlsAnimatorListener(this@ControlsVisibilityController, 5))
        }
    }

    /**
     * Fraction 1 shows the extra controls at translationX 0 and fades the time bar and basic
     * controls out; 0 pushes them a full width right at alpha 1. Width 400 at 0.25 gives
     * translationX 300 and alpha 0.75.
     */
    fun applyHideFraction(hideFraction: Float) {
        extraControlsScrollView?.setTranslationX(((1 - hideFraction) * extraControlsScrollView.width).toInt().toFloat())
        timeBar?.alpha = 1 - hideFraction
        basicControls?.alpha = 1 - hideFraction
    }

    // Visibility

    fun isVisibleControl(view: View?): Boolean {
        return view != null && visibleViews.contains(view)
    }

    fun postDelayedIfValid(runnable: Runnable, delayMs: Long) {
        // Negative delays post nothing; zero posts without delay.
        if (delayMs >= 0) {
            host.postDelayed(runnable, delayMs)
        }
    }

    fun cancelPendingHides() {
        host.removeCallbacks(cancelRunnable)
        host.removeCallbacks(hideRunnable)
        host.removeCallbacks(timeoutRunnable)
        host.removeCallbacks(autoHideRunnable)
    }

    fun scheduleAutoHide() {
        // Pending timers are left untouched while the hide animation runs.
        if (visibilityState == STATE_ANIMATING_HIDE) {
            return
        }
        // Clearing first means a timeout of zero or less ends with no hide pending.
        cancelPendingHides()

        val showTimeoutMs: Int = host.showTimeoutMs

        if (showTimeoutMs <= 0) {
            return
        }

        // With controls disabled, only cancelRunnable is queued, after the full timeout.
        if (!controlsEnabled) {
            postDelayedIfValid(cancelRunnable, showTimeoutMs.toLong())
            return
        }

        // Minimal state uses a fixed 2000 ms regardless of showTimeoutMs, though a non-positive
        // timeout still suppresses it.
        if (visibilityState == STATE_MINIMAL) {
            postDelayedIfValid(autoHideRunnable, 2000.toLong())
            return
        }

        postDelayedIfValid(timeoutRunnable, showTimeoutMs.toLong())
    }

    fun setControlVisible(view: View?, targetVisible: Boolean) {
        if (view == null) {
            return
        }

        // Hiding uses GONE, so the view releases its layout space.
        if (!targetVisible) {
            view.visibility = View.GONE
            visibleViews.remove(view)
            return
        }

        // While hideWhenSlid is set, hideable controls stay laid out but invisible.
        if (hideWhenSlid && isHideableControl(view)) {
            view.visibility = View.INVISIBLE
        } else {
            view.visibility = View.VISIBLE
        }

        visibleViews.add(view)
    }

    fun setControllerState(controllerState: Int) {
        val oldState = visibilityState
        visibilityState = controllerState

        // Host visibility changes only when entering or leaving STATE_HIDDEN; moves among the
        // other states leave it as is.
        if (visibilityState == STATE_HIDDEN) {
            host.setVisibility(View.GONE)
        } else if (oldState == STATE_HIDDEN) {
            host.setVisibility(View.VISIBLE)
        }

        // Listeners run only on a real change; each is cast to PlayerViewVisibilityListener, and
        // the activity overlay shows only when the host is VISIBLE and the activity has not hidden
        // it.
        if (oldState != controllerState) {
            for (listener in host.visibilityListeners) {
                val visibility = host.getVisibility()
                val playerView: PlayerView = (listener as PlayerViewVisibilityListener).playerView
                playerView.n()
                val controllerListener = playerView.o0
                if (controllerListener != null) {
                    val activity: PlayerActivity = (controllerListener as PlayerActivityControllerListener).activity
                    activity.binding.overlayView.visibility =
                        if (visibility == View.VISIBLE && !activity.overlayHidden) View.VISIBLE else View.GONE
                }
            }
        }
    }

    fun toggleVisibility() {
        // Disabled controls still get the auto-hide timer, which then queues cancelRunnable.
        if (!controlsEnabled) {
            setControllerState(STATE_VISIBLE)
            scheduleAutoHide()
            return
        }
        // STATE_VISIBLE starts nothing and only restarts the timer; during a show animation the
        // timer is left as is.
        when (visibilityState) {
            STATE_MINIMAL -> {
                showMinimalAnimator.start()
            }
            STATE_HIDDEN -> {
                showAnimator.start()
            }
            STATE_ANIMATING_HIDE -> {
                progressVisible = true
            }
            STATE_ANIMATING_SHOW -> {
                return
            }
        }
        scheduleAutoHide()
    }

    companion object {
        private const val STATE_VISIBLE = 0
        private const val STATE_MINIMAL = 1
        private const val STATE_HIDDEN = 2
        private const val STATE_ANIMATING_HIDE = 3
        private const val STATE_ANIMATING_SHOW = 4

        /**
         * Null gives 0; width 100 with margins 8 and 12 gives 120, and without margin params the
         * width alone.
         */
        @JvmStatic
        fun getWidthWithMargins(view: View?): Int {
            if (view == null) {
                return 0
            }
            val width = view.width
            val params = view.layoutParams
            return if (params is ViewGroup.MarginLayoutParams) {
                width + params.leftMargin + params.rightMargin
            } else {
                width
            }
        }

        /**
         * Animates translationY by property name, so the view's setTranslationY is called on each
         * frame.
         */
        @JvmStatic
        fun createTranslationAnimator(
            view: View?, startY: Float, endY: Float
        ): ObjectAnimator {
            return ObjectAnimator.ofFloat(view, "translationY", startY, endY)
        }

        /**
         * Matches the exo_bottom_bar, exo_prev, exo_next, rew and ffwd ids, the set that
         * hideWhenSlid makes INVISIBLE.
         */
        @JvmStatic
        fun isHideableControl(view: View): Boolean {
            val viewId = view.id
            return (viewId == R.id.exo_bottom_bar) ||
                    (viewId == R.id.exo_prev) ||
                    (viewId == R.id.exo_next) ||
                    (viewId == R.id.exo_rew) ||
                    (viewId == R.id.exo_rew_with_amount) ||
                    (viewId == R.id.exo_ffwd) ||
                    (viewId == R.id.exo_ffwd_with_amount)
        }
    }
}
