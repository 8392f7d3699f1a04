package f0

import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import kotlin.jvm.internal.Ref

/** Up-next countdown on the player (kind 15): ticks each second, then plays the pending episode. */
class DelayedTask(val kind: Int, val secondsLeft: Ref.IntRef, val activity: PlayerActivity) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.hideOverlayTask !== this) return
        secondsLeft.element--
        if (secondsLeft.element <= 0) {
            activity.applyPendingEpisode()
            return
        }
        activity.binding.nextEpisodeCountdown.text = activity.getString(R.string.player_playing_next, secondsLeft.element)
        activity.mainHandler.postDelayed(this, 1000L)
    }
}
