package app.search.ui

import app.feed.FeedRepository
import com.nortano.app.domain.model.MediaItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Titles behind search suggestions and the local title fallback: popular films and series. */
suspend fun FeedRepository.loadCatalog(): List<MediaItem> = coroutineScope {
    listOf(1, 2).map { async { fetchFilteredMedia(it, "POPULAR", 20) } }.awaitAll().flatten().distinctBy { it.id }
}
