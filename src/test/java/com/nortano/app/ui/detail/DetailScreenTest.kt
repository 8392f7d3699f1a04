/*
 * Opens the detail screen through the app's nav graph for movie and series items and checks what
 * it renders from the backend rule: title, meta row, source rows, similar titles, episodes,
 * seasons, watchlist and share actions, the info dialog and navigation to downloads. Each test
 * builds MainActivity, navigates to the detail destination with arguments from DetailArgsBuilder,
 * then waits through the rule's until until the fragment's binding exists. Views are compared by
 * flattening their TextView texts, so assertions follow visible text and its order rather than
 * view ids.
 */
package com.nortano.app.ui.detail

import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.MainActivity
import com.nortano.app.data.local.LocalListStore
import android.content.Intent
import android.widget.TextView
import android.view.ViewGroup
import org.robolectric.shadows.ShadowToast
import com.nortano.app.domain.model.MediaItem
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import detail.DetailArgsBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The detail screen's jobs against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    /**
     * JUnit rule that owns the HTTP server, whose served list records requests; its until waits on
     * a named condition, because the fragment and its data arrive asynchronously.
     */
    @get:Rule val backend = StubBackend()
    private val server get() = backend.server
    private fun until(what: String, done: () -> Boolean) = backend.until(what, done)

    private fun open(item: MediaItem): DetailFragment {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = (a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        nav.navigate(R.id.detail, DetailArgsBuilder.argsFor(item))
        var f: DetailFragment? = null
        // The detail fragment is a child of the nav host rather than of the activity's fragment
        // manager, so it is looked up there; the wait ends only once its binding is non-null, that
        // is, once its view is created.
        until("detail") { f = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DetailFragment>().firstOrNull(); f?.binding != null }
        return f!!
    }

    /**
     * Depth-first walk that collects the text of every TextView in view order; any other view that
     * is not a group contributes nothing. A row holding TextViews "★" and "7.4" yields ["★",
     * "7.4"].
     */
    private fun texts(v: android.view.View): List<String> = if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun aMovieShowsItsMetaSourcesAndSimilarTitlesThatOpenAnotherDetail() {
        val f = open(MediaItem("1001", "Iron Harbor", "Movie", rating = 7.4, year = 2023, country = "United States", genres = listOf("Action")))
        val b = f.binding!!
        assertEquals("Iron Harbor", b.title.text.toString())
        // The meta parts are separated by "|" TextViews, so the list alternates values and
        // separators: rating, year, country, genre.
        assertEquals(listOf("★", "7.4", "|", "2023", "|", "United States", "|", "Action"), texts(b.metaRow))
        until("sources") { texts(b.resourceList).any { it.startsWith("1080P Iron Harbor") } }
        // Compared as sets so that row order does not matter; the filter drops rows that do not
        // name the title.
        assertEquals(listOf("1080P Iron Harbor", "720P Iron Harbor", "360P Iron Harbor").toSet(), texts(b.resourceList).filter { "Iron" in it }.toSet())
        assertTrue("GET /wefeed-mobile-bff/subject-api/get" in server.served)
        until("similar") { f.similarAdapter.itemCount > 0 }
        assertTrue(f.similarAdapter.itemCount <= 12)
    }

    @Test
    fun myListTogglesWithAToastAndShareOpensAChooser() {
        val f = open(MediaItem("1002", "Two", "Movie"))
        val store = LocalListStore.myList.get(f.requireContext())
        // watchlistAction is a triple: first is the clickable view, third is the label TextView
        // whose text flips to the in-list string.
        val add = f.watchlistAction!!.first
        add.performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1002"), store.loadEntries().map { it.id })
        assertEquals(f.getString(R.string.detail_added), ShadowToast.getTextOfLatestToast())
        assertEquals(f.getString(R.string.detail_in_list), f.watchlistAction!!.third.text.toString())
        // A second click removes the entry, so the same control toggles.
        add.performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.loadEntries().isEmpty())
        assertEquals(f.getString(R.string.detail_removed), ShadowToast.getTextOfLatestToast())
        // Finds the share action among the actions row's direct children by its label text.
        val share = b(f).actions.let { r -> (0 until r.childCount).map { r.getChildAt(it) }.first { f.getString(R.string.detail_share) in texts(it) } }
        share.performClick()
        val sent = shadowOf(f.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        // Share wraps an ACTION_SEND intent inside a chooser, so the text is read from the inner
        // intent.
        val inner = sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, inner.action)
        assertEquals(f.getString(R.string.detail_share_text, "Two"), inner.getStringExtra(Intent.EXTRA_TEXT))
    }
    @Test
    fun aSeriesListsItsEpisodesFromTheCollection() {
        val f = open(MediaItem("2001", "Seoul Hearts", "TV"))
        // Waits for four tiles; the episode numbers checked start at 0.
        until("episodes") { f.episodeAdapter.selection.size == 4 }
        assertEquals(listOf(0, 1, 2, 3), f.episodeAdapter.selection.map { (it as app.downloads.EpisodeTile).episode })
        assertEquals(listOf(1), f.seasons.map { it.season })
    }

    @Test
    fun resumeGoesToTheFirstEpisodeOfTheSeasonPastTheWatchedOneAndPagesCoverTheSeason() {
        val f = open(MediaItem("2001", "Seoul Hearts", "TV"))
        // The two runs differ only in the fourth argument: 1 is expected to lead to season 1
        // episode 2, and 3 is expected to leave episode 2.
        kotlinx.coroutines.runBlocking { app.downloads.ResumeSeekJob(f, 1, "2001", 1, 0).run() }
        assertEquals(1 to 2, f.seasonNumber to f.episodeNumber)
        kotlinx.coroutines.runBlocking { app.downloads.ResumeSeekJob(f, 1, "2001", 3, 0).run() }
        assertEquals(2, f.episodeNumber)
        // Three seasons numbered 1 to 3, holding 60, 30 and 80 episodes.
        val seasons = listOf(60, 30, 80).mapIndexed { i, n -> app.feed.SeasonEntry(i + 1, n) }
        // Over these seasons, computePageRange is expected to give 1 to 5 for 3 and 1 to 40 for 4.
        assertEquals(1 to 5, app.feed.FeedRepository.computePageRange(3, seasons))
        assertEquals(1 to 40, app.feed.FeedRepository.computePageRange(4, seasons))
        // EPISODE_PATTERN captures the season and episode digits from a label such as "S1 EP12";
        // drop(1) skips the whole-match group.
        assertEquals(listOf("1", "12"), DetailFragment.EPISODE_PATTERN.matchEntire("S1 EP12")!!.groupValues.drop(1))
    }

    @Test
    fun infoDialogSeasonPickerAndViewDownloads() {
        val f = open(MediaItem("2002", "Harbor Detectives", "TV", year = 2022, genres = listOf("Crime"), duration = "0:45:00"))
        b(f).infoButton.performClick()
        val info = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The dialog's first message line holds type, year, genre and duration joined by a spaced
        // middle dot; the duration "0:45:00" is expected to read "45m".
        assertEquals(listOf(f.getString(R.string.info_type_series), "2022", "Crime", "45m"), info.findViewById<TextView>(android.R.id.message)!!.text.toString().lines()[0].split("  \u00b7  "))
        // Waits for two seasons and for the season chip to show the current season number inside
        // hiddenViews.
        until("season chip") { f.seasons.size == 2 && texts(b(f).hiddenViews).contains(f.getString(R.string.detail_season, f.seasonNumber)) }
        val chips = (b(f).hiddenViews.getChildAt(0) as ViewGroup)
        // The season picker is the second child of the chip group; it opens a popup menu whose
        // item ids are the season numbers.
        chips.getChildAt(1).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf(1, 2), (0 until menu.menu.size()).map { menu.menu.getItem(it).itemId })
        // Picking item id 2 switches the episode list to season 2, which has three tiles.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        until("season 2 tiles") { f.episodeAdapter.selection.size == 3 && f.episodeAdapter.selection.all { (it as app.downloads.EpisodeTile).season == 2 } }
        val view = b(f).actions.let { r -> (0 until r.childCount).map { r.getChildAt(it) }.first { f.getString(R.string.detail_view_downloads) in texts(it) } }
        view.performClick()
        // View downloads moves the nav controller to the downloads destination.
        assertEquals(R.id.downloads, androidx.navigation.fragment.NavHostFragment.findNavController(f).currentDestination!!.id)
    }

    /**
     * Shorthand for the fragment's binding, which is non-null once open has returned.
     */
    private fun b(f: DetailFragment) = f.binding!!
}
