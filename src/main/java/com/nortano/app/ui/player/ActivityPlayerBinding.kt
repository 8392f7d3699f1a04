/*
 * Builds the player screen's view holder by inflating activity_player with no parent and looking
 * up each child by id. Building fails if any child is missing. root and playerContainer are both
 * the inflated FrameLayout itself. controls is the media3 controller view, found by the library's
 * own id.
 */
package com.nortano.app.ui.player

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.sellania.movies.tv.R

/**
 * findViewById followed by !! turns a missing id into a NullPointerException, so the binding is
 * never built with a null view.
 */
private fun <T : View> View.req(id: Int): T = findViewById<T>(id)!!

/** View holder for activity_player; `controls` is the PlayerView's own controller. */
class ActivityPlayerBinding(
    @JvmField val root: FrameLayout,
    @JvmField val playerContainer: FrameLayout,
    @JvmField val playerView: PlayerView,
    @JvmField val controls: PlayerControlView,
    @JvmField val overlayView: View,
    @JvmField val title: TextView,
    @JvmField val episodeChip: TextView,
    @JvmField val quality: TextView,
    @JvmField val cc: TextView,
    @JvmField val trackButton: TextView,
    @JvmField val fit: TextView,
    @JvmField val speed: TextView,
    @JvmField val btnExtras: ImageButton,
    @JvmField val nextEpisodeCard: LinearLayout,
    @JvmField val nextEpisodeDismiss: ImageButton,
    @JvmField val nextEpisodeLabel: TextView,
    @JvmField val nextEpisodeCountdown: TextView,
    @JvmField val volumeHud: LinearLayout,
    @JvmField val volumeIcon: ImageView,
    @JvmField val volumeProgress: ProgressBar,
    @JvmField val volumeText: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityPlayerBinding {
            // Inflating with no parent drops the root's XML layout_ attributes; setContentView
            // later sizes it to match its parent.
            val v = inflater.inflate(R.layout.activity_player, null, false) as FrameLayout
            // Arguments are positional, and several ids differ from their field names: trackButton
            // is vtAudio, btnExtras is settings and nextEpisodeCard is upNext. Reordering ids or
            // parameters rebinds views without any error.
            return ActivityPlayerBinding(
                v, v, v.req(R.id.playerView),
                v.req(androidx.media3.ui.R.id.exo_controller), v.req(R.id.overlayView),
                v.req(R.id.title), v.req(R.id.episodeChip), v.req(R.id.quality),
                v.req(R.id.cc), v.req(R.id.vtAudio), v.req(R.id.fit),
                v.req(R.id.speed), v.req(R.id.settings), v.req(R.id.upNext),
                v.req(R.id.nextEpisodeDismiss), v.req(R.id.nextEpisodeLabel),
                v.req(R.id.nextEpisodeCountdown), v.req(R.id.volumeHud),
                v.req(R.id.volumeIcon), v.req(R.id.volumeProgress), v.req(R.id.volumeText),
            )
        }
    }
}
