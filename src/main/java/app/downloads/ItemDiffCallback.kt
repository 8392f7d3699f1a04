/*
 * One DiffUtil callback for the app's list adapters; kind names the item type each adapter shows,
 * and items are the same when their stable key matches.
 */
package app.downloads

import androidx.recyclerview.widget.DiffUtil
import app.downloads2.DownloadFolder
import app.history.DayHeaderItem
import app.history.HistoryEntryItem
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SavedItem
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportPost

class ItemDiffCallback<T : Any>(val kind: Int) : DiffUtil.ItemCallback<T>() {

    private fun key(item: Any): Any? = when (item) {
        is DownloadFolder -> item.key
        is Category -> item.seed
        is MediaItem -> item.id
        is HistoryEntry -> item.key
        is HistoryEntryItem -> item.entry.key
        is DayHeaderItem -> item.label
        is SavedItem -> item.id
        is SportMatch -> item.id
        is SportPost -> item.id
        else -> item
    }

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem.javaClass == newItem.javaClass && key(oldItem) == key(newItem)

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem
}
