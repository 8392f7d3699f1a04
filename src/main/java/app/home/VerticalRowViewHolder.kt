/*
 * Lays out a vertical list of sport items through a SportAdapter built from the click handler,
 * attached once when the holder is created.
 */
package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.RankCategoryItemBinding
import sport.SportAdapter

class VerticalRowViewHolder(
    val binding: RankCategoryItemBinding,
    onClick: HomeActionHandler
) : RecyclerView.ViewHolder(binding.root as LinearLayout) {
    val adapter = SportAdapter(onClick, 1)

    init {
        (binding.recyclerView as RecyclerView).apply {
            layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@VerticalRowViewHolder.adapter
            // With no item animator, updates are drawn immediately instead of animated.
            itemAnimator = null
        }
    }
}
