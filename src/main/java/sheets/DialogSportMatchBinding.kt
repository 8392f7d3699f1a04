package sheets

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView

/** Binding of dialog_sport_match. */
class DialogSportMatchBinding(
    val root: LinearLayout,
    val away: TextView,
    val crestAway: ShapeableImageView,
    val crestHome: ShapeableImageView,
    val home: TextView,
    val kickoff: TextView,
    val league: TextView,
    val leagueLogo: ImageView,
    val note: TextView,
    val score: TextView,
    val status: TextView,
    val watch: TextView,
)
