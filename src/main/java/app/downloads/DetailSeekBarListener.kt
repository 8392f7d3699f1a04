/*
 * Links a seek bar scaled 0 to 1000 to the fragment's player. Dragging updates the time label
 * live, and the seek happens only on release.
 */
package app.downloads

import android.widget.SeekBar
import com.nortano.app.ui.detail.DetailFragment

class DetailSeekBarListener(val fragment: DetailFragment) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val duration = fragment.mediaPlayer?.duration ?: 0L
            // Nothing happens while the duration is 0. Multiplying before dividing keeps Long
            // precision: progress 250 of 5400000 ms shows 1350000 ms.
            if (duration > 0L) {
                // Progress runs from 0 to 1000 over the whole duration
                fragment.binding!!.inlineTime.text =
                    fragment.formatTime(progress * duration / 1000) + "/" + fragment.formatTime(duration)
            }
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
        // autoplayPending stays true for the whole touch and is cleared on release.
        fragment.autoplayPending = true
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
        fragment.autoplayPending = false
        val duration = fragment.mediaPlayer?.duration ?: 0L
        if (duration > 0L) {
            // Uses the same scaling as the label, so progress 500 of 120000 ms seeks to 60000 ms.
            fragment.mediaPlayer?.seekTo(duration * bar.progress / 1000)
        }
    }
}
