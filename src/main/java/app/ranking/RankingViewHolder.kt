/*
 * Holds one ranking row's binding together with the row-tap and download callbacks that
 * RankingAdapter wires to its views.
 */
package app.ranking

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.domain.model.MediaItem
import he.FolderRowBinding

class RankingViewHolder(
    val binding: FolderRowBinding,
    val onClick: (MediaItem) -> Unit,
    val onDownload: (MediaItem) -> Unit,
) : RecyclerView.ViewHolder(binding.root as LinearLayout)
