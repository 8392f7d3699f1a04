package detail

import android.os.Bundle
import androidx.core.os.bundleOf
import com.nortano.app.domain.model.MediaItem

/** Arguments of the detail destination: the title under "media", which DetailFragment reads. */
object DetailArgsBuilder {
    @JvmStatic
    fun argsFor(item: MediaItem): Bundle = bundleOf("media" to item)
}
