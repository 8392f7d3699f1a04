package rows

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView

/** Binding of item_sport_post. */
class ItemSavedBinding(
    val root: LinearLayout,
    val cover: ShapeableImageView,
    val meta: TextView,
    val title: TextView,
)
