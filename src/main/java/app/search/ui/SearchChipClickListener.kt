/*
 * Handles chip taps. Mode 0 selects a hot chip and scrolls the hot list to the same position, so
 * chip index and card position must match. Other modes select a result tab and reload results for
 * the current input.
 */
package app.search.ui

import android.view.View
import com.nortano.app.ui.search.SearchFragment

class SearchChipClickListener(
    private val fragment: SearchFragment,
    private val value: Int,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                fragment.selectedHotIndex = value
                fragment.buildHotTabs()
                fragment.binding!!.hotList.smoothScrollToPosition(value)
            }

            else -> {
                fragment.selectedTabIndex = value
                fragment.buildResultTabs()
                fragment.loadTabResults(fragment.binding!!.searchInput.text.toString())
            }
        }
    }
}
