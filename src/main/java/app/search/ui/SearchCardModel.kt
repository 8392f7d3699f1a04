package app.search.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.ItemSearchHotCardBinding
import com.nortano.app.domain.model.MediaItem

/** One hot-search card: a titled, iconed list of ranked items. */
data class SearchCardModel(val title: Int, val icon: Int, val items: List<MediaItem>)

class SearchCardViewHolder(val binding: ItemSearchHotCardBinding) : RecyclerView.ViewHolder(binding.root)

/** Placeholder row shown while results load. */
class SkeletonViewHolder(view: View) : RecyclerView.ViewHolder(view)
