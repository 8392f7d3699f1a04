/* Row holder for an episode tile (EpisodeListAdapter kind 1) with its tap and download callbacks. */
package app.downloads

import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.databinding.ItemEpisodeTileBinding

class EpisodeTileHolder(
    val binding: ItemEpisodeTileBinding,
    val onTileClick: EpisodeTileCallback,
    val onDownloadClick: EpisodeTileCallback
) : RecyclerView.ViewHolder(binding.root)
