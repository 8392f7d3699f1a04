/*
 * Inflates the menu row layout and wraps its icon and four text views. The Context overload picks
 * an inflater and delegates to the LayoutInflater one.
 */
package rows

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sellania.movies.tv.R

/** One menu row (item_menu_row) of the Me and Settings screens. */
class FeedBinding(
    val root: View,
    val icon: ImageView,
    val title: TextView,
    val value: TextView,
    val caption: TextView,
    val status: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): FeedBinding {
            // Inflated against parent for layout params but not attached, so the caller adds root
            // itself.
            val v = inflater.inflate(R.layout.item_menu_row, parent, false)
            return FeedBinding(v, v.findViewById<ImageView>(R.id.icon)!!, v.findViewById<TextView>(R.id.title)!!, v.findViewById<TextView>(R.id.value)!!,
                v.findViewById<TextView>(R.id.caption)!!, v.findViewById<TextView>(R.id.status)!!)
        }

        /**
         * A null context falls back to the parent's context.
         */
        fun inflate(context: Context?, parent: ViewGroup): FeedBinding = inflate(LayoutInflater.from(context ?: parent.context), parent)
    }
}
