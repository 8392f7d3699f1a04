/*
 * Handles a tap on a suggested query. Mode 0 writes the query into the search box with the cursor
 * at the end and submits it. Any other mode detaches the error view's listener and loads tab
 * results for the query.
 */
package app.search.ui

import android.view.View
import com.nortano.app.ui.search.SearchFragment

class SuggestionClickListener(
    private val fragment: SearchFragment,
    private val query: String,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val value = query
                fragment.binding!!.searchInput.setText(value)
                fragment.binding!!.searchInput.setSelection(value.length)
                fragment.submitSearch(value)
            }

            else -> {
                fragment.binding!!.errorView.setOnClickListener(null)
                fragment.loadTabResults(query)
            }
        }
    }
}
