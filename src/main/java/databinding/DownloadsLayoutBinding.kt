/* View binding for fragment_downloads; rows go into container (activeList) and folderContainer (downloadedList). */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.R

/**
 * Holds the downloads screen's views, all passed in by the caller. Root is a ScrollView, so the
 * whole screen, row containers included, scrolls as one.
 */
class DownloadsLayoutBinding(
    val root: ScrollView,
    val container: LinearLayout,
    val availableText: TextView,
    val chipLocal: TextView,
    val movieboxTab: TextView,
    val chipReceived: TextView,
    val folderContainer: LinearLayout,
    val downloadingHeader: LinearLayout,
    val downloadingText: TextView,
    val emptyState: LinearLayout,
    val findSources: TextView,
    val forYou: RecyclerView,
    val forYouHeader: TextView,
    val localEmpty: TextView,
    val localList: LinearLayout,
    val manage: TextView,
    val transfer: LinearLayout
) {
    /**
     * Looked up from root on every read rather than stored, and throws if the layout has no
     * moreButton.
     */
    val moreButton: View get() = root.findViewById<View>(R.id.moreButton)!!
}
