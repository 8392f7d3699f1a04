/*
 * Row holder for a category card, keeping its binding and click callback.
 */
package app.home

import app.dispatch.RankCategoryItemBinding
import app.recycler.RowHolder
import com.google.android.material.card.MaterialCardView

class CategoryViewHolder(val binding: RankCategoryItemBinding, val onClick: Function1<*, *>) :
    RowHolder(binding.root as MaterialCardView)
