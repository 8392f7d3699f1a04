package bindings

import android.widget.ImageButton
import android.widget.LinearLayout

/** Back button and content column of fragment_privacy and fragment_settings. */
class PrivacyBinding(val root: LinearLayout, val back: ImageButton, val content: LinearLayout)
