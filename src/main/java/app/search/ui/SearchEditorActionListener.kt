/*
 * Submits the search box text when the keyboard's search action fires, returning true to consume
 * it; every other action returns false and keeps its default handling.
 */
package app.search.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.nortano.app.ui.search.SearchFragment

class SearchEditorActionListener(private val fragment: SearchFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            fragment.submitSearch(fragment.binding!!.searchInput.text.toString())
            return true
        }
        return false
    }
}
