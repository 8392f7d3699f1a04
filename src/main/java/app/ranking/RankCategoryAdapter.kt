/*
 * Renders a fixed list of ranking categories and reports taps by position. The highlighted row
 * depends on selectedIndex, which the caller changes and must then refresh.
 */
package app.ranking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.dispatch.RankCategoryItemBinding
import com.sellania.movies.tv.R

/** Category rows of the ranking screen; the selected row is highlighted. */
class RankCategoryAdapter(
    private val items: List<RankCategory>,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<RankCategoryViewHolder>() {

    /**
     * Setting this redraws nothing by itself, so RankingCallbacks follows it with
     * notifyDataSetChanged to make both the old and the new row rebind. It starts at 0, so the
     * first category is highlighted before any tap.
     */
    var selectedIndex: Int = 0

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankCategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rank_category, parent, false)

        // Looks up a required child view; fails with the id of the first missing one.
        fun <T : View> required(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val bar = required<View>(R.id.bar)
        val name = required<TextView>(R.id.name)
        return RankCategoryViewHolder(RankCategoryItemBinding(view as FrameLayout, bar, name, 23), onClick)
    }

    override fun onBindViewHolder(holder: RankCategoryViewHolder, position: Int) {
        val item = items[position]
        // Selection shows in three ways at once: colour, bold font and the bar. Every branch sets
        // both states because rows are reused. The click passes the position captured at bind
        // time, which stays valid because items cannot change.
        val selected = position == selectedIndex
        val b = holder.binding
        val ctx = (b.root as FrameLayout).context
        val name = b.name as TextView
        name.text = item.label
        name.setTextColor(ContextCompat.getColor(ctx, if (selected) R.color.brand_light else R.color.text_primary))
        name.typeface = ResourcesCompat.getFont(ctx, if (selected) R.font.mulish_bold else R.font.mulish_regular)
        (b.bar as View).visibility = if (selected) View.VISIBLE else View.GONE
        (b.root as FrameLayout).setOnClickListener { onClick(position) }
    }
}
