/*
 * A view holder that pairs one player episode row's binding with a HomeRowAdapter.
 */
package app.playback

import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemPlayerEpisodeBinding
import app.home.HomeRowAdapter

class PlayerEpisodeHolder(val adapter: HomeRowAdapter, val binding: ItemPlayerEpisodeBinding) : RecyclerView.ViewHolder(binding.root)
