/*
 * Runs one short action chosen by an integer kind on a single target object. run() casts target to
 * the type that kind expects and then acts on it: kind 11 hides the player's volume HUD, kind 12
 * stores a changed system volume as the volume level; kind 16 closes a camera device and kind 24
 * shows the soft keyboard for a view. A target of the wrong type fails with
 * ClassCastException at the cast. (The other kinds of the first dump were library internals of
 * camera, emoji, codec and crash-report code, which the libraries themselves run.)
 */
package app.runnables

import android.hardware.camera2.CameraDevice
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.nortano.app.ui.player.PlayerActivity
import kotlin.math.roundToInt
import app.playback.VolumeController

/**
 * Runs one of several small tasks on [target], selected by [kind].
 */
class CaseRunnable(val target: Any, val kind: Int) : Runnable {

    /**
     * Every branch casts target first, so the value of kind fixes which type target must have.
     */
    override fun run() {
        when (kind) {
            11 -> {
                val binding = (target as PlayerActivity).binding
                binding.volumeHud.visibility = View.GONE
            }
            12 -> {
                // Works only while observing and only when the volume has changed. The percent is
                // rounded and clamped, for example current 7 of max 15 gives 7*100/15 = 46.67,
                // rounded to 47. It is stored with apply before applyVolumeGain and the optional listener
                // receive it.
                val controller = target as VolumeController
                if (controller.observing) {
                    val volume = controller.streamVolume
                    if (volume != controller.lastStreamVolume) {
                        controller.lastStreamVolume = volume
                        val maxVolume = controller.maxStreamVolume
                        controller.volumeLevel = (controller.streamVolume * 100.0f / maxVolume).roundToInt().coerceIn(0, 100)
                        val percent = controller.volumeLevel
                        val prefs = controller.prefs.prefs
                        val editor = prefs.edit()
                        editor.putInt("volume_level", percent.coerceIn(0, 200))
                        editor.apply()
                        controller.applyVolumeGain()
                        controller.onVolumeChanged?.invoke(controller.volumeLevel)
                    }
                }
            }
            16 -> (target as CameraDevice).close()
            24 -> {
                // Asks the input method manager to show the soft keyboard for this view, using the
                // implicit flag.
                val view = target as View
                ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
