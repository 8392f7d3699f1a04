/*
 * Lists suggested items by title through a ListAdapter that diffs with its own ItemDiffCallback
 * instance. The handler passed to the constructor is stored in every holder. Each bind sets a new
 * ClickDispatcher on the row, built from that holder and the current item.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.nortano.app.databinding.SuggestionItemBinding
import com.nortano.app.domain.model.MediaItem
import app.downloads.ClickDispatcher
import app.downloads.ItemDiffCallback
import com.sellania.movies.tv.R

class SuggestionAdapter(
    private val onClick: SearchResultActionHandler
) : ListAdapter<MediaItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        val DIFF_CALLBACK = ItemDiffCallback<MediaItem>(10)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val viewHolder = holder as SuggestionViewHolder
        val item = getItem(i)
        val binding = viewHolder.binding
        binding.title.text = item.title
        // Rebuilt on every bind so a recycled row dispatches with its current item rather than one
        // shown earlier.
        binding.root.setOnClickListener(ClickDispatcher(11, viewHolder, item))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_suggest, parent, false)
        // A layout without the title view fails here with the ID's resource name; its root must be
        // a LinearLayout.
        val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.title))
            )
        val root = view as LinearLayout
        val itemBinding = SuggestionItemBinding(root, title)
        return SuggestionViewHolder(itemBinding, onClick)
    }

}
