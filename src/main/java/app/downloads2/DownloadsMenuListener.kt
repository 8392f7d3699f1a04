/*
 * Shows menus for download list entries. Kind 0 casts the target to a folder and any other kind
 * casts it to a single record, and both anchor the popup at the passed view.
 */
package app.downloads2

import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.view.ContextThemeWrapper
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.downloads.DownloadsFragment.Companion.tintMenuAndShow
import com.sellania.movies.tv.R

internal class DownloadsMenuListener(
    private val fragment: DownloadsFragment,
    private val kind: Int
) : (Any?, Any?) -> Unit {
    override fun invoke(target: Any?, view: Any?) {
        when (kind) {
            0 -> {
                val folder = target as DownloadFolder
                val anchor = view as View
                // A folder that yields a single record gets the per-item menu instead of the
                // folder menu.
                val single = folder.singleRecord
                if (single != null) { fragment.showItemMenu(single, anchor); return }
                val menu = PopupMenu(
                    ContextThemeWrapper(fragment.requireContext(), R.style.ThemeOverlay_NortaNo_Popup), anchor
                )
                val unsaved = folder.records.count { it.galleryUri == null }
                // Save appears only when at least one record lacks a galleryUri, while delete-all
                // is always added. ActionMenuListener receives the fragment and folder to act on
                // the chosen item id.
                if (unsaved > 0) menu.menu.add(0, 8, 0, R.string.downloads_save_action)
                menu.menu.add(0, 9, 1, R.string.downloads_delete_all)
                menu.setOnMenuItemClickListener(ActionMenuListener(2, fragment, folder))
                menu.tintMenuAndShow()
            }
            else -> fragment.showItemMenu(target as DownloadRecord, view as View)
        }
    }
}
