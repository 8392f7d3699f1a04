/*
 * Adapts one list of either sport matches or sport posts, and the constructor's viewType fixes
 * which for the adapter's whole life. g inflates the chosen layout and wraps its views in a
 * binding and holder. f fills that holder from the item at the position, tints the card with a
 * gradient taken from the item's id and wires the click callback. Both methods branch on the same
 * field, so the holders and items must match that mode.
 */
package sport

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cards.ItemSportCardBinding
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportPost
import com.sellania.movies.tv.R
import app.downloads.ItemDiffCallback
import rows.ItemSavedBinding
import util.formatRelativeTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import coil.Coil
import coil.dispose
import coil.request.ImageRequest

// viewType 0 shows match cards, any other value shows post rows.
class SportAdapter(
    val onClick: (Any) -> Unit,
    val viewType: Int
) : ListAdapter<Any, RecyclerView.ViewHolder>(
    if (viewType == 1) POST_DIFF else MATCH_DIFF
) {

    /**
     * The layout is chosen by the adapter's viewType field, and the viewType parameter is not
     * read. Every looked-up view is required, and a missing one throws a NullPointerException
     * naming its resource ID.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (this.viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sport_card, parent, false)
            fun missingView(id: Int) =
                NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            val art = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.art) ?: throw missingView(R.id.art)
            val away = ViewBindings.findChildViewById<TextView>(view, R.id.away) ?: throw missingView(R.id.away)
            val crestAway = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.crestAway) ?: throw missingView(R.id.crestAway)
            val crestHome = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.crestHome) ?: throw missingView(R.id.crestHome)
            val home = ViewBindings.findChildViewById<TextView>(view, R.id.home) ?: throw missingView(R.id.home)
            val status = ViewBindings.findChildViewById<TextView>(view, R.id.status) ?: throw missingView(R.id.status)
            val versus = ViewBindings.findChildViewById<TextView>(view, R.id.versus) ?: throw missingView(R.id.versus)
            // The cast assumes the inflated layout's root is a LinearLayout.
            val binding = ItemSportCardBinding(
                view as LinearLayout, art, away, crestAway, crestHome, home, status, versus
            )
            MatchViewHolder(binding, onClick)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sport_post, parent, false)
            fun missingView(id: Int) =
                NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            val cover = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.cover) ?: throw missingView(R.id.cover)
            val meta = ViewBindings.findChildViewById<TextView>(view, R.id.meta) ?: throw missingView(R.id.meta)
            val title = ViewBindings.findChildViewById<TextView>(view, R.id.title) ?: throw missingView(R.id.title)
            val binding = ItemSavedBinding(view as LinearLayout, cover, meta, title)
            PostViewHolder(binding, onClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (viewType == 0) {
            // In match mode the holder must be a MatchViewHolder and the item a SportMatch, and
            // anything else fails the cast with a ClassCastException.
            val m = holder as MatchViewHolder
            val item = getItem(position) as SportMatch
            m.binding.apply {
                home.text = item.home.name
                away.text = item.away.name
                // Once the match has started, the score shows with a dash for a missing side, so
                // home 2 with no away score gives "2 - -". Before that it reads VS.
                versus.text = if (item.hasStarted) {
                    "${item.home.score ?: "-"} - ${item.away.score ?: "-"}"
                } else {
                    "VS"
                }
                val nowMs = System.currentTimeMillis()
                // LIVE is tested first, so a match flagged both live and ended shows LIVE.
                // Otherwise only the text before the first space of the relative start time is
                // kept, or all of it when it has no space.
                val statusText = when {
                    item.isLive -> "LIVE"
                    item.isEnded -> "FT"
                    else -> formatRelativeTime(item.startTimeMs, nowMs).substringBefore(' ')
                }
                status.text = statusText
                // Live status is fully opaque white, and the other states use white with a lower
                // alpha.
                status.setTextColor(if (item.isLive) Color.WHITE else 0xCCFFFFFF.toInt())

                // Seeding the hue with the item id keeps each card's gradient the same across
                // binds. The background is set before the image, so it shows wherever no image
                // covers it.
                val hue = item.id.hashCode().mod(360).toFloat()
                val colors = intArrayOf(
                    Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.40f)),
                    Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.20f)),
                )
                art.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
                if (item.imageUrl != null) {
                    val loader = Coil.imageLoader(art.context)
                    val request = ImageRequest.Builder(art.context)
                    request.data(item.imageUrl)
                    request.target(art)
                    request.crossfade(true)
                    loader.enqueue(request.build())
                } else {
                    // With no image URL, any image left from an earlier bind is cleared.
                    art.dispose()
                    art.setImageDrawable(null)
                }
                MatchViewHolder.bindTeamCrest(crestHome, item.home)
                MatchViewHolder.bindTeamCrest(crestAway, item.away)
                // The listener is replaced on every bind, so a click reports the item shown now,
                // not one bound earlier.
                root.setOnClickListener { m.onClick(item) }
            }
        } else {
            val m = holder as PostViewHolder
            val item = getItem(position) as SportPost
            m.binding.apply {
                title.text = item.title
                // Joins the non-blank creator and, when createdAtMs is positive, a day-and-month
                // date in the default locale, using " · " as the separator. With only one part
                // present it shows alone with no separator, and with both missing the text is
                // empty.
                meta.text = listOfNotNull(
                    item.creator?.takeIf { it.isNotBlank() },
                    item.createdAtMs.takeIf { it > 0 }
                        ?.let { SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(it)) }
                        ?.takeIf { it.isNotBlank() }
                ).joinToString(" · ")

                val hue = item.id.hashCode().mod(360).toFloat()
                val colors = intArrayOf(
                    Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.40f)),
                    Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.20f)),
                )
                cover.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
                if (item.coverUrl != null) {
                    val loader = Coil.imageLoader(cover.context)
                    val request = ImageRequest.Builder(cover.context)
                    request.data(item.coverUrl)
                    request.target(cover)
                    request.crossfade(true)
                    loader.enqueue(request.build())
                } else {
                    cover.dispose()
                    cover.setImageDrawable(null)
                }
                root.setOnClickListener { m.onClick(item) }
            }
        }
    }

    /** Shows [list] (matches or posts, per viewType). */
    fun submit(list: List<Any>) = submitList(list)

    companion object {
        /**
         * Each callback is created once and shared by every adapter, and the constructor picks
         * POST_DIFF only for viewType 1.
         */
        val MATCH_DIFF: DiffUtil.ItemCallback<Any> = ItemDiffCallback(11)
        val POST_DIFF: DiffUtil.ItemCallback<Any> = ItemDiffCallback(12)
    }
}
