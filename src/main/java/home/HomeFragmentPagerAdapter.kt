/*
 * Serves one feed page per home tab, keyed by tab id, so saved page fragments follow their tab
 * when the list changes.
 */
package home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.home.FeedFragment
import app.home.HomeTab

/** One FeedFragment page per home tab, created with argument `tab_id`. */
class HomeFragmentPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle, private var tabs: List<HomeTab>) :
    FragmentStateAdapter(fm, lifecycle) {

    fun setTabs(list: List<HomeTab>) {
        // An equal list returns early, so the pages are not rebuilt.
        if (list == tabs) return
        tabs = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = tabs.size

    override fun getItemId(position: Int) = tabs[position].id.toLong()

    /**
     * Matches the ids from getItemId, letting the adapter tell which saved pages still belong to a
     * tab.
     */
    override fun containsItem(itemId: Long) = tabs.any { it.id.toLong() == itemId }

    override fun createFragment(position: Int): Fragment =
        FeedFragment().apply { arguments = android.os.Bundle().apply { putInt("tab_id", tabs[position].id) } }
}
