/*
 * Pages through a remote collection listing and turns each item into a UgcEpisode with its
 * filtered download resources. load runs one sequential loop: each page is fetched through
 * RemoteCaller, parsed, and its items are appended in order. A parsing failure skips that item or
 * ends the loop, so a partial list is returned rather than an exception.
 */
package app.feed

import app.auth.ApiClient
import com.google.gson.JsonObject

internal class UgcVideoPageLoader(
    private val maxCount: Int,
    private val startPage: Int,
    private val repository: FeedRepository,
    private val collectionId: String,
) {
    suspend fun load(): List<UgcEpisode> {
        val out = mutableListOf<UgcEpisode>()
        // A login failure is swallowed, and loading proceeds regardless.
        runCatching { ApiClient.ensureLoggedIn() }
        var page = startPage
        // At most 40 pages per load, never past maxCount
        val maxPages = (startPage + 39).coerceAtMost(maxCount)
        // maxPages bounds page numbers: startPage 3 with maxCount 100 gives pages 3..42, maxCount
        // 10 gives 3..10, and a maxCount below startPage loads nothing.
        while (page <= maxPages) {
            // A failed call ends paging but keeps the episodes gathered from earlier pages.
            val resp: JsonObject = RemoteCaller.execute { ResultPageLoader(collectionId).load(page) }
                .getOrNull() ?: break
            val root = runCatching { resp.asJsonObject }.getOrNull() ?: break
            val itemsArr = runCatching { root.getAsJsonArray("items") }.getOrNull() ?: break
            // An empty page also stops the loop, even if the pager reports more.
            if (itemsArr.none()) break
            for (item in itemsArr) {
                // Non-object items and items without a ugcVideoId are skipped one by one, without
                // stopping the page.
                val ep = runCatching { item.asJsonObject }.getOrNull() ?: continue
                val videoId = FeedRepository.getStringField(ep, "ugcVideoId")
                if (videoId.isNullOrBlank()) continue
                // A blank epTitle becomes null, so the label falls back to the plain title.
                val epTitle = FeedRepository.getStringField(ep, "epTitle")?.takeIf { it.isNotBlank() }
                val caps = mutableListOf<DownloadResource>()
                val resArr = runCatching { ep.getAsJsonArray("resources") }.getOrNull()
                if (resArr != null) {
                    for (res in resArr) {
                        val r = runCatching { res.asJsonObject }.getOrNull() ?: continue
                        val url = FeedRepository.getStringField(r, "url")
                        // Resources without a url, or rejected by the repository's exclusion
                        // check, are dropped.
                        if (url == null || FeedRepository.isExcluded(url, null, null)) continue
                        val size = FeedRepository.getSizeField(r)
                        val dur = FeedRepository.getIntField(r, "duration")
                        if (AppUtils.sameValue(size, dur)) continue
                        // Prefers the resolutions field and falls back to resolution when it is
                        // absent.
                        val res2 = FeedRepository.getIntField(r, "resolutions") ?: FeedRepository.getIntField(r, "resolution")
                        caps.add(
                            DownloadResource(
                                url = url,
                                resolution = res2,
                                sizeBytes = size,
                                label = epTitle ?: FeedRepository.getStringField(ep, "title"),
                                durationSeconds = dur,
                                resourceId = FeedRepository.getStringField(r, "id")
                            )
                        )
                    }
                }
                val epTitleRaw = FeedRepository.getStringField(ep, "title") ?: ""
                // Episode duration comes from the first resource that has one, else 0.
                val epDuration = caps.firstNotNullOfOrNull { it.durationSeconds } ?: 0
                // Episodes are kept even with no resources; resources sharing a url keep only the
                // first.
                out.add(UgcEpisode(videoId, epTitleRaw, epTitle, epDuration, ArrayList(caps.distinctBy { it.url })))
            }
            // A missing pager or hasMore counts as false, so paging ends after this page.
            val hasMore = runCatching { root.getAsJsonObject("pager").get("hasMore")?.asBoolean }.getOrNull() ?: false
            if (!hasMore) break
            page++
        }
        return out
    }
}
