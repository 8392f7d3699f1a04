/*
 * Holds the views of one active-download row as lateinit fields that are set after inflation.
 * Reading any field before it is set throws.
 */
package databinding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Views of item_download_active. */
class ActivityBinding {
    lateinit var root: LinearLayout
    lateinit var action: ImageView
    lateinit var detail: TextView
    lateinit var more: ImageView
    lateinit var overlay: ImageView
    lateinit var poster: ImageView
    lateinit var progress: ProgressBar
    lateinit var size: TextView
    lateinit var status: TextView
    lateinit var title: TextView
}
