/*
 * Chooses one feed request from a tab index fixed at construction. Tabs 0 to 3 each fetch a single
 * 20-item media page with their own first argument, sort order and page index. Any other index
 * loads all sections instead.
 */
package app.feed

import kotlinx.coroutines.coroutineScope

/**
 * Loads the page for a feed tab.
 */
class TabFeedLoader(
    private val tabIndex: Int,
    private val feedRepository: FeedRepository
) {

    suspend fun load(): Any? {
        // Tabs 0 and 3 both use RECOMMEND with page 1, and tabs 1 and 2 both use POPULAR with page
        // 2; within each pair only the first argument differs (1 versus 2).
        return when (tabIndex) {
            0 -> {
                feedRepository.fetchMediaPage(
                    1,
                    sort = "RECOMMEND",
                    count = 20,
                    pageIndex = 1
                )
            }
            1 -> {
                feedRepository.fetchMediaPage(
                    1,
                    sort = "POPULAR",
                    count = 20,
                    pageIndex = 2
                )
            }
            2 -> {
                feedRepository.fetchMediaPage(
                    2,
                    sort = "POPULAR",
                    count = 20,
                    pageIndex = 2
                )
            }
            3 -> {
                feedRepository.fetchMediaPage(
                    2,
                    sort = "RECOMMEND",
                    count = 20,
                    pageIndex = 1
                )
            }
            else -> {
                // Negative indexes and anything above 3 end up here, and whatever loadAllSections
                // returns becomes the result.
                coroutineScope {
                    feedRepository.loadAllSections()
                }
            }
        }
    }
}
