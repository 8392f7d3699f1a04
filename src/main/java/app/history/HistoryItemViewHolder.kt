/*
 * Holds the binding of an item_me_history row together with the click action that receives the
 * row's HistoryEntry.
 */
package app.history

import android.widget.LinearLayout
import app.support.CallbackDispatcher
import com.nortano.app.domain.model.HistoryEntry
import q5.h1_2
import saved.ItemSavedBinding

/** Row of the item_me_history layout: poster, title and watch progress. */
class HistoryItemViewHolder(
    @JvmField val binding: ItemSavedBinding,
    onClick: CallbackDispatcher,
) : h1_2(binding.rootView as LinearLayout) {

    @JvmField val onClick: (HistoryEntry) -> Unit = onClick
}
