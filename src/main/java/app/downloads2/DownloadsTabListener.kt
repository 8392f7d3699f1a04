/*
 * Handles clicks on the downloads screen's controls, with kind choosing the action. Three kinds
 * switch the source tab, one opens a bulk-action menu, one starts TransferActivity and any other
 * kind navigates to search. The bulk menu is built from a snapshot of DownloadEngine records taken
 * at click time.
 */
package app.downloads2

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.navigation.fragment.findNavController
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.downloads.DownloadsFragment.Companion.tintMenuAndShow
import com.nortano.app.ui.transfer.TransferActivity
import com.sellania.movies.tv.R

internal class DownloadsTabListener(
    private val fragment: DownloadsFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> fragment.selectTab(DownloadSource.MOVIEBOX)
            1 -> fragment.selectTab(DownloadSource.LOCAL)
            2 -> fragment.selectTab(DownloadSource.RECEIVED)
            3 -> {
                val snapshot = DownloadEngine.downloads.value
                // RUNNING and PENDING records both count as pausable, PAUSED ones as resumable,
                // and completed ones as clearable.
                val running = snapshot.filter {
                    it.status == "RUNNING" || it.status == "PENDING"
                }
                val paused = snapshot.filter { it.status == "PAUSED" }
                val canClear = snapshot.filter { it.isComplete }
                val menu = PopupMenu(
                    ContextThemeWrapper(fragment.requireContext(), R.style.ThemeOverlay_NortaNo_Popup),
                    fragment.binding.moreButton
                )
                // Each item is added only when its list is non-empty, so when there is nothing to
                // act on the menu stays empty and is never shown.
                if (running.isNotEmpty()) menu.menu.add(0, 4, 0, R.string.downloads_pause_all)
                if (paused.isNotEmpty()) menu.menu.add(0, 5, 1, R.string.downloads_resume_all)
                if (canClear.isNotEmpty()) menu.menu.add(0, 6, 2, R.string.downloads_clear_finished)
                if (menu.menu.size() == 0) return
                // The listener receives the same running and paused snapshots that decided which
                // items were added.
                menu.setOnMenuItemClickListener(ActionMenuListener(3, running, paused))
                menu.tintMenuAndShow()
            }
            4 -> fragment.startActivity(Intent(fragment.requireContext(), TransferActivity::class.java))
            else -> fragment.findNavController().navigate(R.id.search, null)
        }
    }
}
