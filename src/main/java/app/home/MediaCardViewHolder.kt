package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.RankCategoryItemBinding

/** Holder of an item_wide_card (cover, title) and its click callback. */
class MediaCardViewHolder(val binding: RankCategoryItemBinding, val onClick: Function1<*, *>) :
    RecyclerView.ViewHolder(binding.root as LinearLayout)
