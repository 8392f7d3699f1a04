/*
 * Turns MediaItem rows into fixed-width cards with a title, a meta line led by a tinted type icon,
 * and a cover that loads a remote image over a gradient derived from the item id.
 * onCreateViewHolder inflates the layout, checks that every child view the binding needs is
 * present and sizes the card to the screen. onBindViewHolder then fills those views on each bind.
 * Card taps go to onClick, taps on the download view go to onLongClick, and list diffing uses the
 * shared diffCallback.
 */
package app.home

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.viewbinding.ViewBindings
import coil.dispose
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.data.local.DownloadRecordTransform
import com.nortano.app.databinding.SevenViewBinding
import com.nortano.app.domain.model.MediaItem
import app.downloads.ItemDiffCallback
import com.sellania.movies.tv.R

/** Standard grid/carousel media card. Cover placeholders mirror PosterAdapter. */
class MediaCardAdapter(
    private val onClick: (MediaItem) -> Unit,
) : ListAdapter<MediaItem, DownloadableItemViewHolder>(diffCallback) {

    /**
     * Invoked with the bound item when the card's download view is tapped.
     */
    private val onLongClick = DownloadRecordTransform(13)

    companion object {
        private val diffCallback = ItemDiffCallback<MediaItem>(3)
        // Horizontal inset, in dp, subtracted from the screen width to size each card.
        private const val PARENT_PADDING_DP = 140
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadableItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media_card, parent, false)
        // missingId is moved forward just before each lookup, so when a lookup returns null the
        // exception names exactly the first view the layout lacks.
        var missingId = R.id.backdrop
        val backdrop = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.backdrop)
        if (backdrop != null) {
            missingId = R.id.card
            if (ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.card) != null) {
                missingId = R.id.cover
                val cover = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.cover)
                if (cover != null) {
                    missingId = R.id.download
                    val download = ViewBindings.findChildViewById<FrameLayout>(view, R.id.download)
                    if (download != null) {
                        missingId = R.id.initial
                        val initial = ViewBindings.findChildViewById<TextView>(view, R.id.initial)
                        if (initial != null) {
                            missingId = R.id.meta
                            val meta = ViewBindings.findChildViewById<TextView>(view, R.id.meta)
                            if (meta != null) {
                                missingId = R.id.title
                                val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
                                if (title != null) {
                                    val root = view as FrameLayout
                                    val binding = SevenViewBinding(root, backdrop, cover, download, initial, meta, title)
                                    // Card width is the screen width minus a fixed horizontal inset.
                                    val dm = parent.resources.displayMetrics
                                    // Example: a 1080 px wide screen at density 2.75 loses 140 ×
                                    // 2.75 = 385 px, which gives a 695 px card. A screen narrower
                                    // than the inset would give a negative width, so the width is
                                    // clamped to 0.
                                    val parentWidth = dm.widthPixels - (PARENT_PADDING_DP * dm.density).toInt()
                                    val lp = root.layoutParams
                                    lp.width = if (parentWidth >= 0) parentWidth else 0
                                    root.layoutParams = lp
                                    return DownloadableItemViewHolder(binding, onClick, onLongClick)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a required child is missing, so a holder is created only for layouts
        // that contain all six ids.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onBindViewHolder(holder: DownloadableItemViewHolder, position: Int) {
        val nonNullHolder: DownloadableItemViewHolder = holder
        val item = getItem(position)
        val binding = nonNullHolder.binding
        val root = binding.root as FrameLayout
        val title = binding.sixth as TextView
        val meta = binding.fifth as TextView
        val initial = binding.fourth as TextView
        val cover = binding.second as ShapeableImageView
        title.text = item.title
        meta.text = item.getCardMeta()
        val ctx = root.context
        // Any type equal to TV, ignoring case, gets the TV icon. Every other value, including
        // unexpected ones, falls back to the movie icon.
        val typeIcon = if (item.type.equals("TV", ignoreCase = true)) R.drawable.ic_type_tv else R.drawable.ic_type_movie
        val dp = ctx.resources.displayMetrics.density
        // With density 3, the gap beside the icon is 12 px and the icon below is 45 px square.
        meta.compoundDrawablePadding = (4 * dp).toInt()
        // set tint via CompoundDrawablesRelative drawable's tint
        val dr = ContextCompat.getDrawable(ctx, typeIcon)?.mutate()
        // mutate keeps the tint from reaching other users of the same drawable.
        // setCompoundDrawablesRelative uses the drawable's own bounds, so the bounds are set here
        // before it is attached.
        dr?.let {
            val px = (15 * dp).toInt()
            it.setBounds(0, 0, px, px)
            it.setTint(ContextCompat.getColor(ctx, R.color.text_60))
        }
        meta.setCompoundDrawablesRelative(dr, null, null, null)
        // The cover prefers the poster URL and uses the backdrop URL only when there is no poster.
        val poster = item.posterUrl ?: item.backdropUrl
        val backdrop = item.backdropUrl ?: item.posterUrl
        // Cover gradient derived from the item id.
        val hue = Math.floorMod(item.id.hashCode(), 360).toFloat()
        // floorMod keeps the hue in 0..359 even for negative hash codes. A hash of -30 gives hue
        // 330, and the second stop is (330 + 42) % 360 = 12. The same id always yields the same
        // gradient.
        val colors = intArrayOf(
            Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.4f)),
            Color.HSVToColor(floatArrayOf((hue + 42.0f) % 360.0f, 0.55f, 0.2f)),
        )
        // The gradient is the view background, so it shows while the image loads and whenever no
        // image is set.
        cover.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
        val coverUrl = poster
        if (coverUrl != null) {
            // Crossfade is off, so the loaded image appears at once over the gradient.
            cover.load(coverUrl) { crossfade(false) }
            initial.visibility = View.GONE
        } else {
            // With no URL, any pending load or image left on a recycled view is cleared and the
            // title's first character, upper-cased, stands in. An empty title leaves the letter blank.
            cover.dispose()
            cover.setImageDrawable(null)
            initial.visibility = View.VISIBLE
            initial.text = item.title.take(1).uppercase()
        }
        (binding.first as ShapeableImageView).visibility = View.GONE

        // Listeners are reassigned on every bind so that a recycled card reports the item now at
        // its position.
        root.setOnClickListener { onClick(item) }
        (binding.third as FrameLayout).setOnClickListener { onLongClick(item) }
    }
}
