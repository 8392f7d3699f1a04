/*
 * Runs one of three StreamResolver lookups for an ID. The mode chooses the lookup: episode links,
 * resolutions, or the UGC video's download list (empty when the subject has no video).
 */
package app.feed

class FetchCaptionsContinuation(val repository: StreamResolver, val id: String, val mode: Int) {

    suspend fun invoke(): Any? = when (mode) {
        0 -> repository.loadEpisodeLinks(id)
        1 -> repository.loadResolutions(id)
        else -> run results@{
            val info = repository.fetchUrls(id)
            if (info == null) {
                return@results null
            }
            repository.loadEpisodes(info)
        } ?: emptyList<DownloadResource>()
    }
}
