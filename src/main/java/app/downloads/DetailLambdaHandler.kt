/*
 * Acts as a one-argument callback for the detail screen. The integer code picked at construction
 * decides both how the untyped argument is cast and what happens. Callers must pass the matching
 * type, or the cast throws: a MediaItem for 0, an EpisodeTile for 1 and 2, and an Int volume
 * otherwise. Every branch returns Unit.
 */
package app.downloads

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R

class DetailLambdaHandler(val fragment: DetailFragment, val mediaItem: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (mediaItem) {
            0 -> {
                val item = value as MediaItem
                val navController = fragment.findNavController()
                val bundle = Bundle()
                // Stores the item under "media", the same key that DetailSupplier code 0 reads
                // back, and then opens another detail destination.
                bundle.putSerializable("media", item)
                navController.navigate(R.id.detail, bundle, null)
                return Unit
            }

            1 -> {
                val tile = value as EpisodeTile
                // An episode number of 0 opens the download sheet instead of starting playback.
                if (tile.episode == 0) {
                    fragment.showDownloadSheet()
                } else {
                    fragment.startPlayback(tile.season, episode = tile.episode)
                }
                return Unit
            }

            2 -> {
                value as EpisodeTile
                fragment.showDownloadSheet()
                return Unit
            }

            else -> {
                // A volume above 100 tints the button with the boost colour. At 100 or less it
                // uses -1, which as an ARGB int is opaque white, so 150 gives boost and 100 gives
                // white.
                val color = if ((value as Int) > 100) {
                    ContextCompat.getColor(fragment.requireContext(), R.color.volume_boost)
                } else {
                    -1
                }
                fragment.binding!!.inlineVolume.imageTintList = ColorStateList.valueOf(color)
                return Unit
            }
        }
    }
}
