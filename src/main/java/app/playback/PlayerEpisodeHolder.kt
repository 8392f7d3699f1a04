package app.playback

import app.databinding.ItemPlayerEpisodeBinding
import app.home.HomeRowAdapter
import app.recycler.RowHolder

class PlayerEpisodeHolder(val adapter: HomeRowAdapter, val binding: ItemPlayerEpisodeBinding) : RowHolder(binding.root)
