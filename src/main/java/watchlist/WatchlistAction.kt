package watchlist

import android.view.View
import android.widget.TextView

/** Single-content row binding: [root] and its [content] view (the root itself for a plain text row). */
class WatchlistAction(val root: View, val content: View, val kind: Int, val flag: Boolean) {
    val textView: TextView get() = content as TextView
}
