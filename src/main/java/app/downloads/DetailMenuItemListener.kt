/*
 * Handles a pick from a popup menu for one of three screens. The code chosen at construction
 * decides whether the held fragment is cast to DetailFragment, DownloadSheet or EpisodesSheet. In
 * every case the item's id becomes the new selection, and work happens only when it differs from
 * the current one, so re-picking the selected entry does nothing. The click is always reported as
 * handled.
 */
package app.downloads

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R
import app.playback.EpisodesSheet
import kotlinx.coroutines.launch

class DetailMenuItemListener(val mediaItem: Int, val fragment: Fragment) :
    PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (mediaItem) {
            0 -> {
                val detailFragment = fragment as DetailFragment
                // The id is compared with selectedPage, and that field is updated before
                // switchSource runs, which then receives the new value.
                if (item.itemId != detailFragment.selectedPage) {
                    detailFragment.selectedPage = item.itemId
                    detailFragment.loadPage(detailFragment.selectedPage)
                }
                return true
            }

            1 -> {
                val downloadSheet = fragment as DownloadSheet
                if (item.itemId != downloadSheet.selectedSeason) {
                    downloadSheet.selectedSeason = item.itemId
                    // Selected episodes belong to the old season, so they are cleared before the
                    // chip is redrawn and the new season is loaded.
                    downloadSheet.selectedEpisodes.clear()
                    downloadSheet.updateSeasonChip()
                    downloadSheet.loadSeason(downloadSheet.selectedSeason)
                }
                return true
            }

            else -> {
                val episodesSheet = fragment as EpisodesSheet
                if (item.itemId != episodesSheet.initialSeason) {
                    episodesSheet.initialSeason = item.itemId
                    (episodesSheet.binding!!.seasonLabel as TextView).text =
                        episodesSheet.getString(R.string.detail_season, episodesSheet.initialSeason)
                    // Loading runs in the view lifecycle's scope, so it is cancelled if the
                    // sheet's view is destroyed before it finishes.
                    episodesSheet.viewLifecycleOwner.lifecycleScope.launch {
                        episodesSheet.loadEpisodes()
                    }
                }
                return true
            }
        }
    }
}
