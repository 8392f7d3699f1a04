/*
 * Feeds DownloadFolder items to a RecyclerView. Each new row inflates a FolderRowBinding into a
 * FolderViewHolder that carries the adapter's three callbacks, and binding delegates to the
 * holder's bind.
 */
package app.downloads2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.databinding.FolderRowBinding
import app.downloads.DispatchFunction
import app.downloads.ItemDiffCallback

class FolderAdapter(
    val onOpen: FolderAction,
    val onMore: DispatchFunction,
    val onSave: FolderAction
) : ListAdapter<DownloadFolder, FolderViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return FolderViewHolder(
            FolderRowBinding.inflate(inflater, parent),
            onOpen,
            onMore,
            onSave
        )
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        // getItem reads from the list last submitted to this ListAdapter, so rows follow each
        // submitList update.
        holder.bind(getItem(position))
    }

    companion object {
        val DIFF_CALLBACK = ItemDiffCallback<DownloadFolder>(1)
    }
}
