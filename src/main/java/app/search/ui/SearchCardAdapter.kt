/*
 * Shows search cards in a RecyclerView, where each card is a vertical list of up to five ranked
 * rows built by hand from a row layout. The cards live in the public items list, which the caller
 * clears and refills and must then follow with a notify call. Binding rebuilds a card's rows from
 * scratch. Each row gets a title, type icon, score and meta text. Its poster is loaded by Coil
 * over a gradient seeded from the item id.
 */
package app.search.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.databinding.ItemSearchHotCardBinding
import com.nortano.app.util.MetaFormatter
import com.sellania.movies.tv.R

class SearchCardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder; it is changed from outside, so any
     * change needs notifyDataSetChanged or a similar call before the next layout.
     */
    val items = ArrayList<SearchCardModel>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SearchCardViewHolder
        val item = items[position]
        val binding = viewHolder.binding
        val rows = binding.rows
        // Holders are recycled, so the rows from the card bound earlier are removed first; without
        // this a reused card would stack old and new rows.
        rows.removeAllViews()
        // Each card shows at most its first five titles, ranked from 1.
        item.items.take(5).forEachIndexed { index, row ->
            val view = LayoutInflater.from(binding.root.context)
                .inflate(R.layout.item_search_hot, rows, false)
            // Each lookup throws with the missing view's resource name, so a row layout that lacks
            // an ID fails at inflation rather than later on a null.
            val meta = ViewBindings.findChildViewById<TextView>(view, R.id.meta)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.meta))
                )
            val poster = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.poster)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.poster))
                )
            val rank = ViewBindings.findChildViewById<TextView>(view, R.id.rank)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.rank))
                )
            val score = ViewBindings.findChildViewById<TextView>(view, R.id.score)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.score))
                )
            val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.title))
                )
            val typeIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.typeIcon)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.typeIcon))
                )
            val layout = view as LinearLayout
            rank.text = (index + 1).toString()
            title.text = row.title
            // A type equal to "TV", ignoring case, gets the TV icon; every other type value gets
            // the movie icon.
            typeIcon.setImageResource(
                if (row.type.equals("TV", ignoreCase = true)) R.drawable.ic_type_tv else R.drawable.ic_type_movie
            )
            score.text = MetaFormatter.scoreText(row)
            meta.text = MetaFormatter.metaText(row)
            // Placeholder gradient whose hue is derived from the item id.
            val seed = row.id
            // floorMod keeps the hue in 0..359 even for a negative hash: a hash of -30 gives 330,
            // and the second stop is (330 + 42) % 360 = 12, more saturated and darker.
            val hue = Math.floorMod(seed.hashCode(), 360).toFloat()
            val palette = intArrayOf(
                Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.4f)),
                Color.HSVToColor(floatArrayOf((hue + 42.0f) % 360.0f, 0.55f, 0.2f))
            )
            poster.background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                palette
            )
            // The poster URL wins, and the backdrop is used only when it is null; with neither,
            // the image is cleared so the gradient alone shows.
            val imageUrl = row.posterUrl ?: row.backdropUrl
            if (imageUrl != null) {
                val imageLoader = poster.context.imageLoader
                val request = ImageRequest.Builder(poster.context)
                    .data(imageUrl)
                    .target(poster)
                    .crossfade(false)
                    .build()
                imageLoader.enqueue(request)
            } else {
                poster.dispose()
                poster.setImageDrawable(null)
            }
            layout.setOnClickListener { SearchResultActionHandler(androidx.fragment.app.FragmentManager.findFragment(it), 0)(row) }
            rows.addView(layout)
        }
    }

    /**
     * The card root must be a LinearLayout holding a rows container; both are wrapped in the
     * binding that onBindViewHolder reads.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_hot_card, parent, false)
        val rows = ViewBindings.findChildViewById<LinearLayout>(view, R.id.rows)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.rows))
            )
        val root = view as LinearLayout
        val itemBinding = ItemSearchHotCardBinding(root, rows)
        return SearchCardViewHolder(itemBinding)
    }

}
