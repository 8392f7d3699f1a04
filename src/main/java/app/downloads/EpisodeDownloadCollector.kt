/*
 * Turns each episode into a download record and collects the record ids. Each episode picks a
 * caption and builds its display fields, then reuses any matching non-failed record in
 * DownloadEngine.records. If none matches, it publishes a new PENDING record and starts pending
 * downloads.
 */
package app.downloads

import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import java.util.regex.Pattern
import app.feed.Caption
import util.estimateBytes

class EpisodeDownloadCollector(
    private val episodes: List<Episode>,
    private val resultIds: MutableList<Long>,
    private val mediaItem: DownloadSheet,
) {
    suspend fun collect() {
        for (ep in episodes) {
            // Episodes without a resource add no id, so resultIds can end up shorter than
            // episodes.
            val resource = ep.resource ?: continue
            // A failed caption lookup falls back to no captions.
            val captions =
                resource.resourceId?.let {
                    (runCatching { mediaItem.sourceSelector.fetchContent(it) }.getOrNull() as? List<*>).orEmpty().filterIsInstance<Caption>()
                }.orEmpty()
            // Prefers a caption whose language passes the check against "en", else the first one.
            // With no captions, captionUrl and captionLang stay null.
            val caption = captions.firstOrNull { it.language.startsWith("en", false) } ?: captions.firstOrNull()
            val item = mediaItem.mediaItem
            val mediaId = item.id
            val title = item.title
            val poster = item.posterUrl ?: item.backdropUrl
            // A resource resolution of 1080 gives "1080P". Without one, the sheet's
            // selectedResolution is used.
            val resolution = resource.resolution?.let { "${it}P" } ?: "${mediaItem.selectedResolution}P"
            val url = resource.url
            val label = if (mediaItem.isSeries()) ep.title.substringBefore(" \u00b7") else ""
            val sizeBytes =
                estimateBytes(resource.sizeBytes, resource.durationSeconds ?: 0) ?: 0L
            val captionUrl = caption?.url
            val captionLang = caption?.language
            val duplicate = DownloadEngine.downloads.value.firstOrNull {
                // Non-series items have an empty label, so any non-failed record with the same
                // mediaId is reused.
                it.status != "FAILED" && (it.url == url || (it.mediaId == mediaId && it.label == label))
            }
            val record = duplicate ?: run {
                val safeTitle = Pattern.compile("[\\\\/:*?\"<>|]").matcher(title).replaceAll("_")
                    .take(70).ifBlank { "video" }
                // A label "S1 E2" gives "-S1E2". An empty label adds nothing, giving a name like
                // title-720P.mp4.
                val labelKey = label.replace(" ", "").ifBlank { null }?.let { "-$it" } ?: ""
                val outputFileName = "$safeTitle$labelKey-$resolution.mp4"
                // Milliseconds times 1000 plus 0..999, so 1700 ms gives an id from 1700000 to
                // 1700999.
                val downloadId = System.currentTimeMillis() * 1000 + (0..999).random()
                val created = DownloadRecord(
                    id = downloadId,
                    url = url,
                    mediaId = mediaId,
                    title = title,
                    posterUrl = poster,
                    quality = resolution,
                    label = label,
                    totalBytes = sizeBytes,
                    status = "PENDING",
                    fileName = outputFileName,
                    resourceId = resource.resourceId,
                    subtitleUrl = captionUrl,
                    subtitleLanguage = captionLang,
                )
                // Published first so the new PENDING record is already in records when
                // startPendingDownloads runs.
                synchronized(DownloadEngine) { DownloadEngine.publishRecords(DownloadEngine.downloads.value + created) }
                DownloadEngine.startPendingDownloads()
                created
            }
            resultIds.add(record.id)
        }
    }
}
