/*
 * Adapts a DownloadFolderFragment action into a folder callback that acts on the folder's first
 * record.
 */
package app.downloads2

import com.nortano.app.ui.downloads.DownloadFolderFragment

class FolderAction(
    val fragment: DownloadFolderFragment,
    val kind: Int
) : (DownloadFolder) -> Unit {
    // Kind 0 plays the folder's first record, any other kind saves it
    override fun invoke(folder: DownloadFolder) {
        when (kind) {
            // An empty folder has no first record, so nothing is called.
            0 -> folder.records.firstOrNull()?.let { fragment.playDownload(it) }
            else -> folder.records.firstOrNull()?.let { fragment.showSaveSheet(it) }
        }
    }
}
