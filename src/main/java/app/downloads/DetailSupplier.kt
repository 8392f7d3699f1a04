/*
 * Acts as a no-argument callback whose integer code chooses between reading the fragment's
 * MediaItem argument, toggling the saved list, sharing, opening the download sheet and going to
 * downloads. Only code 0 returns a real value; the other codes return Unit after their side
 * effect.
 */
package app.downloads

import android.content.Intent
import android.widget.Toast
import androidx.navigation.fragment.findNavController
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SavedItem
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R

class DetailSupplier(val fragment: DetailFragment, val mediaItem: Int) : () -> Any? {

    override fun invoke(): Any? {
        when (mediaItem) {
            // Throws if the fragment has no arguments or if the "media" entry is not a MediaItem.
            0 -> return fragment.requireArguments().getSerializable("media") as MediaItem
            1 -> {
                val store = LocalListStore.myList.get(fragment.requireContext())
                val item = fragment.mediaItem
                // Toggles the item in the saved list; true when it was added
                val added = synchronized(store) {
                    // The read and the write both happen while holding the store's monitor, so
                    // another block synchronized on the same store cannot write in between and
                    // have its change lost.
                    val list = store.loadEntries()
                    // Matching is by id only, and removal filters out every entry with that id.
                    if (list.firstOrNull { it.id == item.id } != null) {
                        store.saveList(list.filter { it.id != item.id })
                        false
                    } else {
                        // New entries go at the end of the list, stamped with the current time in
                        // milliseconds.
                        store.saveList(
                            list + listOf(
                                SavedItem(
                                    item.id,
                                    item.title,
                                    item.posterUrl,
                                    item.type,
                                    item.year,
                                    item.genres,
                                    System.currentTimeMillis()
                                )
                            )
                        )
                        true
                    }
                }
                // The watchlist state is refreshed only after the lock is released; the toast then
                // reports which way the toggle went.
                fragment.refreshWatchlistState()
                Toast.makeText(
                    fragment.requireContext(),
                    if (added) R.string.detail_added else R.string.detail_removed,
                    Toast.LENGTH_SHORT
                ).show()
                return Unit
            }

            2 -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.detail_share_text, fragment.mediaItem.title))
                // Passing a null chooser title leaves the system's default heading.
                fragment.startActivity(Intent.createChooser(intent, null))
                return Unit
            }

            3 -> {
                fragment.showDownloadSheet()
                return Unit
            }

            else -> {
                // Any code above 3 ends up here.
                fragment.findNavController().navigate(R.id.downloads, null, null)
                return Unit
            }
        }
    }
}
