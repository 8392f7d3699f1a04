/*
 * Shows the saved My List entries in a three-column grid, with an empty state when there are none.
 * The store and adapter are set in onViewCreated and used by refresh, which onResume calls, so the
 * list reloads every time the screen returns to the foreground. The adapter's continue and remove
 * callbacks are SavedItemAction instances, and the binding exists only between onCreateView and
 * onDestroyView.
 */
package com.nortano.app.ui.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import androidx.navigation.fragment.findNavController
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.domain.model.SavedItem
import com.sellania.movies.tv.R
import app.history.SavedItemAction
import app.history.SavedItemAdapter
import imaging.HandlerAdapter
import saved.ItemSavedBinding

/** My List: the user's saved titles shown as a grid. */
class MyListFragment : BaseFragment() {

    private var binding: ItemSavedBinding? = null
    /**
     * Assigned in onViewCreated, which runs before onResume, so refresh always finds it
     * initialized.
     */
    lateinit var store: LocalListStore<SavedItem>
    private lateinit var adapter: SavedItemAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_my_list, container, false)

        // Binds the children in layout order; the first missing one aborts with its resource name.
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id),
                )

        val back = requireChild<ImageButton>(R.id.back)
        val empty = requireChild<LinearLayout>(R.id.empty)
        val grid = requireChild<RecyclerView>(R.id.grid)
        // The layout root must be a LinearLayout, otherwise this cast throws.
        val root = view as LinearLayout
        binding = ItemSavedBinding(root, back, empty, grid)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        store = LocalListStore.myList.get(requireContext())
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root, HandlerAdapter(13))
        binding!!.back.setOnClickListener { findNavController().navigateUp() }
        // A new adapter is built for each created view, matching the adapter detach in
        // onDestroyView.
        adapter = SavedItemAdapter(
            onOpen = SavedItemAction(this, 0),
            onRemove = SavedItemAction(this, 1),
        )
        binding!!.grid.layoutManager = GridLayoutManager(requireContext(), 3)
        binding!!.grid.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Exactly one of the empty view and the grid is visible: an empty list shows the empty view
     * and hides the grid, any entry does the reverse.
     */
    fun refresh() {
        val items = store.loadEntries()
        adapter.submitList(items)
        binding!!.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding!!.grid.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        // Detaches the adapter from the grid before the binding reference is dropped.
        binding!!.grid.adapter = null
        binding = null
        super.onDestroyView()
    }
}
