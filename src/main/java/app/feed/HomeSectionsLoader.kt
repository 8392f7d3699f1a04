/*
 * Builds the ordered home sections for one tab. A layout chosen by tabIndex names category entries
 * and rows; banners, featured items, every row and every category cover are then started at once
 * in the caller's scope and awaited in turn. If every row comes back empty the result is empty.
 * Otherwise sections follow a fixed order: banner, featured, promo, categories, then non-empty
 * rows, with ids built from tabIndex.
 */
package app.feed

import app.catalog.CatalogFetcher
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.HomeSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class HomeSectionsLoader(
    private val tabIndex: Int,
    private val repository: FeedRepository
) {
    /**
     * The caller's scope owns the async children, and an exception from any fetch is rethrown when
     * its result is awaited.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<HomeSection> {
        // Any tabIndex without its own branch, including 1, gets the else layout.
        val spec = when (tabIndex) {
            2 -> TabLayout(
                1,
                1,
                listOf("All", "Hollywood", "Nollywood", "Bollywood"),
                listOf(
                    RowSpec("Trending Movie", 1),
                    RowSpec("Romance", 1, "Romance", "RECOMMEND")
                )
            )
            8 -> TabLayout(
                2, "Anime", 2, "Anime",
                listOf("All", "Anime", "US Animation"),
                listOf(
                    RowSpec("Classic Anime", 2, "Anime", "RATING", requireGenre = "Anime"),
                    RowSpec("Anime Rankings", 2, "Anime", chips = listOf("Trending", "TOP100", "Super Power", "Reincarnation", "Slice of Life"), requireGenre = "Anime")
                ),
                "Anime", "Anime"
            )
            5 -> TabLayout(
                2, 2,
                listOf("All", "Western", "K-Drama", "C-Drama"),
                listOf(
                    RowSpec("Classic Series", 2, "ALL", "RATING"),
                    RowSpec("Trending TV", 2)
                )
            )
            42 -> TabLayout(
                2, 2,
                listOf("All", "K-Drama", "C-Drama", "Western"),
                listOf(
                    RowSpec("Live & Catch-up", 2, "ALL", "POPULAR"),
                    RowSpec("Trending TV", 2)
                )
            )
            33 -> TabLayout(
                9, 9,
                emptyList(),
                listOf(
                    RowSpec("You May Also Like", 9, "ALL", "RECOMMEND", wide = true),
                    RowSpec("Sports Highlights", 9, "ALL", "POPULAR", wide = true)
                )
            )
            else -> TabLayout(
                1, 2,
                emptyList(),
                listOf(
                    RowSpec("Series Rankings", 2, chips = FeedRepository.homeCategories),
                    RowSpec("Movie Rankings", 1, chips = FeedRepository.regionCategories),
                    RowSpec("Nollywood Movie", 1, "Nollywood", "RECOMMEND", requireGenre = "Nollywood")
                )
            )
        }

        val fetcher = CatalogFetcher(repository)
        // Every request is launched before the first await so they run concurrently; awaiting each
        // one as it is created would run them one after another.
        val bannerItems = scope.async { repository.loadBanners(spec) }
        val featuredItems = scope.async { repository.loadFeatured(spec) }
        val rows = spec.rows.map { row -> scope.async { fetcher.loadRow(row) } }
        val categories = spec.categories.map { category -> scope.async { fetcher.loadCategoryCover(category) } }

        val banners = bannerItems.await()
        val featured = featuredItems.await()
        // Results keep the order of spec.rows, so index i here belongs to row i below.
        val rowResults = rows.map { it.await() }
        val categoryResults = categories.map { it.await() }

        // Nothing is shown unless at least one row has content
        if (rowResults.all { it.isEmpty() }) return emptyList()

        return buildList {
            // ifEmpty returns null for an empty list so let adds nothing; eight banners give one
            // section with five, zero give none.
            banners.take(5).ifEmpty { null }?.let { add(HomeSection.Banner(it)) }
            featured.take(6).ifEmpty { null }?.let { add(HomeSection.MediaRow(it)) }
            // Only tab 1 gets the promo section.
            if (tabIndex == 1) add(HomeSection.Promo("tab-$tabIndex-promo", "Earn free coins", "Open vault"))
            if (spec.categories.isNotEmpty()) {
                // Each cover is found by category name; a name with no result gets null.
                add(HomeSection.CategoryRow("tab-$tabIndex-categories", "Categories", spec.categories.map { category ->
                    Category(category, "tab-$tabIndex-$category", categoryResults.firstOrNull { it.first == category }?.second)
                }))
            }
            spec.rows.forEachIndexed { index, row ->
                val rowItems = rowResults.getOrNull(index).orEmpty().take(12)
                // A skipped row still uses up its index, so if row 0 is empty the next section is
                // still "tab-N-row-1".
                if (rowItems.isEmpty()) return@forEachIndexed
                add(
                    if (row.wide) HomeSection.WideRow("tab-$tabIndex-row-$index", row.title, rowItems)
                    else HomeSection.PosterRow("tab-$tabIndex-row-$index", row.title, row.chips, items = rowItems)
                )
            }
        }
    }
}
