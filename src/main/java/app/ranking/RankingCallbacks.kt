/*
 * Routes RankingFragment's user actions: category taps move the highlight and reload, item taps
 * navigate to the detail destination, and download taps open a sheet in the parent fragment
 * manager. Each kind casts its argument to the type its action expects, Int for rows and MediaItem
 * otherwise, so pairing a caller with the wrong kind fails with ClassCastException.
 */
package app.ranking

import androidx.navigation.fragment.NavHostFragment
import detail.DetailArgsBuilder
import app.downloads.DownloadSheet
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.list.RankingFragment
import com.sellania.movies.tv.R

/** Callbacks of RankingFragment, selected by [kind]: 0 = category row click, 1 = open detail, 2 = download sheet. */
class RankingCallbacks(
    private val fragment: RankingFragment,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (kind) {
            /** Selects a rank category: updates the adapter selection and loads that category. */
            0 -> {
                val position = arg as Int
                // The index is set before notifyDataSetChanged so the rebind highlights the new
                // row. It then indexes categories, the same list the adapter was built from.
                fragment.categoryAdapter.value.selectedIndex = position
                fragment.categoryAdapter.value.notifyDataSetChanged()
                fragment.loadCategory(fragment.categories[position])
            }
            /** Opens the detail screen for the item. */
            1 -> {
                val item = arg as MediaItem
                NavHostFragment.findNavController(fragment).navigate(
                    R.id.detail,
                    DetailArgsBuilder.argsFor(item),
                    null,
                )
            }
            /** Shows the download sheet for the item. */
            else -> {
                // Every kind other than 0 and 1 lands here.
                val item = arg as MediaItem
                DownloadSheet.newInstance(item)
                    .show(fragment.parentFragmentManager, "DownloadSheet")
            }
        }
    }
}
