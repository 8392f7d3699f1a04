/*
 * Fetches the fragment's media details and URLs from its source registry, and turns any failure
 * into an empty list or null.
 */
package app.downloads

import com.nortano.app.ui.detail.DetailFragment

class LoadEpisodesJob(private val fragment: DetailFragment) {
    suspend fun loadDetails() = runCatching { fragment.sourceRegistry.fetchDetails(fragment.mediaItem.id) }.getOrDefault(emptyList())

    suspend fun loadUrls() = runCatching { fragment.sourceRegistry.fetchUrls(fragment.mediaItem.id) }.getOrNull()
}
