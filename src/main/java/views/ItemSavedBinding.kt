package views

import android.widget.LinearLayout
import android.widget.TextView

/** Binding of dialog_transfer_guide: title, body, button label and page dots. */
class ItemSavedBinding(
    val root: LinearLayout,
    val dotRow: LinearLayout,
    val thirdText: TextView,
    val secondText: TextView,
    val firstText: TextView,
)
