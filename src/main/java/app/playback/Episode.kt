package app.playback

import androidx.media3.exoplayer.ExoPlayer
import com.nortano.app.ui.player.PlayerActivity

/** Posted after an audio-track switch: puts the position and play state back as they were. */
class Episode(val activity: PlayerActivity, val player: ExoPlayer, val positionMs: Long, val wasPlaying: Boolean) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.player !== player) return
        player.seekTo(positionMs)
        player.playWhenReady = wasPlaying
    }
}
