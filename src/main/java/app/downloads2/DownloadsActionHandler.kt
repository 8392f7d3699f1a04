/*
 * Handles callbacks from the downloads screen as a single function type, with kind choosing how
 * the one argument is cast and used. The branches play a local video, open or play a folder,
 * collect unsaved record ids for the save sheet, open a media item's detail page, or report a
 * subtitle save result as a toast.
 */
package app.downloads2

import android.os.Bundle
import androidx.navigation.fragment.findNavController
import com.nortano.app.domain.model.MediaItem
import detail.DetailArgsBuilder
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R

internal class DownloadsActionHandler(
    private val fragment: DownloadsFragment,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                val video = arg as LocalVideo
                val intent = PlayerActivity.buildIntent(
                    fragment.requireContext(), video.uri.toString(), video.title, "", null
                )
                fragment.startActivity(intent)
            }
            1 -> {
                val folder = arg as DownloadFolder
                // When getSingleRecord returns a record it is played directly. Null opens the
                // folder screen, passing the folder's key and title as arguments.
                val record = folder.singleRecord
                if (record != null) {
                    fragment.playRecord(record)
                } else {
                    fragment.findNavController().navigate(
                        R.id.download_folder,
                        Bundle().apply {
                            putString("media_id", folder.key)
                            putString("title", folder.title)
                        }
                    )
                }
            }
            2 -> {
                val folder = arg as DownloadFolder
                // Only records without a galleryUri are offered for saving. For example, a folder
                // of three records with one already saved passes two ids.
                val toExport = folder.records.filter { it.galleryUri == null }
                val ids = java.util.ArrayList<Long>(toExport.size)
                for (rec in toExport) ids.add(rec.id)
                fragment.showSaveSheet(ids)
            }
            3 -> {
                val received = arg as MediaItem
                val nav = fragment.findNavController()
                nav.navigate(R.id.detail, DetailArgsBuilder.argsFor(received))
            }
            else -> {
                val success = arg as Boolean
                // The toast is shown only while the fragment is added, so a detached fragment gets
                // no message.
                if (fragment.isAdded) {
                    fragment.showToast(
                        if (success) R.string.downloads_subtitle_saved
                        else R.string.downloads_subtitle_failed
                    )
                }
            }
        }
    }
}
