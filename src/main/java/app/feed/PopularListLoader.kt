/*
 * Loads a popular-sorted subject list from FeedRepository, using either the primary or the
 * secondary fields of a TabLayout2 depending on index.
 */
package app.feed

class PopularListLoader(
    private val index: Int,
    private val request: TabLayout2,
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
            repository.loadSubjects(
                request.primaryType,
                "POPULAR",
                12,
                request.primaryFilter,
                true,
                request.primaryOption
            )
        }.getOrElse { emptyList<Any>() }
    }

    private suspend fun loadPopularByRows(repository: FeedRepository): Any = runCatching {
        repository.loadSubjects(
            request.secondaryType,
            "POPULAR",
            16,
            request.secondaryFilter,
            option = request.secondaryOption
        )
    }.getOrElse { emptyList<Any>() }
}
