/*
 * Holds the binding of an item_me_history row together with the click action that receives the
 * row's HistoryEntry.
 */
package app.history

import android.widget.LinearLayout
import app.support.CallbackDispatcher
import com.nortano.app.domain.model.HistoryEntry
import androidx.recyclerview.widget.RecyclerView
import saved.ItemSavedBinding

/** Row of the item_me_history layout: poster, title and watch progress. */
class HistoryItemViewHolder(
    @JvmField val binding: ItemSavedBinding,
    onClick: CallbackDispatcher,
) : RecyclerView.ViewHolder(binding.rootView as LinearLayout) {

    @JvmField val onClick: (HistoryEntry) -> Any? = onClick
}
