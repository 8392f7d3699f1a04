/*
 * Acts on a tapped media item; being a function of MediaItem, it can be passed wherever such a
 * callback is expected. Mode 0 puts the title in the search box and submits it. Mode 1 navigates
 * to the detail destination with arguments built from the item. Any other mode shows a resolution
 * download sheet on the fragment's child fragment manager.
 */
package app.search.ui

import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.domain.model.MediaItem
import app.downloads.DownloadSheet
import detail.DetailArgsBuilder
import com.nortano.app.ui.search.SearchFragment
import com.sellania.movies.tv.R

class SearchResultActionHandler(
    private val fragment: SearchFragment,
    private val mode: Int
) : (MediaItem) -> Unit {

    override fun invoke(item: MediaItem) {
        when (mode) {
            0 -> {
                fragment.binding!!.searchInput.setText(item.title)
                fragment.binding!!.searchInput.setSelection(item.title.length)
                fragment.submitSearch(item.title)
            }

            1 -> {
                val detailsId = R.id.detail
                NavHostFragment.findNavController(fragment)
                    .navigate(detailsId, DetailArgsBuilder.argsFor(item), null)
            }

            else -> {
                DownloadSheet.resolutions(item)
                    .show(fragment.childFragmentManager, "DownloadSheet")
            }
        }
    }
}
