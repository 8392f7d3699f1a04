/*
 * Binds either category cards (viewType 0) or wide media cards (any other viewType) through a
 * diffing adapter. The constructor picks the diff callback. onCreateViewHolder inflates the
 * matching layout and wraps its views in a shared binding type. onBindViewHolder fills in text,
 * images and click dispatch. Images load from a URL through the picture loader. Without a URL,
 * categories get a hue gradient and media items a blur-hash placeholder. The adapter-wide
 * viewType, not the per-position one, decides every branch.
 */
package app.home

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dispatch.RankCategoryItemBinding
import android.view.LayoutInflater
import androidx.viewbinding.ViewBindings
import app.downloads.ClickDispatcher
import app.downloads.ItemDiffCallback
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.google.android.material.card.MaterialCardView
import com.nortano.app.data.local.BlurHashDecoder
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.MediaItem
import com.sellania.movies.tv.R

class HomeListAdapter(
    val onClick: Function1<*, *>,
    val viewType: Int
) : ListAdapter<Any, RecyclerView.ViewHolder>(if (viewType == 1) WIDE_CARD_DIFF else CATEGORY_DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Branches on the constructor's viewType; the parameter of the same name is not consulted.
        when (this.viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
                // missingId tracks the view looked up last, so the exception names whichever
                // required child was absent. For example, if art exists but name does not, it
                // reports R.id.name.
                var missingId = R.id.art
                val art = ViewBindings.findChildViewById<View>(view, R.id.art) as ImageView?
                if (art != null) {
                    missingId = R.id.name
                    val name = ViewBindings.findChildViewById<View>(view, R.id.name) as TextView?
                    if (name != null) {
                        return CategoryViewHolder(
                            RankCategoryItemBinding(view as MaterialCardView, art, name, 21),
                            onClick,
                        )
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wide_card, parent, false)
                var missingId = R.id.cover
                val cover = ViewBindings.findChildViewById<View>(view, R.id.cover) as ImageView?
                if (cover != null) {
                    missingId = R.id.title
                    val title = ViewBindings.findChildViewById<View>(view, R.id.title) as TextView?
                    if (title != null) {
                        return MediaCardViewHolder(
                            RankCategoryItemBinding(view as LinearLayout, cover, title, 25),
                            onClick,
                        )
                    }
                }
                throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                // The cast relies on onCreateViewHolder having built a CategoryViewHolder for the
                // same adapter-wide viewType.
                holder as CategoryViewHolder
                val category = getItem(position) as Category
                val art = holder.binding.firstView as ImageView
                (holder.binding.secondView as TextView).text = category.name
                // With a URL, the image loads asynchronously into art. Otherwise the drawable is
                // cleared, so a recycled holder does not keep an earlier category's image.
                val imageUrl = category.imageUrl
                if (imageUrl != null) {
                    val loader = Coil.imageLoader(art.context)
                    val request = ImageRequest.Builder(art.context)
                    request.data(imageUrl)
                    request.target(art)
                    request.crossfade(0)
                    loader.enqueue(request.build())
                } else {
                    art.dispose()
                    art.setImageDrawable(null)
                    val seed = category.seed
                    // floorMod keeps the hue in 0..359 even for negative hash codes. A hash of -10
                    // gives hue 350, and the second stop's hue becomes (350 + 42) % 360 = 32.
                    val hue = Math.floorMod(seed.hashCode(), 360).toFloat()
                    art.background = GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(
                            Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.40f)),
                            Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.20f)),
                        ),
                    )
                }
                (holder.binding.root as MaterialCardView).setOnClickListener(ClickDispatcher(3, holder, category))
            }
            else -> {
                holder as MediaCardViewHolder
                val item = getItem(position) as MediaItem
                val cover = holder.binding.firstView as ImageView
                val card: View = holder.binding.root as LinearLayout
                (holder.binding.secondView as TextView).text = item.title

                // A null decode result leaves no placeholder. The poster URL falls back to the
                // backdrop URL.
                val placeholder = BlurHashDecoder.getBlurHashBitmap(18, item.blurHash)
                    ?.let { BitmapDrawable(card.resources, it) }

                val urlPoster = item.posterUrl ?: item.backdropUrl
                if (urlPoster != null) {
                    val loader = Coil.imageLoader(cover.context)
                    val request = ImageRequest.Builder(cover.context)
                    request.data(urlPoster)
                    request.target(cover)
                    request.crossfade(0)
                    // The decoded blur bitmap is shown while the remote image loads.
                    if (placeholder != null) {
                        request.placeholder(placeholder)
                    }
                    loader.enqueue(request.build())
                } else {
                    cover.dispose()
                    cover.setImageDrawable(placeholder)
                }

                // The listener is rebuilt on every bind, so it carries the item now at this
                // position rather than an earlier one.
                card.setOnClickListener(ClickDispatcher(6, holder, item))
            }
        }
    }

    companion object {
        /**
         * Shared diff callbacks, one per card kind, reused by every adapter instance.
         */
        val CATEGORY_DIFF = ItemDiffCallback<Any>(2)

        val WIDE_CARD_DIFF = ItemDiffCallback<Any>(5)
    }
}
