/*
 * Holds one shelf row whose fourth binding view is a horizontal poster list driven by its own
 * PosterAdapter, which receives item clicks. onSeeAll is kept for callers.
 */
package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.SevenViewBinding

class ShelfViewHolder(
    val binding: SevenViewBinding,
    onClick: HomeActionHandler,
    val onSeeAll: HomeActionHandler,
) : RecyclerView.ViewHolder(binding.root as LinearLayout) {
    val posterAdapter = PosterAdapter(onClick)
    /**
     * The item animator is removed, so list updates apply directly without change animations.
     */
    init { binding.run { val posters = fourth as RecyclerView; posters.layoutManager = LinearLayoutManager((root as LinearLayout).context, LinearLayoutManager.HORIZONTAL, false); posters.adapter = posterAdapter; posters.itemAnimator = null } }
}
