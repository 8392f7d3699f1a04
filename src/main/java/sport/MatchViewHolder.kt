/*
 * Holds one match card's binding and click callback, and paints a team crest as an oval two-colour
 * gradient taken from the team name, with the crest image requested on top only when the team has
 * a URL.
 */
package sport

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import cards.ItemSportCardBinding
import com.google.android.material.imageview.ShapeableImageView
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportTeam
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest

class MatchViewHolder(
    val binding: ItemSportCardBinding,
    val onClick: (SportMatch) -> Unit
) : RecyclerView.ViewHolder(binding.root) {
    companion object {
        fun bindTeamCrest(view: ShapeableImageView, team: SportTeam) {
            // The hue comes from the team name, so a team always gets the same fallback colours.
            val hue = team.name.hashCode().mod(360).toFloat()
            val start = Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.40f))
            // Kotlin's mod keeps the hue in 0 until 360 even for a negative hash, so -7 gives 353,
            // and the end hue wraps to (353 + 42) % 360 = 35.
            val end = Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.20f))
            view.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
                shape = GradientDrawable.OVAL
            }
            if (team.crestUrl != null) {
                val loader = Coil.imageLoader(view.context)
                val request = ImageRequest.Builder(view.context)
                request.data(team.crestUrl)
                request.target(view)
                request.crossfade(true)
                loader.enqueue(request.build())
            } else {
                // Clearing the image leaves only the gradient, so no crest from an earlier team
                // stays on the view.
                view.dispose()
                view.setImageDrawable(null)
            }
        }
    }
}
