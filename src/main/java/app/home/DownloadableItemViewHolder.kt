/*
 * Holder keeping an item binding plus separate click and download callbacks, with no setup of its
 * own.
 */
package app.home

import androidx.recyclerview.widget.RecyclerView
import android.widget.FrameLayout
import item.ItemBinding

class DownloadableItemViewHolder(
    val binding: ItemBinding,
    val onClick: (Any?) -> Unit,
    val onDownload: (Any?) -> Unit,
) : RecyclerView.ViewHolder(binding.root as FrameLayout)
