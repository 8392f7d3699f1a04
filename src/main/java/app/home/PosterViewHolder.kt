/*
 * Holds a poster card binding and the click callback it was built with. The binding root must be a
 * ConstraintLayout, or the cast fails.
 */
package app.home

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.SixViewBinding
import com.nortano.app.domain.model.MediaItem

class PosterViewHolder(
    val binding: SixViewBinding,
    val onClick: (MediaItem) -> Unit,
) : RecyclerView.ViewHolder(binding.root as ConstraintLayout)
