/*
 * Handles clicks on the download sheet's detail views, where kind picks the action: a season
 * picker popup, an audio toast, playback, a select-all toggle or starting the download.
 */
package app.downloads

import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import com.sellania.movies.tv.R

class DetailClickListener2(val owner: app.downloads.DownloadSheet, val kind: Int) : View.OnClickListener {

override fun onClick(view: View) {
    when (kind) {
        0 -> {
            // Seasons come from the resolutions; without any, they are parsed from the sources.
            val seasons = owner.resolutions.mapNotNull { it.season }.distinct().sorted().ifEmpty {
                owner.sources.mapNotNull { DownloadSheet.parseSeason(it) }.distinct().sorted()
            }
            // With one season or none there is nothing to choose, so no popup appears.
            if (seasons.size <= 1) return
            val wrapper = ContextThemeWrapper(owner.requireContext(), R.style.ThemeOverlay_NortaNo_Popup)
            val popup = PopupMenu(wrapper, owner.binding!!.seasonChip!!)
            // Each season number serves as both item id and order, so the menu lists seasons in
            // ascending order and the listener can read the season from the item id.
            seasons.forEach { s -> popup.menu.add(0, s, s, owner.getString(R.string.detail_season, s)) }
            popup.setOnMenuItemClickListener(DetailMenuItemListener(1, owner))
            popup.show()
        }
        1 -> Toast.makeText(owner.requireContext(), R.string.detail_original_audio, Toast.LENGTH_SHORT).show()
        2 -> owner.play()
        3 -> owner.toggleSelectAll()
        4 -> owner.toggleSelectAll()
        else -> owner.startDownload()
    }
}
}
