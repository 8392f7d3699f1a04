/*
 * Runs the action confirmed in a dialog. The kind value picks the branch, and target is cast to
 * the type that branch expects, so a mismatched pair throws ClassCastException on click. The which
 * argument is ignored, so every button this listener is attached to triggers the action.
 */
package app.downloads2

import android.content.DialogInterface
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.ui.me.HistoryFragment
import com.nortano.app.ui.me.SettingsFragment
import com.sellania.movies.tv.R

internal class DialogActionListener(
    private val target: Any,
    private val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val r = target as DownloadRecord
                DownloadEngine.removeDownload(r.id)
            }
            // A folder is removed one record at a time, and an empty records list removes nothing.
            1 -> { val r = (target as DownloadFolder).records
                for (x in r) {
                    DownloadEngine.removeDownload(x.id)
                }
            }
            2 -> { val f = target as HistoryFragment
                f.store.clearEntries(); f.loadHistory()
            }
            3 -> { val f = target as SettingsFragment
                val history = LocalListStore.history.get(f.requireContext())
                history.clearEntries(); f.showToast(R.string.settings_history_cleared)
            }
            else -> (target as Function0<*>).invoke()
        }
    }
}
