/*
 * Loads the content of one home row and the cover art of one category chip.
 */
package app.catalog

import app.feed.FeedRepository
import app.feed.RowSpec
import com.nortano.app.domain.model.MediaItem

class CatalogFetcher(private val repository: FeedRepository) {
    // Up to 12 titles of the row's type, sort and genre; requireGenre narrows them when it can.
    suspend fun loadRow(row: RowSpec): List<MediaItem> =
        repository.fetchFilteredMedia(row.type, row.sort, 12, row.genre, genre = row.requireGenre)

    // The category paired with the poster of its most popular film, or null without one.
    suspend fun loadCategoryCover(category: String): Pair<String, String?> =
        category to repository.fetchFilteredMedia(1, "POPULAR", 1, category).firstOrNull()?.posterUrl
}
