/*
 * When a caption row is chosen, shows a started message and saves that caption's subtitle for the
 * record (saveSubtitleFor) in DownloadEngine.scope. Results come back through a
 * DownloadsActionHandler of kind 4.
 */
package app.downloads2

import android.content.DialogInterface

import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.saveSubtitleFor
import subtitles.SubtitleResultReceiver
import com.nortano.app.ui.downloads.DownloadsFragment
import com.sellania.movies.tv.R

import app.feed.Caption

import kotlinx.coroutines.launch

/** Starts a subtitle download for the language picked in the dialog. */
class LanguageDownloadClickListener(
    val languages: List<Caption>,
    val fragment: DownloadsFragment,
    val record: DownloadRecord
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // An index outside the list, such as a dialog button's negative code, returns with no
        // message and no job.
        val item = languages.getOrNull(which) ?: return
        fragment.showToast(R.string.downloads_subtitle_started)
        val label = item.label
        val language = item.language
        val handler = DownloadsActionHandler(fragment, 4)
        DownloadEngine.scope.launch { saveSubtitleFor(record, item.url, language, SubtitleResultReceiver { handler(it) }) }
    }
}
