package databinding

import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.imageview.ShapeableImageView

/** Views of item_saved (one My List card). */
class ItemSavedBinding(val root: ConstraintLayout, val cover: ShapeableImageView, val remove: ImageButton, val title: TextView)
