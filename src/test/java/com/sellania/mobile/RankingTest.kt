/*
 * Drives the ranking screen from the home feed against the StubBackend server, through a genre
 * category, a Top Rankings poster row and the empty-list retry. It also checks how
 * RowRanking.Filter maps chip names. Helpers walk the nav host's child fragments to the home feed
 * and the RankingFragment, then read the adapter's titles and the rank numbers of laid-out rows.
 */
package com.sellania.mobile

import android.os.Looper
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.home.HomeActionHandler
import app.ranking.RankCategory
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.home.HomeFragment
import com.nortano.app.ui.list.RankingFragment
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import app.home.FeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ranking screen's jobs against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RankingTest {
    @get:Rule val backend = StubBackend()
    private val server get() = backend.server
    private fun until(what: String, done: () -> Boolean) = backend.until(what, done)

    private fun host(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
    private fun feed(a: MainActivity): FeedFragment {
        val home = host(a).childFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        // Home can hold several FeedFragments; only the resumed one is used.
        return home.childFragmentManager.fragments.filterIsInstance<FeedFragment>().first { it.isResumed }
    }
    /**
     * Returns null until navigation has reached the ranking screen.
     */
    private fun ranking(a: MainActivity) = host(a).childFragmentManager.fragments.filterIsInstance<RankingFragment>().firstOrNull()
    private fun shown(f: RankingFragment) = f.rankingAdapter.currentList.map { it.title }
    /**
     * Reads rank numbers only from rows the RecyclerView has laid out as children.
     */
    private fun numbers(f: RankingFragment) = f.binding!!.list.let { l -> (0 until l.childCount).map { (l.getChildAt(it).findViewById<TextView>(R.id.rankNumber))!!.text.toString() } }

    @Test
    fun homeCategoryOpensTheRankingWithItsArgsAndItsRowsOpenDetailAndDownload() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // HomeActionHandler is invoked with a category, which navigates to the ranking screen
        // carrying the category's genre and sort.
        HomeActionHandler(feed(a), 1)(Category("Action", "s", genre = "Action", sort = "latest", type = 1))
        until("ranked list") { ranking(a)?.rankingAdapter?.currentList?.isNotEmpty() == true }
        val f = ranking(a)!!
        // The sort value latest arrives as NEWEST, the label and genre arrive as given, and ALL
        // fills the last slot.
        assertEquals(listOf(RankCategory("Action", "NEWEST", "Action", "ALL")), f.categories)
        assertEquals("Action", f.binding!!.categoryTitle.text)
        until("numbered rows") { numbers(f).isNotEmpty() }
        // Ranks are two-digit and zero-padded, so the first row shows 01.
        assertEquals("01", numbers(f)[0])
        assertTrue(server.served.any { it.startsWith("POST /wefeed-mobile-bff/subject-api/list") })
        f.binding!!.list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.download)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The row's download button opens a DownloadSheet in the fragment's parent manager;
        // tapping the row itself then navigates to detail.
        assertTrue(f.parentFragmentManager.findFragmentByTag("DownloadSheet") != null)
        f.binding!!.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.detail, host(a).navController.currentDestination!!.id)
    }

    @Test
    fun anEmptyListShowsTheRetryViewWhichLoadsItAgain() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the server closed, the list loads empty and the empty view shows.
        server.close()
        HomeActionHandler(feed(a), 1)(Category("Action", "s", genre = "Action", sort = "latest", type = 1))
        until("empty view") { ranking(a)?.binding?.empty?.visibility == android.view.View.VISIBLE }
        // Re-runs the rule's setup to bring the server back before the empty view is tapped to
        // retry.
        backend.before()
        ranking(a)!!.binding!!.empty.performClick()
        until("loaded again") { ranking(a)!!.binding!!.list.visibility == android.view.View.VISIBLE && shown(ranking(a)!!).isNotEmpty() }
    }

    @Test
    fun aRankingRowOpensItsChipsAsCategoriesAndPagesTheServersRankingList() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the feed's state to include the Top Rankings poster row, then hands that row
        // to the handler.
        until("feed") { feed(a).feedViewModel.value.state.value!!.sections.any { (it as? HomeSection.PosterRow)?.title == "Top Rankings" } }
        val row = feed(a).feedViewModel.value.state.value!!.sections.first { (it as? HomeSection.PosterRow)?.title == "Top Rankings" }
        HomeActionHandler(feed(a), 1)(row)
        until("ranking list served") { server.served.any { it.startsWith("GET /wefeed-mobile-bff/tab/ranking-list") } }
        val f = ranking(a)!!
        // The row's chips become the categories, and the list comes from the server's ranking-list
        // endpoint.
        assertEquals(listOf("Movies", "Series", "Top Rated"), f.categories.map { it.label })
        until("ranked items") { shown(f).isNotEmpty() }
        // Tapping the second chip switches the title to Series and loads its items.
        f.binding!!.categories.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        until("series tab") { "Series" == f.binding!!.categoryTitle.text && shown(f).isNotEmpty() }
    }

    @Test
    fun chipNamesMapToFiltersAndOnlyMatchingItemsAreKept() {
        // Tamil under Top Movies maps to language Tamil with subject type 1, and K-Drama under TV
        // Series maps to country Korea.
        val tamil = RowRanking.Filter.of("Tamil", "Top Movies")!!
        assertEquals("Tamil" to 1, tamil.language to tamil.subjectType)
        assertEquals("Korea", RowRanking.Filter.of("K-Drama", "TV Series")!!.country)
        // Movies under Top gives no filter.
        assertNull(RowRanking.Filter.of("Movies", "Top"))
        // A genre filter keeps only the items that list that genre, so Fast (Action) stays and
        // Calm (Drama) goes.
        val kept = RowRanking.Filter.of("Action", "")!!.keep(listOf(
            MediaItem("1", "Fast", "Movie", genres = listOf("Action")), MediaItem("2", "Calm", "Movie", genres = listOf("Drama"))))
        assertEquals(listOf("1"), kept.map { it.id })
    }
}
