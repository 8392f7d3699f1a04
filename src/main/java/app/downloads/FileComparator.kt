/* Row holder for an episode download row (EpisodeListAdapter kind 0). */
package app.downloads

import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.databinding.ItemDownloadEpisodeBinding

class FileComparator(val adapter: EpisodeListAdapter, val binding: ItemDownloadEpisodeBinding) : RecyclerView.ViewHolder(binding.root)
