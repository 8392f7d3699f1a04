/*
 * Suggestion row holder that keeps its binding and the click handler so that binding code can
 * reach them.
 */
package app.search.ui

import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.SuggestionItemBinding

class SuggestionViewHolder(
    val binding: SuggestionItemBinding,
    val onClick: SearchResultActionHandler
) : RecyclerView.ViewHolder(binding.root)
