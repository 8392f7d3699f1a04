/*
 * A title row that wraps one HistoryEntry for the history list.
 */
package app.history

import com.nortano.app.domain.model.HistoryEntry

/** Title row in the history list. */
data class HistoryEntryItem(@JvmField val entry: HistoryEntry) : ResourceInfo {
    override fun toString(): String = "Title(entry=$entry)"
}
