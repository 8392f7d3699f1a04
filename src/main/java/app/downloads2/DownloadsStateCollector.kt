/*
 * A suspend block for the downloads screen. Mode 1 runs a mode-0 instance while the fragment's
 * view is RESUMED. Mode 0 collects `DownloadEngine.downloads` into an UpdateCollector of kind 5
 * bound to the fragment.
 */
package app.downloads2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.ui.updates.UpdateCollector
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.CoroutineScope

class DownloadsStateCollector(
    val fragment: DownloadsFragment,
    val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            // Mode 0 collects the download records into the fragment's rows.
            0 -> DownloadEngine.downloads.collect(UpdateCollector(fragment, 5))
            // Any other mode runs mode 0 only while the fragment's view is RESUMED.
            else -> fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                DownloadsStateCollector(fragment, 0).invoke(this)
            }
        }
    }
}
