/* Row holder for a transfer file row (EpisodeListAdapter kind 2). */
package transfer2

import androidx.recyclerview.widget.RecyclerView
import app.downloads.EpisodeListAdapter
import com.sellania.movies.tv.databinding.ItemTransferFileBinding

class TransferFileHolder(val adapter: EpisodeListAdapter, val binding: ItemTransferFileBinding) : RecyclerView.ViewHolder(binding.root)
