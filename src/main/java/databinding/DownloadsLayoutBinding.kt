/* View binding for fragment_downloads. */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.R

class DownloadsLayoutBinding(
    val root: ScrollView,
    val activeList: LinearLayout,
    val available: TextView,
    val chipLocal: TextView,
    val chipMoviebox: TextView,
    val chipReceived: TextView,
    val downloadedList: LinearLayout,
    val downloadingHeader: LinearLayout,
    val downloadingTitle: TextView,
    val emptyState: LinearLayout,
    val findSources: TextView,
    val forYou: RecyclerView,
    val forYouHeader: TextView,
    val localEmpty: TextView,
    val localList: LinearLayout,
    val manage: TextView,
    val transfer: LinearLayout
) {
    val moreButton: View get() = root.findViewById<View>(R.id.moreButton)!!
}
