/*
 * Suspending loaders that run on the search fragment. Each checks isAdded after its suspending
 * call, since the fragment may have been detached meanwhile, and getString or the binding would
 * then fail.
 */
package app.search.ui

import android.view.View
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.search.SearchFragment
import kotlinx.coroutines.coroutineScope

suspend fun SearchFragment.loadSearchSections() {
    val sections: List<Pair<SectionSpec, List<MediaItem>>> = coroutineScope { fetchHotSections() }
    if (isAdded) {
        // Cards follow the order of hotItems, not fetch order; a spec with no fetched section gets
        // an empty list and is then dropped.
        val sectionCards = hotItems.mapIndexed { _, item ->
            val title = getString(item.title)
            val icon = item.icon
            val sectionItems = sections.firstOrNull { it.first == item }?.second ?: emptyList()
            SearchCardModel(title, icon, sectionItems)
        }
        // Sections without titles are not shown.
        val nonEmptyCards = sectionCards.filter { it.items.isNotEmpty() }
        // If every section came back empty, the adapter keeps its old cards and the hot views keep
        // their current visibility.
        if (nonEmptyCards.isNotEmpty()) {
            val adapter = hotTabsAdapter
            adapter.items.clear()
            adapter.items.addAll(nonEmptyCards)
            adapter.notifyDataSetChanged()
            binding!!.hotTabs.visibility = View.VISIBLE
            binding!!.hotList.visibility = View.VISIBLE
        }
    }
}

suspend fun SearchFragment.loadSearchResults() {
    val items: List<MediaItem> = repository.loadCatalog()
    if (isAdded) {
        // An empty catalog leaves the items already held in place.
        if (items.isNotEmpty()) {
            mediaItems = items
        }
        if (showingResults) {
            loadTabResults(binding!!.searchInput.text.toString())
        } else {
            val text = binding!!.searchInput.text
            // Outside results mode, suggestions are refreshed only when the input is not blank.
            if (!text.isBlank()) {
                showSuggestions(binding!!.searchInput.text.toString())
            }
        }
    }
}
