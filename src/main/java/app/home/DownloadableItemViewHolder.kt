/*
 * Holder keeping an item binding plus separate click and download callbacks, with no setup of its
 * own.
 */
package app.home

import androidx.recyclerview.widget.RecyclerView
import android.widget.FrameLayout
import com.nortano.app.databinding.SevenViewBinding
import com.nortano.app.domain.model.MediaItem

class DownloadableItemViewHolder(
    val binding: SevenViewBinding,
    val onClick: (MediaItem) -> Unit,
    val onDownload: (Any?) -> Any?,
) : RecyclerView.ViewHolder(binding.root as FrameLayout)
