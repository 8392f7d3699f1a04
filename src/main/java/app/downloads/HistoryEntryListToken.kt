/*
 * Holds one history item's binding together with its play and download callbacks for a recycler
 * row.
 */
package app.downloads

import databinding.ItemHistoryBinding
import androidx.recyclerview.widget.RecyclerView

class HistoryEntryListToken(val options: ItemHistoryBinding, onPlay: (Any?) -> Unit, onDownload: (Any?) -> Unit): RecyclerView.ViewHolder(options.root)
{
    val onPlay: (Any?) -> Unit = onPlay;
    val onDownload: (Any?) -> Unit = onDownload
}
