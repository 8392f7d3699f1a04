package historybinding

import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/** Views of fragment_history. */
class FragmentHistoryBinding(
    val root: LinearLayout,
    val back: ImageButton,
    val clear: ImageButton,
    val empty: LinearLayout,
    val list: RecyclerView,
    val kind: Int,
)
