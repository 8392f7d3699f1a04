/* View binding for item_download_folder, one downloads folder row. */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sellania.movies.tv.R

/**
 * Holds the nine views of one downloads-folder row so they are looked up once. Every field is
 * non-null after inflate builds it.
 */
class FolderRowBinding(
    val root: View,
    val titleView: TextView,
    val labelView: TextView,
    val sizeView: TextView,
    val statusView: TextView,
    val typeIcon: ImageView,
    val posterView: ImageView,
    val openView: View,
    val moreButton: View
) {
    companion object {
        /**
         * Inflates with attachToRoot false, so the caller attaches the row and the parent only
         * supplies layout parameters.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): FolderRowBinding {
            val v = inflater.inflate(R.layout.item_download_folder, parent, false)
            // Each lookup ends in !!, so a layout lacking any of the eight ids throws here instead
            // of producing a binding with a null view.
            return FolderRowBinding(
                v, v.findViewById<TextView>(R.id.titleView)!!, v.findViewById<TextView>(R.id.labelView)!!,
                v.findViewById<TextView>(R.id.sizeView)!!, v.findViewById<TextView>(R.id.statusView)!!,
                v.findViewById<ImageView>(R.id.typeIcon)!!, v.findViewById<ImageView>(R.id.posterView)!!,
                v.findViewById<View>(R.id.openView)!!, v.findViewById<View>(R.id.moreButton)!!
            )
        }
    }
}
