/*
 * Drives two unrelated lists through one adapter, chosen by constructor: banner pages of media
 * items (mode 0) and player episode rows (mode 1). Items sit in a plain list that callers replace,
 * with no diffing. Banner binding sizes the cover from selectedSeason minus selectedEpisode and
 * loads a backdrop over a hue gradient. Episode binding highlights the row whose season and
 * episode match the two selection fields. Every bound row gets a ClickDispatcher carrying its
 * holder or the adapter, plus its item.
 */
package app.home

import androidx.recyclerview.widget.RecyclerView
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.callbacks.LoadCallback
import app.databinding.ItemPlayerEpisodeBinding
import app.dispatch.RankCategoryItemBinding
import android.view.LayoutInflater
import androidx.viewbinding.ViewBindings
import app.downloads.ClickDispatcher
import coil.Coil
import app.player.EpisodeClickHandler
import app.playback.PlayerEpisode
import app.playback.PlayerEpisodeHolder
import coil.dispose
import coil.request.ImageRequest
import com.nortano.app.domain.model.MediaItem
import com.sellania.mobile.HomeChrome
import com.sellania.movies.tv.R

class HomeRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 0: banner pages, 1: player episodes
    val mode: Int
    val onClick: Function1<*, *>
    /**
     * Must hold MediaItem entries in mode 0 and PlayerEpisode entries in mode 1, because binding
     * casts each position to that type.
     */
    var items: List<Any?>

    // Banner mode sizes pages from their difference; episode mode marks the current episode with them.
    var selectedSeason: Int = 0
    var selectedEpisode: Int = 0

    /**
     * Banner constructor: starts with an empty mutable list and both selection fields at 0.
     */
    constructor(onClick: Function1<*, *>) : super() {
        this.mode = 0
        this.onClick = onClick
        this.items = ArrayList<Any?>()
    }

    /**
     * Episode constructor: both selection fields start at -1 rather than 0.
     */
    constructor(onClick: EpisodeClickHandler) : super() {
        this.mode = 1
        this.onClick = onClick
        this.items = emptyList()
        this.selectedSeason = -1
        this.selectedEpisode = -1
    }

    override fun getItemCount(): Int = when (mode) {
        0 -> items.size
        else -> items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        when (mode) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner_page, parent, false)
                // Checks run in order, blur then cover. The first absent view is named in the
                // exception.
                var missingId = R.id.blur
                val blur = ViewBindings.findChildViewById<View>(view, R.id.blur) as ImageView?
                if (blur != null) {
                    missingId = R.id.cover
                    val cover = ViewBindings.findChildViewById<View>(view, R.id.cover) as ImageView?
                    if (cover != null) {
                        return BannerViewHolder(
                            RankCategoryItemBinding(view as FrameLayout, blur, cover, 20),
                            onClick
                        )
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_player_episode, parent, false)
                // Required views are checked in order: mark, runtime, then title. The exception
                // names the first one not found.
                var missingId = R.id.mark
                val mark = ViewBindings.findChildViewById<View>(view, R.id.mark) as ImageView?
                if (mark != null) {
                    missingId = R.id.runtime
                    val runtime = ViewBindings.findChildViewById<View>(view, R.id.runtime) as TextView?
                    if (runtime != null) {
                        missingId = R.id.title
                        val title = ViewBindings.findChildViewById<View>(view, R.id.title) as TextView?
                        if (title != null) {
                            val binding = ItemPlayerEpisodeBinding(view as LinearLayout, mark, runtime, title)
                            // The holder keeps this adapter, so binding can read the current
                            // selection fields from it.
                            return PlayerEpisodeHolder(this, binding)
                        }
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                holder as BannerViewHolder
                val item = items[position] as MediaItem
                val binding = holder.binding
                // The difference becomes the cover height in pixels, floored at 1. Values 600 and
                // 200 give 400, while equal or inverted values give 1.
                val bannerHeight = (selectedSeason - selectedEpisode).coerceAtLeast(1)
                val cover = binding.secondView as ImageView
                // Fresh bottom-gravity params on each bind replace whatever the recycled view
                // carried.
                cover.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    bannerHeight,
                    Gravity.BOTTOM,
                )
                val backdropUrl = item.backdropUrl ?: item.posterUrl
                val seed = item.id
                // The hue is derived from the item id, as in the category gradient. The gradient
                // sits behind the image and shows until the image arrives.
                val hue = Math.floorMod(seed.hashCode(), 360).toFloat()
                cover.background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(
                        Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.40f)),
                        Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.20f)),
                    ),
                )
                cover.scaleType = ImageView.ScaleType.CENTER_CROP
                if (backdropUrl != null) {
                    val loader = Coil.imageLoader(cover.context)
                    val request = ImageRequest.Builder(cover.context)
                    request.data(backdropUrl)
                    request.target(cover)
                    request.crossfade(250)
                    request.listener(LoadCallback(holder, 25))
                    loader.enqueue(request.build())
                } else {
                    // With no URL, both the cover and the blur view are cleared, so a recycled
                    // page shows only the gradient.
                    cover.dispose()
                    cover.setImageDrawable(null)
                    (binding.firstView as ImageView).setImageDrawable(null)
                }
                val root: View = binding.root as FrameLayout
                root.setOnClickListener(ClickDispatcher(2, holder, item))
                HomeChrome.bindBanner(root, item.id, position)
            }
            else -> {
                holder as PlayerEpisodeHolder
                val episode = items[position] as PlayerEpisode
                val adapter = holder.adapter
                val binding = holder.binding
                val context = binding.root.context
                val title = binding.title
                // The episode code is formatted from the season and episode numbers through a
                // string resource.
                title.text = context.getString(R.string.player_episode_code, episode.season, episode.episode)
                val runtimeSeconds = episode.runtimeSeconds
                // Runtime is shown in whole minutes by integer division: 1500 seconds gives 25 and
                // 90 gives 1. Zero or negative values leave the text empty.
                val runtimeText = if (runtimeSeconds > 0) {
                    context.getString(R.string.player_episode_runtime, runtimeSeconds / 60)
                } else {
                    null
                }
                binding.runtime.text = runtimeText ?: ""
                // A row is selected only when both its season and episode equal the adapter's
                // fields. Selected rows show the mark and use the accent title color; others hide
                // the mark and turn white.
                val selected = episode.season == adapter.selectedSeason && episode.episode == adapter.selectedEpisode
                binding.mark.visibility = if (selected) View.VISIBLE else View.GONE
                title.setTextColor(Color.parseColor(if (selected) "#FF2DEF96" else "#FFFFFFFF"))
                // This dispatcher receives the adapter rather than the holder, together with the
                // episode.
                binding.root.setOnClickListener(ClickDispatcher(10, adapter, episode))
            }
        }
    }
}
