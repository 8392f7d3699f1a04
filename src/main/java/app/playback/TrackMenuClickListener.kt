/*
 * Applies the audio track picked from a popup menu. It saves currentPosition and wasPlaying before
 * new parameters are set, then passes them to an Episode runnable posted 1200 ms later.
 */
package app.playback

import android.view.MenuItem
import android.widget.PopupMenu
import com.nortano.app.ui.player.PlayerActivity
import f3.e0_2
import s3.h_2
import s3.i
import y2.s0_2

class TrackMenuClickListener(
    private val tracks: List<AudioTrackOption>,
    private val player: e0_2,
    private val activity: PlayerActivity,
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The menu item id indexes tracks; an unknown id consumes the click and changes nothing.
        val selected = tracks.getOrNull(item.itemId) ?: return true
        val currentPosition = player.E()
        val wasPlaying = player.j()
        // Track type 1 is audio: enable it and replace its override with the chosen track
        val params = h_2(player.N())
        params.h(1, false)
        params.a(1)
        params.f(s0_2(selected.group.b, selected.index))
        player.b0(i(params))
        activity.binding.playerContainer.postDelayed(Episode(activity, player, currentPosition, wasPlaying), 1200L)
        return true
    }
}
