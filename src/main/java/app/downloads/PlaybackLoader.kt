package app.downloads

import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import app.feed.StreamListLoader
import app.playback.SourceLoader
import app.playback.SourceSelector
import app.playback.VolumeAudioProcessor
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.mobile.MediaFormats
import kotlin.coroutines.cancellation.CancellationException

/**
 * Starts inline playback on the detail screen: resolves the streams of the season and episode,
 * picks the preferred quality, fetches its captions as SourceLoader does, builds an ExoPlayer (with
 * the volume-boost processor) bound to inlinePlayer, shows that view and seeks to the start
 * position. With no stream the no-source state is shown.
 */
class PlaybackLoader(
    val fragment: DetailFragment,
    val season: Int,
    val episode: Int,
    val positionMs: Long,
) {
    suspend fun load() {
        val item = fragment.mediaItem
        val streams = runCatching { StreamListLoader(season, episode, fragment.sourceRegistry, item.id).load() }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        val binding = fragment.binding ?: return
        val context = fragment.requireContext()
        val stream = streams.getOrNull(SourceSelector.pickSource(PrefsStore.get(context).preferredQuality(), streams))
        if (stream == null) {
            binding.play.visibility = View.GONE
            binding.noSource.visibility = View.VISIBLE
            return
        }
        val captions = SourceLoader.fetchCaptions(fragment.repository, stream.resourceId)
        // Checked after the suspending fetch, because the view can go while it runs.
        if (fragment.binding == null) return
        val processor = VolumeAudioProcessor()
        val renderers = object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(c: android.content.Context, floatOutput: Boolean, playbackParams: Boolean) =
                DefaultAudioSink.Builder(c).setAudioProcessors(arrayOf(processor)).build()
        }
        val player = ExoPlayer.Builder(context, renderers).build()
        val subsEnabled = SourceLoader.defaultSubtitles(context, player)
        player.setMediaItem(MediaItem.Builder().setUri(app.auth.ApiClient.host(stream.url)).setMimeType(MediaFormats.videoMime(stream.format))
            .setSubtitleConfigurations(captions.map { SourceLoader.subtitleItem(it, subsEnabled) }).build())
        if (positionMs > 0L) player.seekTo(positionMs)
        player.addListener(DetailPlaybackListener(fragment))
        fragment.volume.attach(player, processor)
        binding.inlinePlayer.player = player
        fragment.mediaPlayer = player
        fragment.playingSeason = season
        fragment.playingEpisode = episode
        fragment.playbackLoaded = true
        binding.play.visibility = View.GONE
        binding.noSource.visibility = View.GONE
        binding.inlinePlayer.visibility = View.VISIBLE
        player.prepare()
        player.play()
        fragment.updatePlaybackControls()
        fragment.pendingTask.run()
        // Cleared first, as PlayerActivity.applyPendingEpisode clears pendingEpisode: after the last
        // episode ResumeSeekJob writes nothing, so no up-next is offered.
        fragment.episodeNumber = 0
        if (item.type.equals("TV", true)) ResumeSeekJob(fragment, season, item.id, episode, 0).run()
    }
}
