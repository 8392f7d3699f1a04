package views

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Binding of activity_transfer_send. */
class SendActivityBinding(
    val root: LinearLayout,
    val address: TextView,
    val back: ImageButton,
    val count: TextView,
    val qr: ImageView,
    val stop: TextView,
)
