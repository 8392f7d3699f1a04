/* View binding for item_download_resolution. */
package chip

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Holds the row root with its crown icon and label, already built.
 */
class ChipBinding(val root: LinearLayout, val crown: ImageView, val label: TextView)
