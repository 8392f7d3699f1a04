/*
 * Runs suspending home-screen work chosen by mode. Mode 0 runs a LiveScoresPoller block, mode 1
 * feeds every CoinRewards state to an UpdateCollector, and mode 2 wraps mode 1 in a lifecycle
 * loop.
 */
package app.home

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.feed.LiveScoresPoller
import app.ui.updates.UpdateCollector
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.ui.home.HomeFragment

// Coroutine bodies of the home screen; modes 0 and 2 run while the view is STARTED, mode 1 collects the shared flow.
class HomeFragmentCollector(val fragment: HomeFragment, val mode: Int) {
    suspend fun collect() {
        when (mode) {
            0 -> {
                val c = fragment
                c.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { LiveScoresPoller.animateTitles(c) }
            }
            1 -> CoinRewards.stateFlow.collect(UpdateCollector(fragment, 6))
            else -> {
                val c = fragment
                // repeatOnLifecycle cancels the inner collection when the view drops below STARTED
                // and restarts it when the view returns.
                c.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { HomeFragmentCollector(c, 1).collect() }
            }
        }
    }
}
