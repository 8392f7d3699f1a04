/*
 * Responds to taps on EpisodesSheet controls by action code: code 0 lists the sheet's season
 * numbers in a popup beside the season chip, then stores the pick in selected and relabels the
 * chip, and any other code dismisses the sheet.
 */
package app.playback

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.PopupMenu
import com.sellania.movies.tv.R

// Click listener for EpisodesSheet controls: 0 = season chip picker, anything else closes the sheet.
class SeasonPickerClickListener(
    val sheet: EpisodesSheet,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val seasonNumbers = sheet.seasons.map { it.season }
                // Only offer a picker when there is more than one season to choose from.
                if (seasonNumbers.size > 1) {
                    val ctx = ContextThemeWrapper(sheet.requireContext(), R.style.ThemeOverlay_NortaNo_Popup)
                    val menu = PopupMenu(ctx, sheet.binding.seasonChip)
                    for (season in seasonNumbers) {
                        // Each season number is both the item id and the sort order, so the menu
                        // lists seasons in ascending order and the click handler reads the choice
                        // from itemId; seasons 1, 2, 3 give ids 1, 2, 3.
                        menu.menu.add(0, season, season, sheet.getString(R.string.detail_season, season))
                    }
                    menu.setOnMenuItemClickListener { item ->
                        sheet.selected = item.itemId
                        sheet.binding.seasonLabel.text = sheet.getString(R.string.season_n, item.itemId)
                        true
                    }
                    menu.show()
                }
            }

            else -> {
                sheet.dismiss()
            }
        }
    }
}
