/*
 * Holds one home row and sets up its carousel once, at construction, so the list in the fourth
 * binding view and its HomeListAdapter are reused across binds.
 */
package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.SevenViewBinding

/** One home row with a horizontal carousel. */
class RowViewHolder(
    val binding: SevenViewBinding,
    onClick: HomeActionHandler,
) : RecyclerView.ViewHolder(binding.root as LinearLayout) {
    val adapter = HomeListAdapter(onClick, 1)
    init {
        val items = binding.fourth as RecyclerView
        items.layoutManager = LinearLayoutManager(
            (binding.root as LinearLayout).context, LinearLayoutManager.HORIZONTAL, false,
        )
        items.adapter = adapter
        // Without an item animator, updates replace cards with no change animations.
        items.itemAnimator = null
    }
}
