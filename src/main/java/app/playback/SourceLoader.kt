/*
 * Prepares one stream source for playback. It fetches remote captions, finds subtitle files stored
 * beside a local video, merges both into the activity's track list and into the player's subtitle
 * items, then hands the assembled item to the player and starts it. load runs once per call, top
 * to bottom. It shares state only through the activity fields it writes (videoFile,
 * subtitleTracks, selectedSubtitleIndex) and through vtSourceSwitch, which CinemaLanguages reads
 * for the gate, the start position and the play flag.
 */
package app.playback

import android.content.Context
import android.net.Uri
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.CinemaLanguages
import com.sellania.mobile.MediaFormats
import com.sellania.mobile.TrackOptions
import app.feed.Caption
import app.feed.FeedRepository
import app.feed.StreamSource
import java.io.File
import java.util.Locale
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

/**
 * Loads a source into the player: merges fetched and locally stored subtitles, builds the
 * media item and starts playback.
 */
class SourceLoader(
    val source: StreamSource,
    val activity: PlayerActivity,
    val player: ExoPlayer,
    val startPositionMs: Long,
) {
    // Source-switch state read through CinemaLanguages.
    var vtSourceSwitch: Any? = null

    /**
     * Must run in a coroutine. It returns early without touching the player if the activity is
     * finishing or destroyed once the fetch completes, or if CinemaLanguages.begin returns false.
     */
    suspend fun load() {
        // Fetch captions for the source; skipped when it has no resource id.
        val list1 = fetchCaptions(activity.repository, source.resourceId)
        // Checked after the suspending fetch, because the activity can close while the fetch runs.
        val isFinishing = activity.isFinishing
        if (isFinishing) return
        val isDestroyed = activity.isDestroyed
        if (isDestroyed) return
        if (!CinemaLanguages.begin(vtSourceSwitch)) return

        val uriStr = source.url
        // Only file: URIs get a File. Remote streams leave videoFile null, which also skips the
        // sidecar scan and the remote-English download below.
        val isLocal = uriStr.startsWith("file:")
        val file: File?

        if (isLocal) {
            // A parse failure yields null instead of throwing.
            file = runCatching { File(Uri.parse(uriStr).path ?: "") }.getOrNull()
        } else {
            file = null
        }

        activity.videoFile = file

        // Scan for subtitles stored next to the video (<name>.<lang>.srt)
        val local = mutableListOf<Pair<String, File>>()
        if (file != null) {
            // For /videos/movie.mp4 the base is "movie", so movie.en.srt gives language "en". A
            // bare movie.srt gives "srt", because after the prefix is stripped no ".srt" suffix is
            // left to remove.
            val guid = file.nameWithoutExtension

            val parent = file.parentFile
            // listFiles returns null for a missing or unreadable directory, and then no local
            // subtitles are found.
            val listFiles = parent?.listFiles()
            if (listFiles != null) {
                for (f in listFiles) {
                    if (f.name.startsWith("$guid.") && f.name.endsWith(".srt")) {
                        val lang = f.name.removePrefix("$guid.").removeSuffix(".srt")
                        local.add(lang to f)
                    }
                }
            }
        }

        // Fetched captions come first. A local file is added only if no caption already has its
        // language, compared case-insensitively, so the fetched entry wins a language clash here.
        val finalSubs = mutableListOf<Caption>()
        finalSubs.addAll(list1)
        for (pair in local) {
            val lang = pair.first
            val f = pair.second
            if (finalSubs.any
                    {
                        caption -> caption.language.equals(lang, ignoreCase = true)
                    }
            ) {
                continue
            }

            finalSubs.add(
                Caption(
                    language = lang,
                    label = lang.uppercase(Locale.ROOT),
                    url = Uri.fromFile(f).toString(),
                ),
            )
        }

        // Indices into subtitleTracks, including selectedSubtitleIndex, follow this
        // fetched-then-local order, not the local-first order of the player items built below.
        activity.subtitleTracks = finalSubs

        val subsEnabled = defaultSubtitles(activity, player)
        // Picks the first language starting with lowercase "en", e.g. [fr, en-GB, en] gives 1. The
        // result is -1 when subtitles are disabled or nothing matches.
        val autoSubIndex = if (subsEnabled) {
            finalSubs.indexOfFirst { caption -> caption.language.startsWith("en") }
        } else {
            -1
        }
        activity.selectedSubtitleIndex = autoSubIndex

        val sourceUri = if (uriStr != null) Uri.parse(app.auth.ApiClient.host(uriStr)) else null

        // Uses the opposite merge priority from finalSubs: a local file suppresses any fetched
        // caption of the same language. Every track whose language starts with "en" gets b = 1
        // when subtitles are enabled, so several tracks can be marked.
        val built = buildList<MediaItem.SubtitleConfiguration> {
            // 1. Add local subtitles first
            for (pair in local) {
                val lang = pair.first
                val f = pair.second
                val viewData = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(f))
                viewData.setMimeType(MimeTypes.normalizeMimeType("application/x-subrip"))
                viewData.setLanguage(lang)
                viewData.setLabel(lang.uppercase(Locale.ROOT))
                viewData.setSelectionFlags(if (subsEnabled && lang.startsWith("en")) 1 else 0)
                add(viewData.build())
            }

            // 2. Add fetched subtitles unless a local one has the same language
            for (caption in list1) {
                if (local.any
                        {
                            localPair -> localPair.first.equals(caption.language, ignoreCase = true)
                        }
                ) {
                    continue
                }
                add(subtitleItem(caption, subsEnabled))
            }
        }

        val subtitleItems = built

        // 3. No local English subtitle: hand the remote one to the activity
        if (subsEnabled && file != null) {
            // The "http" prefix also matches https URLs. Only the first such English caption is
            // passed on.
            val remoteEn = list1.firstOrNull {
                    caption -> caption.language.startsWith("en")
                    &&
                    caption.url.startsWith("http")
                }
            if (remoteEn != null) {
                val hasLocalEn = local.any {
                        localPair -> localPair.first.startsWith("en")
                    }
                if (!hasLocalEn) {
                    activity.fetchSubtitle(remoteEn, file, true)
                }
            }
        }

        // Without a URI the item has no local configuration.
        val frameConfig = MediaItem.Builder().setMediaId("").setUri(sourceUri)
            .setMimeType(MediaFormats.videoMime(source.format)).setSubtitleConfigurations(subtitleItems).build()
        this.player.setMediaItem(frameConfig)

        // Restore the start position, if there is one.
        val resumeMs = CinemaLanguages.startPosition(this.vtSourceSwitch, this.startPositionMs)
        if (resumeMs > 0L) {
            this.player.seekTo(resumeMs)
        }

        this.player.prepare()
        this.player.setPlayWhenReady(CinemaLanguages.playAfterSwitch(this.vtSourceSwitch))

        val binding = this.activity.binding
        binding.controls.show()
    }

    // The fetched-caption part, shared with the detail screen's inline player (PlaybackLoader).
    companion object {
        // Any failure of the fetch is swallowed and treated as having no captions, so playback
        // still goes ahead.
        suspend fun fetchCaptions(repository: FeedRepository, resourceId: String?): List<Caption> =
            if (resourceId != null) runCatching { repository.fetchSectionData(resourceId) }.getOrDefault(emptyList()) else emptyList()

        // Reads the subtitles setting and applies it to the player's text tracks; returns it.
        fun defaultSubtitles(context: Context, player: ExoPlayer): Boolean {
            val subsEnabled = PrefsStore.get(context).prefs.getBoolean("subtitles_enabled", true)
            TrackOptions.defaultSubtitles(player, subsEnabled)
            return subsEnabled
        }

        fun subtitleItem(caption: Caption, subsEnabled: Boolean): MediaItem.SubtitleConfiguration {
            val viewData = MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.url))
            // The MIME type is derived from the caption URL, while local files are always
            // marked as SubRip.
            viewData.setMimeType(MediaFormats.subtitleMime(caption.url))
            viewData.setLanguage(caption.language)
            viewData.setLabel(caption.label)
            viewData.setSelectionFlags(if (subsEnabled && caption.language.startsWith("en")) 1 else 0)
            return viewData.build()
        }
    }
}
