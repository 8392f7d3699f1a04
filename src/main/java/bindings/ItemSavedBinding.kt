/* View binding for fragment_download_folder. */
package bindings

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Takes the root and its three child views already built; it looks nothing up itself.
 */
class ItemSavedBinding(val root: LinearLayout, val back: ImageButton, val list: RecyclerView, val title: TextView)
