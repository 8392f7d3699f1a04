/*
 * Prepares one stream source for playback. It fetches remote captions, finds subtitle files stored
 * beside a local video, merges both into the activity's track list and into the player's subtitle
 * items, then hands the assembled item to the player and starts it. load runs once per call, top
 * to bottom. It shares state only through the activity fields it writes (videoFile,
 * subtitleTracks, selectedSubtitleIndex) and through vtSourceSwitch, which CinemaLanguages reads
 * for the gate, the start position and the play flag.
 */
package app.playback

import android.net.Uri
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.CinemaLanguages
import com.sellania.mobile.MediaFormats
import com.sellania.mobile.TrackOptions
import f3.e0_2
import app.feed.Caption
import app.feed.StreamSource
import java.io.File
import java.util.Collections
import java.util.Locale
import na.a1_2
import na.j0_2
import y2.a0_2
import y2.d0_2
import y2.t_2
import y2.u_2
import y2.w_2
import y2.x_2

/**
 * Loads a source into the player: merges fetched and locally stored subtitles, builds the
 * media item and starts playback.
 */
class SourceLoader(
    val source: StreamSource,
    val activity: PlayerActivity,
    val player: e0_2,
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
        val resourceId = source.resourceId
        val subs = if (resourceId != null) {
            // Any failure of the fetch is swallowed and treated as having no captions, so playback
            // still goes ahead.
            runCatching { activity.repository.fetchSectionData(resourceId) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        val list1 = subs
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

        val cinemaPrefs = PrefsStore.get(activity)
        val subsEnabled = cinemaPrefs.prefs.getBoolean("subtitles_enabled", true)
        TrackOptions.defaultSubtitles(player, subsEnabled)
        // Picks the first language starting with lowercase "en", e.g. [fr, en-GB, en] gives 1. The
        // result is -1 when subtitles are disabled or nothing matches.
        val autoSubIndex = if (subsEnabled) {
            finalSubs.indexOfFirst { caption -> caption.language.startsWith("en") }
        } else {
            -1
        }
        activity.selectedSubtitleIndex = autoSubIndex

        val localPlayback = x3.q_2()
        n.n_2()
        val liveBuilder = y2.r_2()
        val audioOutputView = u_2.a
        val sourceUri = if (uriStr != null) Uri.parse(uriStr) else null

        // Uses the opposite merge priority from finalSubs: a local file suppresses any fetched
        // caption of the same language. Every track whose language starts with "en" gets b = 1
        // when subtitles are enabled, so several tracks can be marked.
        val built = buildList<w_2> {
            // 1. Add local subtitles first
            for (pair in local) {
                val lang = pair.first
                val f = pair.second
                val viewData = b3.f_2(Uri.fromFile(f))
                viewData.d = d0_2.l("application/x-subrip")
                viewData.e = lang
                viewData.f = lang.uppercase(Locale.ROOT)
                viewData.b = if (subsEnabled && lang.startsWith("en")) 1 else 0
                add(w_2(viewData))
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
                val viewData = b3.f_2(Uri.parse(caption.url))
                // The MIME type is derived from the caption URL, while local files are always
                // marked as SubRip.
                viewData.d = MediaFormats.subtitleMime(caption.url)
                viewData.e = caption.language
                viewData.f = caption.label
                viewData.b = if (subsEnabled && caption.language.startsWith("en")) 1 else 0
                add(w_2(viewData))
            }
        }

        val subtitleItems = if (!built.isEmpty()) j0_2.l(built) else a1_2.e

        // 3. No local English subtitle: hand the remote one to the activity
        if (subsEnabled && file != null) {
            // The "http" prefix also matches https URLs. Only the first such English caption is
            // passed on.
            val remoteEn = list1.firstOrNull
                {
                    caption -> caption.language.startsWith("en")
                    &&
                    caption.url.startsWith("http")
                }
            if (remoteEn != null) {
                val hasLocalEn = local.any
                    {
                        localPair -> localPair.first.startsWith("en")
                    }
                if (!hasLocalEn) {
                    activity.fetchSubtitle(remoteEn, file, true)
                }
            }
        }

        // Without a URI there is no adaptiveConfig, and x_2 receives null in its place.
        val adaptiveConfig = if (sourceUri != null) {
            t_2(sourceUri, MediaFormats.videoMime(source.format), null, Collections.emptyList(),
                subtitleItems, -9223372036854775807L)
        } else {
            null
        }
        val frameConfig = x_2(
            "",
            y2.q_2(localPlayback),
            adaptiveConfig,
            y2.s_2(liveBuilder),
            a0_2.B,
            audioOutputView,
        )
        this.player.s(frameConfig)

        // Restore the start position, if there is one.
        val resumeMs = CinemaLanguages.startPosition(this.vtSourceSwitch, this.startPositionMs)
        if (resumeMs > 0L) {
            this.player.o(5, resumeMs)
        }

        this.player.S()
        this.player.Y(CinemaLanguages.playAfterSwitch(this.vtSourceSwitch))

        val binding = this.activity.binding
        binding.e.i()
    }
}
