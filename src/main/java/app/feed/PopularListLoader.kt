/*
 * Loads a popular-sorted subject list from FeedRepository, using either the primary or the
 * secondary (hero or rail) fields of a TabLayout depending on index.
 */
package app.feed

class PopularListLoader(
    private val index: Int,
    private val request: TabLayout,
) {
    /**
     * Index 0 asks for 12 items with the primary fields and an explicit true flag. Any other index
     * asks for 16 with the secondary fields and leaves that flag at its default. Any exception
     * becomes an empty list.
     */
    suspend fun load(repository: FeedRepository): Any = when (index) {
        0 -> loadPopularBySeason(repository)
        else -> loadPopularByRows(repository)
    }

    private suspend fun loadPopularBySeason(repository: FeedRepository): Any {
        return runCatching {
            repository.fetchFilteredMedia(
                request.heroType,
                "POPULAR",
                12,
                request.heroGenre,
                true,
                request.heroFilter
            )
        }.getOrElse { emptyList<Any>() }
    }

    private suspend fun loadPopularByRows(repository: FeedRepository): Any = runCatching {
        repository.fetchFilteredMedia(
            request.railType,
            "POPULAR",
            16,
            request.railGenre,
            genre = request.railFilter
        )
    }.getOrElse { emptyList<Any>() }
}
