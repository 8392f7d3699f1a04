/*
 * Shows a volume dialog whose seek bar starts at the controller's current level. Each user drag
 * goes straight to setVolume, and the dialog title is rewritten with the new value. The dialog is
 * built before the listener is attached because the listener retitles that same dialog. Nothing is
 * kept after the dialog closes.
 */
package app.util

import android.content.Context
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import app.playback.VolumeController
import com.sellania.movies.tv.R

object VolumeUtils {
    /** A dialog with a 0–200 slider bound to the controller's level (above 100 boosts the gain). */
    @JvmStatic
    fun showVolumeControl(context: Context, controller: VolumeController) {
        val bar = SeekBar(context).apply {
            max = 200
            progress = controller.volumeLevel
            setPadding(48, 32, 48, 32)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.player_volume) + " · " + context.getString(R.string.player_volume_value, controller.volumeLevel))
            .setView(bar)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, value: Int, fromUser: Boolean) {
                // Only user drags reach the controller; progress changes made in code are ignored.
                if (!fromUser) return
                controller.setVolume(value)
                dialog.setTitle(context.getString(R.string.player_volume) + " · " + context.getString(R.string.player_volume_value, value))
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        dialog.show()
    }
}
