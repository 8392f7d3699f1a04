/*
 * Loads one ranking category and shows either the list or its empty view.
 */
package tasks

import android.view.View
import app.ranking.RankCategory
import com.nortano.app.ui.list.RankingFragment

/** Loads one ranking category into the fragment's list; an empty result shows the retry view. */
class LoadTask(val fragment: RankingFragment, val category: RankCategory) {
    suspend fun run() {
        // A genre of ALL is sent as null, which leaves the fetch unfiltered by genre.
        val items = fragment.feedRepo.fetchFilteredMedia(
            fragment.firstLazyValue.value as Int, category.sort, PAGE_SIZE,
            genre = category.genre.takeUnless { it == "ALL" },
        )
        // A null binding means the view is gone by the time the fetch returns, and the results are
        // then dropped.
        val binding = fragment.binding ?: return
        fragment.rankingAdapter.submitList(items)
        binding.empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.list.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    companion object {
        const val PAGE_SIZE = 30
    }
}
