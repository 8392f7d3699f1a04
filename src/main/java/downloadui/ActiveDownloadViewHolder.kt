/* Row holder for one running, paused or failed download: onAction pauses/resumes, onMore opens its menu. */
package downloadui

import androidx.recyclerview.widget.RecyclerView
import databinding.ActivityBinding

class ActiveDownloadViewHolder(
    val binding: ActivityBinding,
    val onAction: (Any?) -> Any?,
    val onMore: (Any?, Any?) -> Unit
) : RecyclerView.ViewHolder(binding.root)
