/*
 * Lists history entries directly, one row per entry with no day headers. g inflates
 * item_me_history and checks that its children are present, and f binds the entry's title,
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
import com.sellania.movies.tv.R
import app.downloads.ClickDispatcher
import app.downloads.ItemDiffCallback
import q5.d0_2
import q5.h1_2
import saved.ItemSavedBinding

class MeHistoryAdapter(@JvmField val onClick: CallbackDispatcher) :
    d0_2<HistoryEntry, h1_2>(DIFF_CALLBACK) {

    override fun g(parent: ViewGroup, viewType: Int): h1_2 {
        val view = a0.t_2.f(parent, R.layout.item_me_history, parent, false)
        // missingId tracks the id being looked up, so the exception names the first absent child,
        // checked in the order art, progress, title.
        var missingId = R.id.art
        val art = a0.e_2.y(view, R.id.art) as ShapeableImageView?
        if (art != null) {
            missingId = R.id.progress
            val progress = a0.e_2.y(view, R.id.progress) as ProgressBar?
            if (progress != null) {
                missingId = R.id.title
                val title = a0.e_2.y(view, R.id.title) as TextView?
                if (title != null) {
                    val layout = view as LinearLayout
                    val binding = ItemSavedBinding(layout, art, progress, title)
                    return HistoryItemViewHolder(binding, onClick)
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun f(holder: h1_2, position: Int) {
        val h = holder as HistoryItemViewHolder
        val e: HistoryEntry = m(position)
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
            val loader = y6.a_2.a(art.context)
            val request = i7.i(art.context)
            request.c = posterUrl
            request.c(art)
            request.b(0)
            loader.b(request.a())
        } else {
            art.setImageDrawable(null)
        }
        (b.rootView as LinearLayout).setOnClickListener(ClickDispatcher(8, h, e))
    }

    companion object {
        @JvmField
        val DIFF_CALLBACK = ItemDiffCallback<HistoryEntry>(8)
    }
}
