/*
 * Loads a local video's thumbnail (a frame at 20 %) into a transfer row, unless the row has been
 * reused for another file since the load was posted.
 */
package tasks

import android.net.Uri
import coil.load
import coil.request.videoFramePercent
import com.sellania.movies.tv.R
import transfer2.TransferFileHolder

class DispatchRunnable(val holder: TransferFileHolder, val uri: Uri, val tag: Any?, val kind: Int) : Runnable {
    override fun run() {
        val thumb = holder.binding.thumb
        if (thumb.tag != tag) return
        thumb.load(uri) {
            videoFramePercent(0.2)
            placeholder(R.drawable.bg_poster_placeholder)
            crossfade(100)
        }
    }
}
