/*
 * Lists history entries directly, one row per entry with no day headers. onCreateViewHolder
 * inflates item_me_history and checks that its children are present, and onBindViewHolder binds the entry's title,
 * progress and poster art, then routes row clicks to the dispatcher given at construction.
 */
package app.history

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.support.CallbackDispatcher
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.domain.model.HistoryEntry
import android.view.LayoutInflater
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.sellania.movies.tv.R
import app.downloads.ClickDispatcher
import app.downloads.ItemDiffCallback
import saved.ItemSavedBinding

class MeHistoryAdapter(@JvmField val onClick: CallbackDispatcher) :
    ListAdapter<HistoryEntry, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_me_history, parent, false)
        // missingId tracks the id being looked up, so the exception names the first absent child,
        // checked in the order art, progress, title.
        var missingId = R.id.art
        val art = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.art)
        if (art != null) {
            missingId = R.id.progress
            val progress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress)
            if (progress != null) {
                missingId = R.id.title
                val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
                if (title != null) {
                    val layout = view as LinearLayout
                    val binding = ItemSavedBinding(layout, art, progress, title)
                    return HistoryItemViewHolder(binding, onClick)
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as HistoryItemViewHolder
        val e: HistoryEntry = getItem(position)
        val b = h.binding
        (b.title as TextView).text = e.title
        (b.progress as ProgressBar).progress = e.percent
        val art = b.art as ShapeableImageView
        // Placeholder gradient whose hue is derived from the subject id.
        val hk = Math.floorMod(e.subjectId.hashCode(), 360).toFloat()
        // floorMod keeps the hue within 0..359 for a negative hash code; the second hue is 42
        // further on, so 340 gives 22.
        val primary = Color.HSVToColor(floatArrayOf(hk, 0.42f, 0.40f))
        val secondary = Color.HSVToColor(floatArrayOf((hk + 42f) % 360f, 0.55f, 0.20f))
        art.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(primary, secondary))
        // Clearing the image when there is no poster leaves only the gradient showing.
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
        (b.rootView as LinearLayout).setOnClickListener(ClickDispatcher(8, h, e))
    }

    companion object {
        @JvmField
        val DIFF_CALLBACK = ItemDiffCallback<HistoryEntry>(8)
    }
}
