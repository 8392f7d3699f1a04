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
            val v = inflater.inflate(R.layout.activity_player, null, false) as FrameLayout
            return ActivityPlayerBinding(
                v, v, v.findViewById(R.id.playerView),
                v.findViewById(androidx.media3.ui.R.id.exo_controller), v.findViewById(R.id.overlayView),
                v.findViewById(R.id.title), v.findViewById(R.id.episodeChip), v.findViewById(R.id.quality),
                v.findViewById(R.id.cc), v.findViewById(R.id.vtAudio), v.findViewById(R.id.fit),
                v.findViewById(R.id.speed), v.findViewById(R.id.settings), v.findViewById(R.id.upNext),
                v.findViewById(R.id.nextEpisodeDismiss), v.findViewById(R.id.nextEpisodeLabel),
                v.findViewById(R.id.nextEpisodeCountdown), v.findViewById(R.id.volumeHud),
                v.findViewById(R.id.volumeIcon), v.findViewById(R.id.volumeProgress), v.findViewById(R.id.volumeText),
            )
        }
    }
}
