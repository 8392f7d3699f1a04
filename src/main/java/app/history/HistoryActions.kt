/*
 * Runs one of three actions on a history entry, chosen by the mode fixed at construction: mode 0
 * plays it, mode 1 opens its details and any other mode removes it. The adapters receive one
 * instance per mode and call it from row clicks, so a single class serves all three buttons.
 */
package app.history

import android.widget.Toast
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.me.HistoryFragment
import com.nortano.app.ui.player.PlayerActivity
import androidx.navigation.fragment.NavHostFragment
import com.sellania.movies.tv.R
import detail.DetailArgsBuilder

/** Play, open-details or remove action on a history entry, picked by [mode]. */
class HistoryActions(
    @JvmField val fragment: HistoryFragment,
    @JvmField val mode: Int,
) : (HistoryEntry) -> Unit {

    override fun invoke(entry: HistoryEntry) {
        when (mode) {
            0 -> {
                // The resume position, season and episode are taken from the entry, so playback
                // continues where the entry left off.
                fragment.startActivity(PlayerActivity.newIntent(fragment.requireContext(), entry.subjectId, entry.title, entry.season, entry.episode, entry.positionMs, entry.posterUrl, entry.type))
            }
            1 -> {
                val item = MediaItem(
                    entry.subjectId,
                    entry.title,
                    entry.type,
                    entry.year,
                    genres = entry.genres,
                    posterUrl = entry.posterUrl,
                )
                // Only the fields copied into the MediaItem reach the detail screen.
                NavHostFragment.findNavController(fragment).navigate(R.id.detail, DetailArgsBuilder.argsFor(item), null)
            }
            else -> {
                val store = fragment.store
                val key = entry.key
                // The load, filter and save run under the store's lock, so another writer
                // synchronizing on the store cannot slip in between them. Every entry sharing the
                // key is dropped, duplicates included.
                synchronized(store) {
                    store.saveList(store.loadEntries().filterTo(ArrayList()) { it.key != key })
                }
                // The list is reloaded after the save, so it reflects the store without this
                // entry.
                fragment.loadHistory()
                Toast.makeText(fragment.requireContext(), R.string.history_removed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
