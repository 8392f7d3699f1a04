/*
 * Tells the list differ how home sections match between updates: identity is decided by subtype
 * and, for most subtypes, by id, while contents are compared with equals. A match on identity but
 * not contents makes the item rebind in place.
 */
package app.home

import androidx.recyclerview.widget.DiffUtil
import com.nortano.app.domain.model.HomeSection

class HomeSectionDiffCallback : DiffUtil.ItemCallback<Any>() {
    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
        return when {
            // Banner and MediaRow match on type alone, so any two of the same type count as one
            // item.
            oldItem is HomeSection.Banner && newItem is HomeSection.Banner -> true
            oldItem is HomeSection.MediaRow && newItem is HomeSection.MediaRow -> true
            oldItem is HomeSection.PosterRow && newItem is HomeSection.PosterRow -> oldItem.id == newItem.id
            oldItem is HomeSection.CategoryRow && newItem is HomeSection.CategoryRow -> oldItem.id == newItem.id
            oldItem is HomeSection.WideRow && newItem is HomeSection.WideRow -> oldItem.id == newItem.id
            oldItem is HomeSection.Promo && newItem is HomeSection.Promo -> oldItem.id == newItem.id
            oldItem is HomeSection.SportRow && newItem is HomeSection.SportRow -> oldItem.id == newItem.id
            oldItem is HomeSection.PostRow && newItem is HomeSection.PostRow -> oldItem.id == newItem.id
            else -> false
        }
    }

    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
        // Both items must be HomeSection, or the casts throw.
        return (oldItem as HomeSection) == (newItem as HomeSection)
    }
}
