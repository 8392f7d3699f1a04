package app.search.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.ItemSearchHotCardBinding
import com.nortano.app.domain.model.MediaItem

/** One hot-search card: a titled, iconed list of ranked items. */
data class SearchCardModel(val title: String, val icon: Int, val items: List<MediaItem>)

/** A hot-search section: its title string resource and icon. */
data class SectionSpec(val title: Int, val icon: Int)

class SearchCardViewHolder(val binding: ItemSearchHotCardBinding) : RecyclerView.ViewHolder(binding.root)

/** Placeholder row shown while results load. */
class SkeletonViewHolder(view: View) : RecyclerView.ViewHolder(view)

/** Row and download taps of a search result: mode 0 opens, 1 downloads. */
class SearchResultClickListener(val holder: SearchResultViewHolder, val item: MediaItem, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) = if (mode == 0) holder.onClick(item) else holder.onDownload(item)
}
