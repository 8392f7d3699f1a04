package cards

import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView

/** Binding of item_sport_card. */
class ItemSportCardBinding(
    val root: LinearLayout,
    val art: ShapeableImageView,
    val away: TextView,
    val crestAway: ShapeableImageView,
    val crestHome: ShapeableImageView,
    val home: TextView,
    val status: TextView,
    val versus: TextView,
)
