/*
 * Applies the audio track picked from a popup menu. It saves currentPosition and wasPlaying before
 * new parameters are set, then passes them to an Episode runnable posted 1200 ms later.
 */
package app.playback

import android.view.MenuItem
import android.widget.PopupMenu
import com.nortano.app.ui.player.PlayerActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

class TrackMenuClickListener(
    private val tracks: List<AudioTrackOption>,
    private val player: ExoPlayer,
    private val activity: PlayerActivity,
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The menu item id indexes tracks; an unknown id consumes the click and changes nothing.
        val selected = tracks.getOrNull(item.itemId) ?: return true
        val currentPosition = player.currentPosition
        val wasPlaying = player.isPlaying
        // Track type 1 is audio: enable it and replace its override with the chosen track
        val params = player.trackSelectionParameters.buildUpon()
        params.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
        params.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        params.addOverride(TrackSelectionOverride(selected.group.mediaTrackGroup, selected.index))
        player.trackSelectionParameters = params.build()
        activity.binding.playerContainer.postDelayed(Episode(activity, player, currentPosition, wasPlaying), 1200L)
        return true
    }
}
