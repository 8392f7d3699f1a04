package tasks

import com.nortano.app.ui.detail.DetailFragment

/**
 * Inline progress ticker of the detail player (kind 17): moves the seek bar (0..1000) and the time
 * text every 500 ms while the user is not dragging, until the view's handler callbacks are cleared.
 */
class PendingTask(val fragment: DetailFragment, val kind: Int) : Runnable {
    override fun run() {
        val binding = fragment.binding ?: return
        val player = fragment.mediaPlayer
        if (player != null && !fragment.autoplayPending) {
            val duration = player.duration.coerceAtLeast(0L)
            val position = player.currentPosition
            binding.inlineSeek.progress = if (duration > 0) (position * 1000 / duration).toInt() else 0
            binding.inlineTime.text = fragment.formatTime(position) + "/" + fragment.formatTime(duration)
        }
        fragment.mainHandler.removeCallbacks(this)
        fragment.mainHandler.postDelayed(this, 500L)
    }
}
