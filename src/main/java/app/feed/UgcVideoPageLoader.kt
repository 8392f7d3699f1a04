/*
 * Pages through a remote collection listing and turns each item into an EpisodeGroup with its
 * filtered download resources. load runs one sequential loop: each page is fetched through
 * RemoteCaller, parsed, and its items are appended in order. A parsing failure skips that item or
 * ends the loop, so a partial list is returned rather than an exception.
 */
package app.feed

import app.auth.ApiClient

internal class UgcVideoPageLoader(
    private val maxCount: Int,
    private val startPage: Int,
    private val repository: FeedRepository,
    private val collectionId: String,
) {
    suspend fun load(): List<EpisodeGroup> {
        val out = mutableListOf<EpisodeGroup>()
        // A login failure is swallowed, and loading proceeds regardless.
        runCatching { ApiClient.ensureLoggedIn() }
        var page = startPage
        // At most 40 pages per load, never past maxCount
        val maxPages = (startPage + 39).coerceAtMost(maxCount)
        // maxPages bounds page numbers: startPage 3 with maxCount 100 gives pages 3..42, maxCount
        // 10 gives 3..10, and a maxCount below startPage loads nothing.
        while (page <= maxPages) {
            // A failed call ends paging but keeps the episodes gathered from earlier pages.
            val resp: JsonResult = RemoteCaller.execute(ResultPageLoader(collectionId, page))
                .getOrNull() ?: break
            val root = runCatching { resp.asObject() }.getOrNull() ?: break
            val itemsArr = runCatching { root.getArray("items") }.getOrNull() ?: break
            // An empty page also stops the loop, even if the pager reports more.
            if (itemsArr.list.none()) break
            for (item in itemsArr.list) {
                // Non-object items and items without a ugcVideoId are skipped one by one, without
                // stopping the page.
                val ep = runCatching { item.asObject() }.getOrNull() ?: continue
                val videoId = repository.getStringField(ep, "ugcVideoId")
                if (videoId.isNullOrBlank()) continue
                // A blank epTitle becomes null, so the label falls back to the plain title.
                val epTitle = repository.getStringField(ep, "epTitle")?.takeIf { it.isNotBlank() }
                val caps = mutableListOf<DownloadResource>()
                val resArr = runCatching { ep.getArray("resources") }.getOrNull()
                if (resArr != null) {
                    for (res in resArr.list) {
                        val r = runCatching { res.asObject() }.getOrNull() ?: continue
                        val url = repository.getStringField(r, "url")
                        // Resources without a url, or rejected by the repository's exclusion
                        // check, are dropped.
                        if (url == null || repository.isExcluded(url, null, null)) continue
                        val size = repository.getSizeField(r)
                        val dur = repository.getIntField(r, "duration")
                        if (AppUtils.isBadSizeDuration(size, dur)) continue
                        // Prefers the resolutions field and falls back to resolution when it is
                        // absent.
                        val res2 = repository.getIntField(r, "resolutions") ?: repository.getIntField(r, "resolution")
                        caps.add(
                            DownloadResource(
                                url = url,
                                resolution = res2,
                                sizeBytes = size,
                                label = epTitle ?: repository.getStringField(ep, "title"),
                                durationSeconds = dur,
                                resourceId = repository.getStringField(r, "id")
                            )
                        )
                    }
                }
                val epTitleRaw = repository.getStringField(ep, "title") ?: ""
                // Episode duration comes from the first resource that has one, else 0.
                val epDuration = caps.firstNotNullOfOrNull { it.durationSeconds } ?: 0
                // Episodes are kept even with no resources; resources sharing a url keep only the
                // first.
                out.add(EpisodeGroup(videoId, epTitleRaw, epTitle, epDuration, caps.distinctBy { it.url }))
            }
            // A missing pager or hasMore counts as false, so paging ends after this page.
            val hasMore = runCatching { root.getObject("pager").get("hasMore")?.asBoolean() }.getOrNull() ?: false
            if (!hasMore) break
            page++
        }
        return out
    }
}
