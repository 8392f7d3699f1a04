/*
 * Builds a list of stream sources for one title, sorted tallest first, by trying lookups in a
 * fixed order and returning the first non-empty result. When the subject has a UGC video, it tries
 * episode streams, then resources found by the query, then resources found by that id. If there is
 * no id, or all of those come back empty, it parses the raw streams JSON. An empty list means
 * every source gave nothing.
 */
package app.feed

import app.auth.ApiClient
import com.google.gson.JsonElement
import com.sellania.mobile.CaptionPayload

class StreamListLoader(
    private val tmdbId: Int,
    private val mediaType: Int,
    private val feedRepository: FeedRepository,
    private val animeQuery: String
) {
    suspend fun load(): List<StreamSource> {
        // Login failures are ignored; the lookups below run either way
        runCatching {
            ApiClient.ensureLoggedIn()
        }

        val ugcId = feedRepository.fetchUrls(animeQuery)
        if (ugcId != null) {
            // Episode streams need both tmdbId and mediaType to be positive; with a tmdbId of 0
            // this step is skipped.
            if (tmdbId > 0 && mediaType > 0) {
                val episodeStreams = feedRepository.fetchEpisodeStreams(animeQuery, tmdbId, mediaType)
                if (episodeStreams.isNotEmpty()) {
                    return episodeStreams
                }
            }

            // Query resources are tried only when tmdbId is not positive, so a positive tmdbId
            // with no episode streams goes straight to the ugc lookup.
            if (tmdbId <= 0) {
                val resources = feedRepository.loadResolutions(animeQuery)
                if (resources.isNotEmpty()) {
                    // A missing resolution falls back to a height parsed from the label text.
                    // Codec stays null and format is always MP4. Heights 480, 1080 and 720 come
                    // out ordered 1080, 720, 480.
                    return resources.map { resource ->
                        StreamSource(
                            resource.url,
                            resource.resolution ?: feedRepository.parseSeason(resource.label),
                            resource.sizeBytes,
                            format = "MP4",
                            resourceId = resource.resourceId
                        )
                    }.sortedByDescending { it.height }
                }
            }

            // Reached for any ugcId once the earlier steps returned nothing, including when tmdbId
            // is positive.
            val ugcStreams = feedRepository.loadEpisodes(ugcId).map { resource ->
                StreamSource(
                    resource.url,
                    resource.resolution ?: feedRepository.parseSeason(resource.label),
                    resource.sizeBytes,
                    format = "MP4",
                    resourceId = resource.resourceId
                )
            }.sortedByDescending { it.height }
            if (ugcStreams.isNotEmpty()) {
                return ugcStreams
            }
        }

        // Fallback: read the "streams" array of the raw stream response
        val json = feedRepository.fetchStreams(animeQuery, tmdbId, mediaType) as JsonElement?
        if (json != null) {
            // A response that is not an object throws and becomes null here; a missing array also
            // gives null, so both fall through to the empty result.
            val streams = runCatching { json.asJsonObject.getAsJsonArray("streams") }.getOrNull()
            if (streams != null) {
                val sources = ArrayList<StreamSource>()
                for (element in streams) {
                    // Entries that are not objects or have no url are skipped instead of failing
                    // the whole list.
                    val obj = runCatching { element.asJsonObject }.getOrNull() ?: continue
                    val url = FeedRepository.getStringField(obj, "url") ?: continue
                    // "resolutions" takes priority over "resolution"; when both are absent the
                    // height is 0, which gives the label AUTO.
                    sources.add(
                        StreamSource(
                            url,
                            FeedRepository.getIntField(obj, "resolutions")
                                ?: FeedRepository.getIntField(obj, "resolution")
                                ?: 0,
                            FeedRepository.getSizeField(obj),
                            FeedRepository.getStringField(obj, "codecName"),
                            FeedRepository.getStringField(obj, "format"),
                            CaptionPayload.resourceId(obj)
                        )
                    )
                }
                // Entries flagged by isExcluded, judged by url and size, are dropped before
                // sorting.
                return sources
                    .filter { !FeedRepository.isExcluded(it.url, it.sizeBytes, null) }
                    .sortedByDescending { it.height }
            }
        }
        return emptyList()
    }
}
