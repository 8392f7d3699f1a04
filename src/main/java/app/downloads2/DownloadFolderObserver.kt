/*
 * Collects DownloadEngine records into an UpdateCollector only while the fragment's view is
 * STARTED. repeatOnLifecycle restarts collection on each start, and observe suspends until the
 * view is destroyed.
 */
package app.downloads2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.ui.downloads.DownloadFolderFragment
import app.ui.updates.UpdateCollector

internal class DownloadFolderObserver(private val fragment: DownloadFolderFragment) {
    suspend fun observe() {
        fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            DownloadEngine.downloads.collect(UpdateCollector(fragment, 4))
        }
    }
}
