/*
 * Works as a plain no-argument function, so it can be stored as a callback. The index changes
 * before the redraw calls, and onSelect still runs when the row was already selected.
 */
package sport

// Moves the selection to [position], redraws the old and new rows and reports the chosen item.
class SelectionAction(
    val holder: SelectableViewHolder,
    val position: Int
) : () -> Unit {

    override fun invoke() {
        holder.run {
            val previous = selected
            selected = position
            if (previous != position) {
                notifyItemRangeChanged(previous, 1)
                notifyItemRangeChanged(position, 1)
            }
            onSelect(getItem(position), position)
        }
    }
}
