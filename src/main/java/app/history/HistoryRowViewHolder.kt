/*
 * Holds the history row binding together with the play, open and remove actions. The actions are
 * stored as plain (HistoryEntry) -> Unit functions so the row's click listeners can call them.
 */
package app.history

import android.widget.LinearLayout
import com.nortano.app.domain.model.HistoryEntry
import databinding.ItemHistoryRowBinding
import androidx.recyclerview.widget.RecyclerView

/** View holder for a history title row and its play, open and remove actions. */
class HistoryRowViewHolder(
    @JvmField val binding: ItemHistoryRowBinding,
    onPlay: HistoryActions,
    onOpen: HistoryActions,
    onRemove: HistoryActions,
) : RecyclerView.ViewHolder(binding.rootView as LinearLayout) {

    @JvmField val onPlay: (HistoryEntry) -> Unit = onPlay
    @JvmField val onOpen: (HistoryEntry) -> Unit = onOpen
    @JvmField val onRemove: (HistoryEntry) -> Unit = onRemove
}
