/*
 * Hosts a home-screen banner carousel: a ViewPager2 paged by a HomeRowAdapter built from the click
 * handler, plus an auto-scroll task bound to this holder.
 */
package app.home

import androidx.recyclerview.widget.RecyclerView
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import autoscroll.AutoScrollTask
import watchlist.WatchlistAction

class BannerViewHolder2(
    val binding: WatchlistAction,
    onClick: HomeActionHandler
) : RecyclerView.ViewHolder(binding.root as FrameLayout) {

    val adapter = HomeRowAdapter(onClick)
    var currentPosition = 0
    val autoScrollTask = AutoScrollTask(this, 20)

    init {
        (binding.content as ViewPager2).apply {
            adapter = this@BannerViewHolder2.adapter
            // Keeps one page on each side laid out ahead of swiping.
            offscreenPageLimit = 1
        }
    }
}
