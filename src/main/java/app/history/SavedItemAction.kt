/*
 * Carries out an action on a saved-list entry, chosen by a code fixed at construction: opening
 * rebuilds a media item for the detail screen, and removing rewrites the stored list and refreshes
 * the fragment.
 */
package app.history

import androidx.navigation.fragment.findNavController
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SavedItem
import com.nortano.app.ui.me.MyListFragment
import com.sellania.movies.tv.R
import detail.DetailArgsBuilder

// 0: open the item's details, else: remove it from the saved list
class SavedItemAction(
    val fragment: MyListFragment,
    val action: Int) : (Any?) -> Any {

    override fun invoke(value: Any?): Any {
        when (action) {
            0 -> {
                // A null or non-SavedItem argument makes this cast throw.
                val item = value as SavedItem
                val media = MediaItem(
                    id = item.id,
                    title = item.title,
                    type = item.type,
                    year = item.year,
                    genres = item.genres,
                    posterUrl = item.posterUrl)
                fragment.findNavController().navigate(R.id.detail, DetailArgsBuilder.argsFor(media))
            }
            else -> {
                val item = value as SavedItem
                val store = fragment.store
                // Load, filter and save share the store's lock so other code locking the same
                // store can't interleave and lose this removal; every entry with this id goes, and
                // a missing id saves the list unchanged.
                synchronized(store) {
                    val updated = store.loadEntries().filterNot { it.id == item.id }
                    store.saveList(updated)
                }
                fragment.refresh()
            }
        }
        return Unit
    }
}
