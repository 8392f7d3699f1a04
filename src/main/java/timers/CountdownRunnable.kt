/*
 * Up-next countdown that reposts itself each second on the fragment's main handler.
 */
package timers

import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R
import kotlin.jvm.internal.Ref

/** Up-next countdown on the detail player (kind 14): one tick a second, then plays the next episode. */
class CountdownRunnable(val kind: Int, val secondsLeft: Ref.IntRef, val fragment: DetailFragment) : Runnable {
    override fun run() {
        val binding = fragment.binding ?: return
        // Only the ticker stored in upNextTicker runs, so a replaced or cleared countdown stops at
        // its next tick.
        if (fragment.upNextTicker !== this) return
        // Starting from 5, the ticks show 4, 3, 2 and 1, and the fifth tick plays the episode.
        secondsLeft.element--
        if (secondsLeft.element <= 0) {
            fragment.upNextTicker = null
            binding.inlineUpNext.visibility = android.view.View.GONE
            fragment.startPlayback(fragment.seasonNumber, episode = fragment.episodeNumber)
            return
        }
        binding.inlineUpNextLabel.text = fragment.getString(R.string.player_playing_next, secondsLeft.element)
        fragment.mainHandler.postDelayed(this, 1000L)
    }
}
