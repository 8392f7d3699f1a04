/*
 * Wraps an inflated fragment_search root and looks up each named child exactly once, at
 * construction, into read-only properties.
 */
package com.nortano.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.R

/** Views of fragment_search. */
class FragmentSearchBinding(val root: LinearLayout) {
    /**
     * requireViewById throws IllegalArgumentException for a missing id. A layout lacking any of
     * these views therefore fails while the binding is being built, not at first use.
     */
    private fun <T : View> find(id: Int): T = ViewCompat.requireViewById(root, id)

    val back: ImageView = find(R.id.back)
    val searchInput: EditText = find(R.id.searchInput)
    val clearButton: ImageView = find(R.id.clearButton)
    val voiceButton: ImageView = find(R.id.voiceButton)
    val searchButton: TextView = find(R.id.searchButton)
    val hotSection: LinearLayout = find(R.id.hotSection)
    val hotTabs: LinearLayout = find(R.id.hotTabs)
    val hotList: RecyclerView = find(R.id.hotList)
    val suggestionList: RecyclerView = find(R.id.suggestionList)
    val resultsSection: LinearLayout = find(R.id.resultsSection)
    val resultTabs: LinearLayout = find(R.id.resultTabs)
    val skeletonList: RecyclerView = find(R.id.skeletonList)
    val resultsList: RecyclerView = find(R.id.resultsList)
    val emptyText: TextView = find(R.id.emptyText)
    val errorView: LinearLayout = find(R.id.errorView)
    val errorText: TextView = find(R.id.errorText)

    companion object {
        // Inflates without attaching to parent, which only lends layout params. The cast fails
        // unless the layout's root is a LinearLayout.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): FragmentSearchBinding =
            FragmentSearchBinding(inflater.inflate(R.layout.fragment_search, parent, false) as LinearLayout)
    }
}
