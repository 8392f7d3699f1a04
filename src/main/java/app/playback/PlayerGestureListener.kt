/*
 * Turns vertical swipes over the player into brightness or volume changes, and turns taps into
 * showing or hiding the controller. A touch-down in the left or right band, outside the listed
 * controls, stores the start Y, the starting volume and the current brightness in activity fields.
 * Move events then derive new values from the total distance since that start, and up or cancel
 * clears the flags. A move therefore relies on a prior down having set those fields.
 */
package app.playback

import android.graphics.Rect
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * touchSlop is the vertical distance in pixels a finger must travel before a press counts as a
 * swipe rather than a tap.
 */
class PlayerGestureListener(private val activity: PlayerActivity, private val touchSlop: Int) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val actionX = event.x
                val width = view.width
                // Only the outer 40% bands count: with width 1000, x 650 is the right band and x
                // 300 the left, while x 500 falls through to the final return false.
                val isRightSide = actionX >= width * 0.60f
                val isLeftSide = actionX <= width * 0.40f
                if (isRightSide || isLeftSide) {
                    // Ignore touches that start on one of the on-screen controls
                    val controlIds = listOf("lock", "rewind", "exo_play_pause", "forward")
                    // The hit test uses raw screen coordinates because control bounds come from
                    // getLocationOnScreen, while event.x is relative to this view; hidden or
                    // zero-sized controls never match.
                    val insideAnyControl = controlIds.any { name ->
                        val v = activity.findViewByName(name)
                        return@any if (v != null && v.isShown && v.width != 0 && v.height != 0) {
                            val loc = IntArray(2)
                            v.getLocationOnScreen(loc)
                            val rect = Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
                            rect.contains(event.rawX.toInt(), event.rawY.toInt())
                        } else false
                    }
                    if (insideAnyControl) return false
                    activity.touchStartY = event.y
                    activity.startVolume = activity.volume.volumeLevel
                    val lp = activity.window.attributes
                    val b = lp.screenBrightness
                    // A negative window brightness means no override is set, so the system value
                    // (0 to 255, or 128 if unreadable) is used instead; 128 gives about 0.50, and
                    // both paths keep at least 0.01.
                    activity.dimLevel = if (b >= 0f) {
                        b.coerceIn(0.01f, 1f)
                    } else {
                        val sys = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
                        (sys / 255f).coerceIn(0.01f, 1f)
                    }
                    // Left side adjusts brightness, right side adjusts volume
                    activity.isBrightnessGesture = isLeftSide
                    activity.isSwiping = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!activity.isSwiping) {
                    val moved = abs(activity.touchStartY - event.y)
                    // Once this is true, it stays true for the rest of the gesture, even if the
                    // finger moves back toward its start.
                    activity.isSwiping = moved > touchSlop
                }
                if (activity.isSwiping) {
                    val h = view.height
                    if (h > 0) {
                        // This is positive when the finger moves up, and it is measured from the
                        // down-time baselines. With height 2000 and a 500 px upward swipe,
                        // deltaNorm is 0.25, so brightness goes from 0.50 to 0.75, or volume from
                        // 80 to 105.
                        val deltaY = activity.touchStartY - event.y
                        val deltaNorm = deltaY / h
                        if (activity.isBrightnessGesture) {
                            val base = activity.dimLevel
                            val newB = (base + deltaNorm).coerceIn(0.01f, 1f)
                            val lp = activity.window.attributes
                            lp.screenBrightness = newB.coerceIn(0.01f, 1f)
                            activity.window.attributes = lp
                            val percent = (newB * 100).roundToInt()
                            val c = ContextCompat.getColor(activity, android.R.color.white)
                            // The volume HUD views are reused to show brightness as a white
                            // percentage.
                            activity.binding.volumeIcon.setImageResource(R.drawable.ic_player_brightness)
                            activity.binding.volumeIcon.setColorFilter(c)
                            activity.binding.volumeProgress.max = 100
                            activity.binding.volumeProgress.progress = percent.coerceIn(0, 100)
                            activity.binding.volumeProgress.secondaryProgress = percent.coerceIn(0, 100)
                            activity.binding.volumeText.text = activity.getString(R.string.player_volume_value, percent)
                            activity.binding.volumeText.setTextColor(c)
                            activity.showVolumeHud()
                            return true
                        } else {
                            // A full-height swipe changes volume by 100 points, and the result
                            // stays within 0 to 200.
                            val newPercent = (deltaNorm * 100f + activity.startVolume).roundToInt().coerceIn(0, 200)
                            val currentPercent = activity.volume.volumeLevel
                            // setVolume runs only when the rounded percent changes, so small moves
                            // trigger no repeated updates.
                            if (newPercent != currentPercent) {
                                activity.volume.setVolume(newPercent)
                                activity.showVolumeHud()
                                return true
                            }
                            return true
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (activity.isSwiping) {
                    activity.showVolumeHud()
                } else {
                    // A release without a swipe is a tap, which toggles the controller.
                    if (activity.binding.playerView.isControllerFullyVisible) {
                        activity.binding.playerView.hideController()
                    } else {
                        activity.binding.playerView.showController()
                    }
                }
                activity.isSwiping = false
                activity.isBrightnessGesture = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                activity.isSwiping = false
                activity.isBrightnessGesture = false
                return true
            }
        }
        return false
    }
}
