/*
 * Steps a banner pager one page forward, wrapping after the last page, and re-posts itself on the
 * pager every five seconds.
 */
package autoscroll

import androidx.viewpager2.widget.ViewPager2
import app.home.BannerViewHolder2

/** Advances a banner carousel one page (wrapping) and re-posts itself. */
class AutoScrollTask(val holder: BannerViewHolder2, val kind: Int) : Runnable {
    override fun run() {
        val pager = holder.binding.content as ViewPager2
        val count = holder.adapter.itemCount
        if (count > 1 && pager.isAttachedToWindow) {
            // With 3 pages, page 2 wraps to (2+1)%3 = 0.
            holder.currentPosition = (pager.currentItem + 1) % count
            pager.setCurrentItem(holder.currentPosition, true)
        }
        pager.postDelayed(this, INTERVAL_MS)
    }

    companion object {
        const val INTERVAL_MS = 5000L
    }
}
