/*
 * Turns MediaItem rows into poster cards showing a title, an optional 1-based rank, an optional
 * language tag and a cover. onCreateViewHolder checks that each required child view exists before
 * building the binding. onBindViewHolder fills those views and layers a blur-hash placeholder and
 * a remote image over a gradient derived from the id. Card taps go to onClick.
 */
package app.home

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.viewbinding.ViewBindings
import coil.dispose
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.data.local.BlurHashDecoder
import com.nortano.app.databinding.SixViewBinding
import com.nortano.app.domain.model.MediaItem
import app.downloads.ItemDiffCallback
import com.sellania.movies.tv.R

/** Rank-badged poster card used inside horizontal shelves. */
class PosterAdapter(
    private val onClick: (MediaItem) -> Unit,
) : ListAdapter<MediaItem, PosterViewHolder>(diffCallback) {

    /** Whether to show the position rank badge. */
    var showRank: Boolean = true

    companion object {
        private val diffCallback = ItemDiffCallback<MediaItem>(4)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        // missingId tracks the view about to be looked up, so the exception names the first id the
        // layout lacks.
        var missingId = R.id.cover
        val cover = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.cover)
        if (cover != null) {
            missingId = R.id.initial
            val initial = ViewBindings.findChildViewById<TextView>(view, R.id.initial)
            if (initial != null) {
                missingId = R.id.language
                val language = ViewBindings.findChildViewById<TextView>(view, R.id.language)
                if (language != null) {
                    missingId = R.id.rank
                    val rank = ViewBindings.findChildViewById<TextView>(view, R.id.rank)
                    if (rank != null) {
                        missingId = R.id.title
                        val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
                        if (title != null) {
                            val binding = SixViewBinding(view as ConstraintLayout, cover, initial, language, rank, title)
                            return PosterViewHolder(binding, onClick)
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
        val item = getItem(position)
        // showRank is read only at bind time. Changing it affects cards as they are next bound,
        // not cards already on screen.
        val showRank = this.showRank
        val binding = holder.binding
        val root = binding.root as ConstraintLayout
        val title = binding.fifth as TextView
        val language = binding.third as TextView
        val cover = binding.first as ShapeableImageView
        val initial = binding.second as TextView
        val rank = binding.fourth as TextView
        title.text = item.title
        initial.text = item.title.take(1).uppercase()
        rank.visibility = if (showRank) View.VISIBLE else View.GONE
        // Ranks are 1-based: position 0 shows 1, and position 9 shows 10.
        if (showRank) rank.text = (position + 1).toString()
        // The tag is hidden only for a null language. An empty string still shows an empty tag.
        language.visibility = if (item.language != null) View.VISIBLE else View.GONE
        language.text = item.language.orEmpty()
        // Cover gradient derived from the item id.
        val hue = Math.floorMod(item.id.hashCode(), 360).toFloat()
        // Uses the same scheme as the media cards. A hash of 725 gives hue 725 mod 360 = 5 and a
        // second stop of 47.
        val colors = intArrayOf(
            Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.4f)),
            Color.HSVToColor(floatArrayOf((hue + 42.0f) % 360.0f, 0.55f, 0.2f)),
        )
        cover.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
        // When the decoder returns null there is no placeholder, and only the gradient shows
        // beneath the cover.
        val placeholder = BlurHashDecoder.getBlurHashBitmap(45, item.blurHash)
            ?.let { BitmapDrawable(root.resources, it) }
        val url = item.posterUrl
        if (url != null) {
            cover.load(url) {
                crossfade(false)
                // The placeholder is passed to Coil only when one exists; otherwise the gradient
                // background shows during loading.
                if (placeholder != null) {
                    placeholder(placeholder)
                }
            }
        } else {
            // Without a URL, the placeholder becomes the final image. If it is null, this clears
            // any image left from a recycled card.
            cover.dispose()
            cover.setImageDrawable(placeholder)
        }
        // Reassigned on every bind so that a recycled card reports its current item.
        root.setOnClickListener { onClick(item) }
    }
}
