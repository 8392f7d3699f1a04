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
                feedRepository.loadSubjectItems(
                    1,
                    label = "RECOMMEND",
                    count = 20,
                    pageSize = 1
                )
            }
            1 -> {
                feedRepository.loadSubjectItems(
                    1,
                    label = "POPULAR",
                    count = 20,
                    pageSize = 2
                )
            }
            2 -> {
                feedRepository.loadSubjectItems(
                    2,
                    label = "POPULAR",
                    count = 20,
                    pageSize = 2
                )
            }
            3 -> {
                feedRepository.loadSubjectItems(
                    2,
                    label = "RECOMMEND",
                    count = 20,
                    pageSize = 1
                )
            }
            else -> {
                // Negative indexes and anything above 3 end up here, and the tab's built-in sections
                // become the result.
                coroutineScope {
                    feedRepository.fetchSectionData(tabIndex)
                }
            }
        }
    }
}
