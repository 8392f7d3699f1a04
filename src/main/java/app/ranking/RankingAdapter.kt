/*
 * Shows media items as numbered ranking rows, with ListAdapter diffing updates through
 * ItemDiffCallback. onCreateViewHolder inflates the row, checks that every child view exists and
 * copies the views into a FolderRowBinding. onBindViewHolder then fills text, a hue gradient and a
 * poster from the item at that position. Rank numbers come from the adapter position, so they
 * follow the order of the submitted list.
 */
package app.ranking

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.viewbinding.ViewBindings
import app.downloads.ItemDiffCallback
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.domain.model.MediaItem
import com.sellania.movies.tv.R
import he.FolderRowBinding

class RankingAdapter(
    private val onClick: (MediaItem) -> Unit,
    private val onDownload: (MediaItem) -> Unit,
) : ListAdapter<MediaItem, RankingViewHolder>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ranking, parent, false)

        // Looks up a required child view; fails with the id of the first missing one.
        fun <T : View> required(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val description = required<TextView>(R.id.description)
        val download = required<LinearLayout>(R.id.download)
        val language = required<TextView>(R.id.language)
        val poster = required<ShapeableImageView>(R.id.poster)
        val rankNumber = required<TextView>(R.id.rankNumber)
        // rankTag is not kept in the binding, but looking it up still makes inflation fail when
        // the layout lacks it.
        required<LinearLayout>(R.id.rankTag)
        val rankTop = required<TextView>(R.id.rankTop)
        val score = required<TextView>(R.id.score)
        val title = required<TextView>(R.id.title)

        val binding = FolderRowBinding()
        binding.root = view as LinearLayout
        binding.description = description
        binding.download = download
        binding.language = language
        binding.poster = poster
        binding.rankNumber = rankNumber
        binding.rankTop = rankTop
        binding.score = score
        binding.title = title
        return RankingViewHolder(binding, onClick, onDownload)
    }

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        val item = getItem(position)
        val b = holder.binding
        // Ranks are 1-based and padded to two digits: position 0 shows "01" and position 11 shows
        // "12". The rankTop badge appears only for ranks 1 to 3. A missing or blank description
        // falls back to the year, country and first genre, with nulls skipped, so an item with
        // only a year shows just "2020".
        val number = position + 1
        (b.rankNumber as TextView).text = number.toString().padStart(2, '0')
        (b.rankTop as TextView).visibility = if (number <= 3) View.VISIBLE else View.GONE
        (b.title as TextView).text = item.title
        (b.description as TextView).text = item.description?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(item.year?.toString(), item.country?.takeIf { it.isNotBlank() }, item.genres.firstOrNull())
                .joinToString("  ·  ")
        (b.score as TextView).text = item.rating?.let { "★ ${it.toDouble()}" } ?: ""
        (b.language as TextView).visibility = if (item.language != null) View.VISIBLE else View.GONE
        (b.language as TextView).text = item.language ?: ""

        // Deterministic gradient background derived from the item id, shown behind the poster.
        val image = b.poster as ShapeableImageView
        // hashCode can be negative, so the remainder is shifted into 0..359: -10 becomes -10 + 360
        // = 350. The second, darker stop adds 42 degrees and wraps, so 350 becomes 32. The same id
        // always gets the same colours.
        val h = item.id.hashCode().let { ((it % 360) + 360) % 360 }.toFloat()
        image.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.HSVToColor(floatArrayOf(h, 0.42f, 0.40f)), Color.HSVToColor(floatArrayOf((h + 42f) % 360f, 0.55f, 0.20f))),
        )
        // The poster is preferred, and the backdrop is used only when the poster URL is null.
        val poster = item.posterUrl ?: item.backdropUrl
        if (poster != null) {
            Coil.imageLoader(image.context).enqueue(
                ImageRequest.Builder(image.context)
                    .data(poster)
                    .target(image)
                    .placeholder(0)
                    .build(),
            )
        } else {
            // Rows are reused, so the old image is cleared here; otherwise the previous item's
            // poster would stay over the gradient. Any request still loading for the row is
            // cancelled so it cannot set an image later.
            image.dispose()
            image.setImageDrawable(null)
        }

        (b.root as LinearLayout).setOnClickListener { onClick(item) }
        (b.download as LinearLayout).setOnClickListener { onDownload(item) }
    }

    companion object {
        private val diffCallback = ItemDiffCallback<MediaItem>(6)
    }
}
