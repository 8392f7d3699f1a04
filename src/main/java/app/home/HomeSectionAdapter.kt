/*
 * Renders the home feed. Each HomeSection subtype maps to a view type number. onCreateViewHolder
 * inflates a layout and wraps its views in a binding and holder for that number, and
 * onBindViewHolder pushes the section's data into that holder's nested adapters and views. The
 * click handlers given to the constructor are handed to the holders, so taps reach
 * HomeActionHandler or ArgumentReader. maxBannerHeight and bannerTopPadding are read only when a
 * banner binds, so they must be set before then to take effect, and every bind ends by handing the
 * adapter, holder and position to HomePromo.bind.
 */
package app.home

import android.graphics.Typeface
import autoscroll.AutoScrollTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.dispatch.RankCategoryItemBinding
import com.nortano.app.databinding.FeedBinding
import com.nortano.app.databinding.SevenViewBinding
import com.nortano.app.databinding.SixViewBinding
import com.nortano.app.domain.model.HomeSection
import com.sellania.mobile.HomePromo
import com.sellania.movies.tv.R
import databinding.TabStripBinding
import fonts.FontLoader
import item.ItemBinding
import watchlist.WatchlistAction

/**
 * Feed list over [HomeSection]s, one view type per section kind (0 banner, 1 media row, 2
 * categories, 3 poster shelf, 4 wide row, 5 posts, 6 sport, 7 promo).
 */
class HomeSectionAdapter(
    val onBanner: HomeActionHandler,
    val onCategory: HomeActionHandler,
    val onPoster: HomeActionHandler,
    val onSport: HomeActionHandler,
    val onMedia: HomeActionHandler,
    val onPromo: ArgumentReader,
) : ListAdapter<Any, RecyclerView.ViewHolder>(HomeSectionDiffCallback()) {
    /**
     * This is the height in pixels given to the banner root on each bind, and it is also passed as
     * the banner adapter's selectedSeason. It stays 0 until set.
     */
    var maxBannerHeight = 0
    /**
     * It is passed to the banner adapter as selectedEpisode on each banner bind.
     */
    var bannerTopPadding = 0

    /**
     * The when has no else, so HomeSection is sealed. These numbers must match the branches of
     * onCreateViewHolder, where 7 falls to the else branch.
     */
    override fun getItemViewType(position: Int) = when (getItem(position) as HomeSection) {
        is HomeSection.Banner -> 0
        is HomeSection.MediaRow -> 1
        is HomeSection.CategoryRow -> 2
        is HomeSection.PosterRow -> 3
        is HomeSection.WideRow -> 4
        is HomeSection.PostRow -> 5
        is HomeSection.SportRow -> 6
        is HomeSection.Promo -> 7
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the holder's view itself.
        fun inflate(res: Int) = LayoutInflater.from(parent.context).inflate(res, parent, false)
        return when (viewType) {
            0 -> inflate(R.layout.item_home_banner).let { BannerViewHolder2(WatchlistAction(it, it.findViewById<ViewPager2>(R.id.pager)!!, 0, false), onBanner) }
            1 -> inflate(R.layout.item_home_list).let { SimpleRowViewHolder(WatchlistAction(it, it, 1, false), onMedia) }
            2 -> inflate(R.layout.item_home_categories).let { ItemBinding(it, it.findViewById<RecyclerView>(R.id.list)!!) }.let { HorizontalRowViewHolder(it, onCategory) }
            // The same poster handler serves both item taps and the see-all link.
            3 -> ShelfViewHolder(shelf(inflate(R.layout.item_home_shelf)), onPoster, onPoster)
            // The wide row reuses the shelf layout, and its chip strip is hidden at bind.
            4 -> RowViewHolder(shelf(inflate(R.layout.item_home_shelf)), onMedia)
            5 -> inflate(R.layout.item_home_posts).let {
                // Posts go to the sport handler, whose SportPost branch plays the post's video.
                VerticalRowViewHolder(RankCategoryItemBinding(it, it.findViewById<TextView>(R.id.title)!!, it.findViewById<RecyclerView>(R.id.list)!!, 5), onSport)
            }
            6 -> inflate(R.layout.item_home_sport).let {
                RowsViewHolder(SixViewBinding(it, it.findViewById<TextView>(R.id.title)!!, it.findViewById<RecyclerView>(R.id.list)!!,
                    it.findViewById<RecyclerView>(R.id.tiles)!!, it.findViewById<View>(R.id.header)!!, it.findViewById<View>(R.id.more)!!), onSport)
            }
            else -> PromoViewHolder(FeedBinding(inflate(R.layout.item_home_promo) as LinearLayout), onPromo)
        }
    }

    /**
     * Every id must exist in the shelf layout, because a missing one makes the !! assertions throw
     * when the holder is created.
     */
    private fun shelf(v: View) = SevenViewBinding(v, v.findViewById<View>(R.id.header)!!, v.findViewById<TextView>(R.id.title)!!,
        v.findViewById<TextView>(R.id.more)!!, v.findViewById<RecyclerView>(R.id.list)!!, v.findViewById<View>(R.id.chipScroll)!!,
        v.findViewById<LinearLayout>(R.id.chips)!!)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val section = getItem(position) as HomeSection) {
            is HomeSection.Banner -> (holder as BannerViewHolder2).let { h ->
                val pager = h.binding.content as ViewPager2
                h.binding.root.layoutParams.height = maxBannerHeight
                h.adapter.selectedSeason = maxBannerHeight
                h.adapter.selectedEpisode = bannerTopPadding
                h.adapter.items = section.items
                // Items are replaced wholesale, so this undiffed inner adapter needs the full
                // refresh.
                h.adapter.notifyDataSetChanged()
                com.sellania.mobile.TvEdition.heroItems(h, section.items)
                // The pending scroll is cancelled before a new one is posted, so rebinding never
                // stacks several auto-scroll callbacks, and the interval restarts.
                pager.removeCallbacks(h.autoScrollTask)
                pager.postDelayed(h.autoScrollTask, AutoScrollTask.INTERVAL_MS)
            }
            is HomeSection.MediaRow -> (holder as SimpleRowViewHolder).adapter.submitList(section.items)
            is HomeSection.CategoryRow -> (holder as HorizontalRowViewHolder).adapter.submitList(section.categories)
            is HomeSection.PosterRow -> (holder as ShelfViewHolder).let { h ->
                bindHeader(h.binding, section.title) { h.onSeeAll(section) }
                h.posterAdapter.submitList(section.items)
                bindChips(h, section)
            }
            is HomeSection.WideRow -> (holder as RowViewHolder).let { h ->
                bindHeader(h.binding, section.title, null)
                (h.binding.fifth).visibility = View.GONE
                h.adapter.submitList(section.items)
            }
            is HomeSection.PostRow -> (holder as VerticalRowViewHolder).let { h ->
                (h.binding.firstView as TextView).text = section.title.orEmpty()
                h.adapter.submitList(section.posts)
            }
            is HomeSection.SportRow -> (holder as RowsViewHolder).let { h ->
                (h.binding.first as TextView).text = section.title.orEmpty()
                // The holder keeps the matches itself as well as giving them to its card adapter.
                h.items = section.matches
                h.cardAdapter.submitList(section.matches)
                h.sectionAdapter.submitList(section.tiles)
            }
            is HomeSection.Promo -> (holder as PromoViewHolder).let { h ->
                h.binding.root.findViewById<TextView>(R.id.title)!!.text = section.title
                h.binding.root.findViewById<TextView>(R.id.more)!!.text = section.cta
                h.binding.root.setOnClickListener { onPromo.invoke() }
            }
        }
        HomePromo.bind(this, holder, position)
    }

    private fun bindHeader(b: SevenViewBinding, title: String?, onMore: (() -> Unit)?) {
        (b.second as TextView).text = title.orEmpty()
        // Holders are recycled, so with no action the link is hidden and its listener cleared,
        // which leaves no click from an earlier row.
        b.third.visibility = if (onMore == null) View.GONE else View.VISIBLE
        b.third.setOnClickListener(onMore?.let { f -> View.OnClickListener { f() } })
    }

    /** Chip strip of a poster shelf: each chip swaps the shelf to that chip's items. */
    private fun bindChips(h: ShelfViewHolder, row: HomeSection.PosterRow) {
        val strip = TabStripBinding(h.binding.sixth as LinearLayout)
        val container = strip.tabContainer as LinearLayout
        // A recycled holder still carries the previous row's chips, so they are removed first.
        container.removeAllViews()
        h.binding.fifth.visibility = if (row.chips.size > 1) View.VISIBLE else View.GONE
        // With zero or one chip, for example chips = ["All"], the strip stays hidden and no chips
        // are built.
        if (row.chips.size <= 1) return
        val ctx = container.context
        val bold: Typeface? = FontLoader.load(ctx, R.font.mulish_bold)
        val regular: Typeface? = FontLoader.load(ctx, R.font.mulish_regular)
        // One ResultCallback, holding the row's chipItems and this holder, is shared by every
        // chip's listener.
        val onSelect = ResultCallback(0, row.chipItems, h)
        row.chips.forEachIndexed { i, chip ->
            val tv = LayoutInflater.from(ctx).inflate(R.layout.item_home_chip, container, false) as TextView
            tv.text = chip
            // Each bind resets the selection to the first chip in bold. The rest use the regular
            // face, which may be null.
            tv.isSelected = i == 0
            tv.typeface = if (i == 0) bold else regular
            tv.setOnClickListener(TabClickListener(strip, onSelect, i, bold, regular))
            container.addView(tv)
        }
    }
}
