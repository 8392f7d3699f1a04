/*
 * Shows one home row as a horizontally scrolling list, feeding a HomeListAdapter that is created
 * once per holder and reused across binds.
 */
package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import item.ItemBinding

class HorizontalRowViewHolder(
    val binding: ItemBinding,
    onClick: HomeActionHandler
) : RecyclerView.ViewHolder(binding.root as LinearLayout) {

    val adapter = HomeListAdapter(onClick, 0)

    init {
        (binding.recyclerView as RecyclerView).apply {
            layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@HorizontalRowViewHolder.adapter
            // Without an item animator, list updates are drawn at once with no change animations.
            itemAnimator = null
        }
    }
}
