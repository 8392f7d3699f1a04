/*
 * Holds the receive screen's views as lateinit fields that other code assigns one by one. Reading
 * any field before it is assigned throws.
 */
package bindings

import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.view.PreviewView

/** Binding of activity_transfer_receive, filled field by field. */
class ActivityBinding {
    lateinit var root: FrameLayout
    lateinit var back: ImageButton
    lateinit var manual: TextView
    lateinit var preview: PreviewView
    lateinit var progressAction: TextView
    lateinit var progressHint: TextView
    lateinit var progressLabel: TextView
    /**
     * statusText is a second name for progressLabel, not a separate view.
     */
    val statusText: TextView get() = progressLabel
    lateinit var progressPanel: LinearLayout
    lateinit var progressSpinner: ProgressBar
    lateinit var scanUi: LinearLayout
}
