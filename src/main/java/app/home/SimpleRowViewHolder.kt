/*
 * Shows a horizontal strip of media cards, with a MediaCardAdapter created from the click handler
 * and attached to the bound list once at construction.
 */
package app.home

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import watchlist.WatchlistAction

class SimpleRowViewHolder(
    binding: WatchlistAction,
    onClick: HomeActionHandler
) : RecyclerView.ViewHolder(binding.root as RecyclerView) {

    val adapter = MediaCardAdapter(onClick)

    init {
        (binding.content as RecyclerView).apply {
            layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@SimpleRowViewHolder.adapter
            // Item changes show up at once, without animation.
            itemAnimator = null
        }
    }
}
