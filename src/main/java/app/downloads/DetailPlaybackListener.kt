/*
 * Handles player callbacks for the detail fragment: G refreshes the playback controls, and i acts
 * only on state 4.
 */
package app.downloads

import android.view.View
import com.nortano.app.ui.detail.DetailFragment
import androidx.media3.common.Player

class DetailPlaybackListener(private val fragment: DetailFragment) : Player.Listener {
    override fun onIsPlayingChanged(value: Boolean) {
        val pattern = DetailFragment.EPISODE_PATTERN
        fragment.updatePlaybackControls()
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state != 4) {
            return
        }
        // A positive episode number shows up-next instead of the inline replay view.
        if (fragment.episodeNumber > 0) {
            fragment.showUpNext(true)
            return
        }
        fragment.binding!!.inlineReplay.visibility = View.VISIBLE
    }
}
