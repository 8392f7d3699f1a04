package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout

/** Views of fragment_home. */
class LockHolder(
    val root: FrameLayout,
    val coinBalance: TextView,
    val coinChip: LinearLayout,
    val header: LinearLayout,
    val pager: ViewPager2,
    val searchHint: TextView,
    val searchPill: LinearLayout,
    val tabStrip: TabLayout,
    val topScrim: View,
) {
    /** The pager again, under the field name com.sellania.mobile.HomeIntegration reads. */
    @JvmField val d: ViewPager2 = pager
    /** The search hint, where LiveScoresPoller rotates the default titles. */
    val title: TextView get() = searchHint
}
