/*
 * Holds a ranked category row binding and its click callback. The binding root must be a
 * LinearLayout for the cast to succeed.
 */
package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.dispatch.RankCategoryItemBinding
import com.nortano.app.domain.model.MediaItem

class ClickableViewHolder(val binding: RankCategoryItemBinding, val onClick: (MediaItem) -> Unit) :
    RecyclerView.ViewHolder(binding.root as LinearLayout)
