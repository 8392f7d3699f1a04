package databinding

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Binding of activity_transfer. */
class TrafficQuotaViewBinding(
    val root: LinearLayout,
    val back: ImageButton,
    val empty: LinearLayout,
    val emptyLabel: TextView,
    val help: ImageButton,
    val list: RecyclerView,
    val receive: LinearLayout,
    val send: LinearLayout,
    val tabLocal: TextView,
    val tabMoviebox: TextView,
    val tabReceived: TextView,
)
