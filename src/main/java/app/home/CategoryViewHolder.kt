/*
 * Row holder for a category card, keeping its binding and click callback.
 */
package app.home

import androidx.recyclerview.widget.RecyclerView
import app.dispatch.RankCategoryItemBinding
import com.google.android.material.card.MaterialCardView

class CategoryViewHolder(val binding: RankCategoryItemBinding, val onClick: Function1<*, *>) :
    RecyclerView.ViewHolder(binding.root as MaterialCardView)
