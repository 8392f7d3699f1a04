/*
 * Holds a saved-list row's bound views together with the open and remove actions, exposed as plain
 * functions.
 */
package app.history

import androidx.recyclerview.widget.RecyclerView
import databinding.ItemSavedBinding

class SavedItemViewHolder(
    val binding: ItemSavedBinding,
    onOpen: SavedItemAction,
    onRemove: SavedItemAction) : RecyclerView.ViewHolder(binding.root) {
    @JvmField
    val onOpen: (Any?) -> Any = onOpen
    @JvmField
    val onRemove: (Any?) -> Any = onRemove
}
