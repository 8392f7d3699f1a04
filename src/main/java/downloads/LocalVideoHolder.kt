/* Row holder for one local video; onClick plays it. */
package downloads

import androidx.recyclerview.widget.RecyclerView
import app.downloads2.LocalVideo
import databinding.LocalVideoItemBinding

class LocalVideoHolder(val view: LocalVideoItemBinding, val onClick: (LocalVideo) -> Unit) : RecyclerView.ViewHolder(view.root)
