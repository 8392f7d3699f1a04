/*
 * Shows history as one list that mixes DayHeaderItem headers and HistoryEntryItem title rows.
 * getItemViewType maps each item's class to a view type, onCreateViewHolder inflates the matching
 * holder for that type and onBindViewHolder fills it from the item at the position. The three actions given at construction are handed to every
 * row holder, and changes between lists are worked out by the shared DIFF_CALLBACK.
 */
package app.history

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.binding.TextItemBinding
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.sellania.movies.tv.R
import databinding.ItemHistoryRowBinding
import app.downloads.ItemDiffCallback
import timeformat.TimeFormat

/** History rows grouped under day headers. */
class HistoryListAdapter(
    @JvmField val onPlay: HistoryActions,
    @JvmField val onOpen: HistoryActions,
    @JvmField val onRemove: HistoryActions,
) : ListAdapter<ResourceInfo, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    /**
     * Headers get type 0 and rows get type 1; onCreateViewHolder and onBindViewHolder rely on this pairing when they cast the
     * holder.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is DayHeaderItem -> TYPE_HEADER
        is HistoryEntryItem -> TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.item_history_header, parent, false)
                ?: throw NullPointerException("rootView")
            val tv = view as TextView
            // The header layout's root must itself be a TextView, because the cast throws
            // otherwise.
            return TextViewHolder(TextItemBinding(tv))
        }
        val view = inflater.inflate(R.layout.item_history_row, parent, false)
        // missingId always holds the id being looked up, so the exception names the first child
        // that is absent, checked in the order art, more, play, progress, remaining, subtitle,
        // title; for example, a layout without play reports R.id.play.
        var missingId = R.id.art
        val art = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.art)
        if (art != null) {
            missingId = R.id.more
            val more = ViewBindings.findChildViewById<ImageButton>(view, R.id.more)
            if (more != null) {
                missingId = R.id.play
                val play = ViewBindings.findChildViewById<ImageButton>(view, R.id.play)
                if (play != null) {
                    missingId = R.id.progress
                    val progress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress)
                    if (progress != null) {
                        missingId = R.id.remaining
                        val remaining = ViewBindings.findChildViewById<TextView>(view, R.id.remaining)
                        if (remaining != null) {
                            missingId = R.id.subtitle
                            val subtitle = ViewBindings.findChildViewById<TextView>(view, R.id.subtitle)
                            if (subtitle != null) {
                                missingId = R.id.title
                                val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
                                if (title != null) {
                                    val layout = view as LinearLayout
                                    val binding = ItemHistoryRowBinding(layout, art, more, play, progress, remaining, subtitle, title)
                                    return HistoryRowViewHolder(binding, onPlay, onOpen, onRemove)
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is DayHeaderItem -> {
                val h = holder as TextViewHolder
                (h.binding.root as TextView).text = item.label
            }
            is HistoryEntryItem -> {
                val h = holder as HistoryRowViewHolder
                val e = item.entry
                val b = h.binding
                val title = b.title as TextView
                val remaining = b.remaining as TextView
                val art = b.art as ShapeableImageView
                title.text = e.title
                val subtitle = b.subtitle as TextView
                val episodeLabel = e.episodeLabel
                val started = e.positionMs > 0L
                // The subtitle depends on whether playback has started and on whether there is an
                // episode label; for example, positionMs 0 with label "S1E2" shows "S1E2 · Not
                // open", while positionMs 5000 with percent 40 and no label shows "40% watched".
                subtitle.text = when {
                    !started && episodeLabel.isNotEmpty() -> "$episodeLabel · Not open"
                    !started -> "Not open"
                    episodeLabel.isNotEmpty() -> "$episodeLabel · ${e.percent}% watched"
                    else -> "${e.percent}% watched"
                }
                // An unknown duration (0 or less) gives empty text, an unstarted entry shows the
                // full duration and a started one shows the time left.
                remaining.text = when {
                    e.durationMs <= 0L -> ""
                    e.positionMs <= 0L -> TimeFormat.duration(e.durationMs)
                    else -> TimeFormat.duration(e.remainingMs)
                }
                // Empty text hides the view entirely, so no blank space is left in the row.
                remaining.visibility = if (remaining.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                (b.progress as ProgressBar).progress = e.percent
                // Placeholder gradient whose hue is derived from the subject id.
                val hk = Math.floorMod(e.subjectId.hashCode(), 360).toFloat()
                // floorMod keeps the hue in 0..359 even for a negative hash code, and the second
                // hue is shifted by 42 and wrapped; a hash of -10 gives 350 and then 32.
                val primary = Color.HSVToColor(floatArrayOf(hk, 0.42f, 0.40f))
                val secondary = Color.HSVToColor(floatArrayOf((hk + 42f) % 360f, 0.55f, 0.20f))
                art.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(primary, secondary))
                // Without a poster the image is cleared, so only the gradient background shows and
                // no image set earlier on this view remains.
                if (e.posterUrl != null) {
                    val posterUrl = e.posterUrl
                    val loader = art.context.imageLoader
                    val request = ImageRequest.Builder(art.context)
                    request.data(posterUrl)
                    request.target(art)
                    request.crossfade(false)
                    loader.enqueue(request.build())
                } else {
                    art.dispose()
                    art.setImageDrawable(null)
                }
                (b.rootView as LinearLayout).setOnClickListener(HistoryEntryClickListener(h, e, 0))
                (b.play as ImageButton).setOnClickListener(HistoryEntryClickListener(h, e, 1))
                (b.more as ImageButton).setOnClickListener(HistoryEntryClickListener(h, e, 2))
            }
        }
    }

    companion object {
        /**
         * The view type values returned by c and checked in g.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1

        /**
         * One callback instance serves every instance of this adapter.
         */
        @JvmField
        val DIFF_CALLBACK = ItemDiffCallback<ResourceInfo>(7)
    }
}
