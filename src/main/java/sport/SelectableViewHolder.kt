package sport

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** List adapter with one selected row; SelectionAction moves the selection and reports it. */
abstract class SelectableViewHolder(diff: DiffUtil.ItemCallback<Any>) : ListAdapter<Any, RecyclerView.ViewHolder>(diff) {
    var selected = 0

    abstract fun onSelect(item: Any, position: Int)

    public override fun getItem(position: Int): Any = super.getItem(position)
}
