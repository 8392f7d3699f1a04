/*
 * Lists search results through a ListAdapter that diffs with a shared ItemDiffCallback. Each row
 * shows a title, type icon, score and meta text, plus a poster loaded by Coil over a gradient
 * seeded from the item id. The two handlers passed to the constructor go into every holder.
 * Binding attaches fresh click listeners to the row and its download button, each carrying that
 * holder and the current item.
 */
package app.search.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.databinding.SearchResultItemBinding
import com.nortano.app.domain.model.MediaItem
import app.downloads.ItemDiffCallback
import com.nortano.app.util.MetaFormatter
import com.sellania.movies.tv.R

class SearchResultAdapter(
    private val onClick: SearchResultActionHandler,
    private val onDownload: SearchResultActionHandler
) : ListAdapter<MediaItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * One callback instance is shared by every adapter of this class.
         */
        val DIFF_CALLBACK = ItemDiffCallback<MediaItem>(10)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val viewHolder = holder as SearchResultViewHolder
        val item = getItem(i)
        val binding = viewHolder.binding
        binding.title.text = item.title
        // A type equal to "TV", ignoring case, selects the TV icon; any other type selects the
        // movie icon.
        binding.typeIcon.setImageResource(
            if (item.type.equals("TV", ignoreCase = true)) R.drawable.ic_type_tv else R.drawable.ic_type_movie
        )
        binding.score.text = MetaFormatter.scoreText(item)
        binding.meta.text = MetaFormatter.metaText(item)
        val poster = binding.poster
        // Placeholder gradient whose hue is derived from the item id.
        val seed = item.id
        // floorMod keeps the hue in 0..359 when the hash is negative: a hash of -725 gives 355,
        // and the second stop is (355 + 42) % 360 = 37.
        val hue = Math.floorMod(seed.hashCode(), 360).toFloat()
        val palette = intArrayOf(
            Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.4f)),
            Color.HSVToColor(floatArrayOf((hue + 42.0f) % 360.0f, 0.55f, 0.2f))
        )
        poster.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, palette)
        // The poster comes first and the backdrop is the fallback; with neither, any image left by
        // a previous bind of this recycled holder is cleared so only the gradient shows.
        val uri = item.posterUrl ?: item.backdropUrl
        if (uri != null) {
            val imageLoader = poster.context.imageLoader
            val request = ImageRequest.Builder(poster.context)
                .data(uri)
                .target(poster)
                .crossfade(false)
                .build()
            imageLoader.enqueue(request)
        } else {
            poster.dispose()
            poster.setImageDrawable(null)
        }
        // Listeners are recreated on every bind so they carry this position's item, not the one a
        // recycled holder showed before; mode 0 goes on the row and mode 1 on the download button.
        binding.root.setOnClickListener(SearchResultClickListener(viewHolder, item, 0))
        binding.download.setOnClickListener(SearchResultClickListener(viewHolder, item, 1))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        // Each required child is looked up by ID, and a missing one throws with its resource name,
        // so a broken layout fails when the holder is created.
        val download = ViewBindings.findChildViewById<FrameLayout>(view, R.id.download)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.download))
            )
        val meta = ViewBindings.findChildViewById<TextView>(view, R.id.meta)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.meta))
            )
        val poster = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.poster)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(view.resources.getResourceName(R.id.poster))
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
        // The root must be a LinearLayout; the binding is assembled by hand from it and the six
        // children.
        val root = view as LinearLayout
        val itemBinding = SearchResultItemBinding(root, download, meta, poster, score, title, typeIcon)
        return SearchResultViewHolder(itemBinding, onClick, onDownload)
    }

}
