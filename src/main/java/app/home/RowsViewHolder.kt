/*
 * Holds a row with two horizontal lists. The third binding view shows sections through a
 * SectionAdapter, and the second shows cards through a SportAdapter that receives clicks.
 */
package app.home

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.SixViewBinding
import app.downloads.DispatchFunction
import com.nortano.app.sport.SectionAdapter
import sport.SportAdapter

class RowsViewHolder(val binding: SixViewBinding, onClick: HomeActionHandler) :
    RecyclerView.ViewHolder(binding.root as LinearLayout) {
    val cardAdapter = SportAdapter(onClick, 0)
    val sectionAdapter = SectionAdapter(DispatchFunction(this, 2))
    /**
     * Stores the row's current entries for callers. It starts empty and is not passed to either
     * adapter here.
     */
    var items: List<Any> = emptyList()

    init { binding.run { val root = root as LinearLayout; val sections = third as RecyclerView; val cards = second as RecyclerView
        sections.layoutManager = LinearLayoutManager(root.context, LinearLayoutManager.HORIZONTAL, false); sections.adapter = sectionAdapter; sections.itemAnimator = null
        // Both lists use horizontal layout managers with no item animator, so content changes
        // apply without animation.
        cards.layoutManager = LinearLayoutManager(root.context, LinearLayoutManager.HORIZONTAL, false); cards.adapter = cardAdapter; cards.itemAnimator = null } }
}
