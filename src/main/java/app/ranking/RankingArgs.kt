/*
 * Computes RankingFragment's lazy values, with each kind either reading the navigation bundle or
 * building from it. Kinds 0 to 4 return raw arguments, kind 5 turns them into the category list,
 * and any other kind builds the category adapter. Kinds 0 to 5 need the fragment's arguments
 * because requireArguments throws when they are absent.
 */
package app.ranking

import com.nortano.app.ui.list.RankingFragment
import com.sellania.movies.tv.R

/**
 * Lazy values of [RankingFragment], selected by [kind].
 */
class RankingArgs(
    private val fragment: RankingFragment,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        /** Type from the nav bundle, 2 if absent. */
        0 -> fragment.requireArguments().getInt("type", 2)
        /** Title from the nav bundle, else default title. */
        1 -> fragment.requireArguments().getString("title").orEmpty().ifBlank {
            // Used when the title is missing or blank.
            fragment.getString(R.string.ranking_title)
        }
        /** Genre key from the nav bundle, or `null` for all. */
        2 -> fragment.requireArguments().getString("genre")
        /** Country key from the nav bundle, or `null` for all. */
        3 -> fragment.requireArguments().getString("country")
        /** Sort key from the nav bundle (e.g. POPULAR, NEWEST, RATING). */
        4 -> fragment.requireArguments().getString("sort")
        /**
         * If the entry bundle included a genre or country, show a single synthetic category; else the full
         * [RankingFragment.defaultCategories].
         */
        5 -> {
            // Only the genre and country values decide this. A non-null value in either, even "All",
            // gives the single category, while a bundle holding only a sort or title still yields
            // defaultCategories.
            val hasHints = fragment.thirdLazyValue.value != null || fragment.fourthLazyValue.value != null
            if (!hasHints) {
                fragment.defaultCategories
            } else {
                // The sort is upper-cased and LATEST maps to NEWEST, while null or unknown keys
                // become POPULAR. Example: sort "latest", genre "all" and country "KR" give
                // RankCategory(label, "NEWEST", "ALL", "KR").
                val label = fragment.secondLazyValue.value
                listOf(
                    RankCategory(
                        label = label,
                        sort = when (fragment.fifthLazyValue.value?.uppercase()) {
                            "POPULAR" -> "POPULAR"
                            "NEWEST", "LATEST" -> "NEWEST"
                            "RATING" -> "RATING"
                            "RECOMMEND" -> "RECOMMEND"
                            else -> "POPULAR"
                        },
                        genre = fragment.thirdLazyValue.value?.takeUnless { it.equals("All", true) } ?: "ALL",
                        country = fragment.fourthLazyValue.value?.takeUnless { it.equals("All", true) } ?: "ALL",
                    ),
                )
            }
        }
        else -> RankCategoryAdapter(fragment.categories, RankingCallbacks(fragment, 0))
    }
}
