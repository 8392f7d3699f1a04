/*
 * Holds a category row's binding and the callback that receives the tapped row's position.
 */
package app.ranking

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.RankCategoryItemBinding

class RankCategoryViewHolder(val binding: RankCategoryItemBinding, val onClick: (Int) -> Unit) :
    RecyclerView.ViewHolder(binding.root as FrameLayout)
