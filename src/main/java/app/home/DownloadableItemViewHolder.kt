/*
 * Holder keeping an item binding plus separate click and download callbacks, with no setup of its
 * own.
 */
package app.home

import android.widget.FrameLayout
import item.ItemBinding

class DownloadableItemViewHolder(
    val binding: ItemBinding,
    val onClick: (Any?) -> Unit,
    val onDownload: (Any?) -> Unit,
) : recycler.BaseViewHolder(binding.root as FrameLayout)
