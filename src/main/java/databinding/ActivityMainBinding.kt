/*
 * Inflates activity_main and wraps its root, nav host and bottom tab bar in one holder.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import com.nortano.app.ui.nav.BottomTabBar
import com.sellania.movies.tv.R

/** Views of activity_main: the nav host and the bottom tab bar (`content`). */
class ActivityMainBinding(val root: LinearLayout, val navHost: FragmentContainerView, val content: BottomTabBar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated with no parent and not attached, so the caller attaches root itself.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Both lookups use !!, so a layout without nav_host or bottom_nav fails here.
            return ActivityMainBinding(root, root.findViewById<FragmentContainerView>(R.id.nav_host)!!, root.findViewById<BottomTabBar>(R.id.bottom_nav)!!)
        }
    }
}
