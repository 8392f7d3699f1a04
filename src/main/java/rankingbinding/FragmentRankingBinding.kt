package rankingbinding

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Views of fragment_ranking, in layout id order. */
class FragmentRankingBinding(
    val root: LinearLayout,
    val back: ImageView,
    val categories: RecyclerView,
    val categoryTitle: TextView,
    val empty: LinearLayout,
    val emptyText: TextView,
    val list: RecyclerView,
    val topBar: FrameLayout,
)
