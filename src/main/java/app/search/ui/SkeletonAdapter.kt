/*
 * Shows count placeholder rows inflated from a skeleton layout; nothing is bound to them.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sellania.movies.tv.R

class SkeletonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by getItemCount; whoever changes it must also notify the adapter for the list to
     * redraw.
     */
    var count = 0

    override fun getItemCount(): Int {
        return count
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        holder as SkeletonViewHolder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_skeleton, parent, false)
        return SkeletonViewHolder(view)
    }

}
