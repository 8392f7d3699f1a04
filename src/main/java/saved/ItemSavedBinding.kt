package saved

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/** Root and three children: back, empty, grid of fragment_my_list, or art, progress, title of item_me_history. */
class ItemSavedBinding(val root: LinearLayout, private val first: View, private val second: View, private val third: View) {
    val rootView: LinearLayout get() = root
    val back: View get() = first
    val empty: View get() = second
    val grid: RecyclerView get() = third as RecyclerView
    val art: View get() = first
    val progress: View get() = second
    val title: View get() = third
}
