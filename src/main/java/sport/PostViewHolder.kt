/*
 * Holds a post row's binding and the callback that receives its SportPost on click.
 */
package sport

import com.nortano.app.domain.model.SportPost
import rows.ItemSavedBinding
import androidx.recyclerview.widget.RecyclerView

class PostViewHolder(
    val binding: ItemSavedBinding,
    val onClick: (SportPost) -> Unit
) : RecyclerView.ViewHolder(binding.root)
