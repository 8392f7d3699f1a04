/*
 * Lists the caption languages offered for a downloaded record's resource; picking one downloads
 * that subtitle next to the video through LanguageDownloadClickListener.
 */
package app.downloads2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.feed.Caption
import app.feed.StreamResolver
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.ui.downloads.DownloadsFragment
import com.sellania.movies.tv.R
import kotlinx.coroutines.launch

class SubtitlesSheet : DialogFragment() {

    /**
     * The dialog is returned at once with only its title, message and cancel button, while a
     * coroutine fetches the captions and later dismisses it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(args.getString("name"))
            .setMessage(R.string.downloads_subtitles)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Runs in the fragment's lifecycleScope, so the work is cancelled if the sheet is
        // destroyed before the fetch finishes.
        lifecycleScope.launch {
            val resourceId = args.getString("resource_id").orEmpty()
            @Suppress("UNCHECKED_CAST")
            val captions = (runCatching { StreamResolver().fetchContent(resourceId) }.getOrNull() as? List<*>)
                .orEmpty().filterIsInstance<Caption>()
            // Matches the download record on resource id and on a label equal to the episode_id
            // argument. Missing arguments compare as empty strings.
            val record = DownloadEngine.downloads.value.firstOrNull {
                it.resourceId == resourceId && it.label == args.getString("episode_id").orEmpty()
            }
            // The language picker is built on the DownloadsFragment found among the parent
            // manager's fragments, because this sheet dismisses itself before the picker is shown.
            val host = parentFragmentManager.fragments.firstOrNull { it is DownloadsFragment } as DownloadsFragment?
            dismiss()
            // Missing captions, record or host all end here. The failure toast is shown only when
            // the host was found.
            if (captions.isEmpty() || record == null || host == null) {
                host?.showToast(R.string.downloads_subtitle_failed)
                return@launch
            }
            // The dialog uses the host's context, since this sheet is already dismissed.
            AlertDialog.Builder(host.requireContext())
                .setTitle(args.getString("title"))
                .setItems(captions.map { it.label ?: it.language }.toTypedArray(), LanguageDownloadClickListener(captions, host, record))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        return dialog
    }

    companion object {
        /**
         * Stores the four values under the keys onCreateDialog reads, and shows the sheet with the
         * tag "SubtitlesSheet".
         */
        fun show(fm: FragmentManager, resourceId: String, episodeId: String, title: String, name: String) {
            SubtitlesSheet().apply {
                arguments = bundleOf("resource_id" to resourceId, "episode_id" to episodeId, "title" to title, "name" to name)
            }.show(fm, "SubtitlesSheet")
        }
    }
}
