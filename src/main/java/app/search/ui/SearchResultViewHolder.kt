/*
 * Result row holder that carries the row binding and both item handlers, so listeners built during
 * binding can reach them.
 */
package app.search.ui

import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.SearchResultItemBinding

class SearchResultViewHolder(
    val binding: SearchResultItemBinding,
    val onClick: SearchResultActionHandler,
    val onDownload: SearchResultActionHandler
) : RecyclerView.ViewHolder(binding.root)
