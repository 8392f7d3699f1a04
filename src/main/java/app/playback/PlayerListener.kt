/*
 * Reacts to player callbacks for the player activity. It keeps the small play button's icon in
 * step with the playing state, requests an orientation from the video's shape, shows a
 * next-episode overlay with a countdown on state 4, and toasts on errors.
 */
package app.playback

import android.widget.ImageButton
import android.widget.Toast
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class PlayerListener(val activity: PlayerActivity) : Player.Listener {

    /**
     * The argument is replaced by player.playWhenReady whenever the activity has a player, so
     * onPlayWhenReadyChanged can pass playWhenReady and still show the actual state.
     */
    override fun onIsPlayingChanged(playing: Boolean) {
        var isPlaying = playing
        val player = activity.player
        if (player != null) {
            isPlaying = player.playWhenReady
        }
        val btn = (activity.findViewByName("playSmall") as? ImageButton)
        if (btn != null) {
            btn.setImageResource(if (isPlaying) R.drawable.vt_pause_glyph else R.drawable.vt_play_glyph)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // A video taller than it is wide requests 7, and wide or square videos request 6.
            // Reports with a zero dimension are ignored.
            var orientation = if (videoSize.height > videoSize.width) 7 else 6
            activity.setRequestedOrientation(orientation)
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state != 4) return
        val next = activity.pendingEpisode
        if (next > 0) {
            activity.binding.nextEpisodeCard.visibility = if (activity.hideEpisodeInfo) 8 else 0
            // Season 2, episode 5 renders as "S02 E05".
            val label = String.format("S%02d E%02d", activity.pendingSeason, next)
            activity.binding.nextEpisodeLabel.text = label
            val countdown = kotlin.jvm.internal.Ref.IntRef()
            countdown.element = 5
            val nextTxt = activity.getString(R.string.player_playing_next, 5)
            activity.binding.nextEpisodeCountdown.text = nextTxt

            activity.binding.nextEpisodeCard.setOnClickListener(PlayerControlsClickListener(activity, 7))
            activity.binding.nextEpisodeDismiss.setOnClickListener(PlayerControlsClickListener(activity, 8))

            // The countdown starts at 5, matching the text set above. The task is kept on the
            // activity and first runs one second later.
            val countdownTask = f0.DelayedTask(15, countdown, activity)
            activity.hideOverlayTask = countdownTask
            activity.mainHandler.postDelayed(countdownTask, 1000L)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(activity, R.string.player_error, 0).show()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        onIsPlayingChanged(playWhenReady)
    }


}
