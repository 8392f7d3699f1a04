/*
 * Wraps a promo row that setExpanded can collapse to nothing or expand to its natural height.
 */
package app.home

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.nortano.app.databinding.FeedBinding

class PromoViewHolder(
    val binding: FeedBinding,
    onPromo: ArgumentReader,
) : RecyclerView.ViewHolder(binding.root as LinearLayout) {

    fun setExpanded(expanded: Boolean) {
        val root = binding.root as LinearLayout
        root.visibility = if (expanded) View.VISIBLE else View.GONE
        val lp = root.layoutParams
        // Layout params can be absent before the view is attached, and then only visibility
        // changes. Params are rewritten and a layout requested only when the height actually
        // differs, which avoids needless layout passes.
        if (lp != null) {
            val h = if (expanded) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            if (lp.height != h) {
                lp.height = h
                root.layoutParams = lp
                root.requestLayout()
            }
        }
    }
}
