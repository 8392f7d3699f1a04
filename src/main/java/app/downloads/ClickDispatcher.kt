/*
 * Row click listener shared by several adapters: kind names the owner (a holder, an adapter or
 * the tab bar) whose click callback receives the row's item.
 */
package app.downloads

import android.view.View
import app.history.HistoryItemViewHolder
import app.home.BannerViewHolder
import app.home.CategoryViewHolder
import app.home.HomeRowAdapter
import app.home.MediaCardViewHolder
import app.search.ui.SuggestionViewHolder
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.nav.BottomTabBar
import tabs.TabItem

class ClickDispatcher(val kind: Int, val owner: Any, val item: Any?) : View.OnClickListener {

    /**
     * Casts the stored callback to a one-argument function and invokes it with item. A null
     * callback does nothing, and its return value is dropped.
     */
    @Suppress("UNCHECKED_CAST")
    private fun call(callback: Function1<*, *>?) {
        (callback as ((Any?) -> Any?)?)?.invoke(item)
    }

    override fun onClick(v: View) {
        // Each kind casts owner to one fixed type, so a kind paired with the wrong owner throws
        // ClassCastException on click. Every kind not listed treats owner as an
        // EpisodeListAdapter.
        when (kind) {
            2 -> call((owner as BannerViewHolder).onClick)
            3 -> call((owner as CategoryViewHolder).onClick)
            6 -> call((owner as MediaCardViewHolder).onClick)
            8 -> (owner as HistoryItemViewHolder).onClick(item as HistoryEntry)
            9 -> {
                val bar = owner as BottomTabBar
                val tab = item as TabItem
                // The bar's selection is updated before onTabSelected runs, so selectedId already
                // equals the id that listener is given.
                bar.selectedId = tab.id
                bar.onTabSelected?.invoke(tab.id)
            }
            10 -> call((owner as HomeRowAdapter).onClick)
            11 -> (owner as SuggestionViewHolder).onClick(item as MediaItem)
            else -> call((owner as EpisodeListAdapter).owner)
        }
    }
}
