/*
 * These Robolectric tests drive SearchFragment against the local server of the StubBackend rule.
 * They poll with until because results, suggestions and hot cards arrive off the main thread. open
 * builds MainActivity, navigates to the search destination and waits for a resumed SearchFragment
 * whose mediaItems catalogue is filled, because suggestions and the local fallback draw on it.
 * submit types a query and fires the keyboard's search action, titles reads the results adapter's
 * current list, and row waits for a list position to be bound. The tests cover filter chips, hot
 * cards, error and retry, suggestions, voice input, result actions, back navigation and the local
 * fallback with paging.
 */
package com.nortano.app.ui.search

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.feed.FeedRepository
import app.feed.RowLoader
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.MediaItem
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import com.sellania.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The search screen's jobs against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    /**
     * The rule gives each test its own server, and server reads it through the rule on every
     * access.
     */
    @get:Rule val backend = StubBackend()
    private val server get() = backend.server
    private fun until(what: String, done: () -> Boolean) = backend.until(what, done)

    private lateinit var a: MainActivity
    private fun host() = a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
    private fun open(): SearchFragment {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host().navController.navigate(R.id.search)
        until("search screen") { host().childFragmentManager.fragments.any { it is SearchFragment && it.isResumed } }
        val f = host().childFragmentManager.fragments.filterIsInstance<SearchFragment>().first()
        until("catalogue for suggestions") { f.mediaItems.isNotEmpty() }
        return f
    }
    private fun titles(f: SearchFragment) = f.resultsAdapter.currentList.map { it.title }
    private fun submit(f: SearchFragment, q: String) { f.binding!!.searchInput.setText(q); f.binding!!.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    /**
     * A view holder exists only once the list has laid out that position, so the wait must come
     * before the non-null assertion on findViewHolderForAdapterPosition.
     */
    private fun row(list: RecyclerView, i: Int): View { until("row $i") { list.findViewHolderForAdapterPosition(i) != null }; return list.findViewHolderForAdapterPosition(i)!!.itemView }

    @Test
    fun submitShowsTheServersResultsAndTheChipsFilterThem() {
        val f = open()
        submit(f, "harbor")
        // The skeleton shows right after submit, before the server answers, and is hidden once
        // results land.
        assertEquals(View.VISIBLE, f.binding!!.skeletonList.visibility)
        until("results") { titles(f).size == 2 }
        assertEquals(View.GONE, f.binding!!.skeletonList.visibility)
        // served records the request lines the server handled, so this proves the query reached
        // the search endpoint.
        assertTrue(server.served.any { it.endsWith("subject-api/search/v2") })
        assertEquals(listOf("Iron Harbor", "Harbor Detectives"), titles(f))
        // The tab children are addressed by index: 2 keeps only the series result and 1 keeps only
        // the film result, splitting the two harbor results one each.
        f.binding!!.resultTabs.getChildAt(2).performClick()
        until("series tab") { titles(f) == listOf("Harbor Detectives") }
        f.binding!!.resultTabs.getChildAt(1).performClick()
        until("films tab") { titles(f) == listOf("Iron Harbor") }
        submit(f, "nothing like this")
        until("empty state") { f.binding!!.emptyText.visibility == View.VISIBLE }
        // The empty-state text quotes the submitted query.
        assertTrue(f.binding!!.emptyText.text.contains("nothing like this"))
    }

    @Test
    fun theHomePillOpensSearchWithHotCardsAndATappedRowSubmits() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("home pill") { a.findViewById<View>(R.id.searchPill) != null }
        a.findViewById<View>(R.id.searchPill)!!.performClick()
        until("search screen") { host().childFragmentManager.fragments.any { it is SearchFragment && it.isResumed } }
        val f = host().childFragmentManager.fragments.filterIsInstance<SearchFragment>().first()
        // Tapping the home pill opens search with three hot tabs, each holding five rows from the
        // server.
        until("hot cards") { f.hotTabsAdapter.items.size == 3 }
        assertEquals(listOf(5, 5, 5), f.hotTabsAdapter.items.map { it.items.size })
        assertEquals(3, f.binding!!.hotTabs.childCount)
        val top = f.hotTabsAdapter.items[0].items[0].title
        (row(f.binding!!.hotList, 0) as android.view.ViewGroup).findViewById<android.widget.LinearLayout>(R.id.rows)!!.getChildAt(0).performClick()
        assertEquals(top, f.binding!!.searchInput.text.toString())
        until("results") { titles(f) == listOf(top) }
    }

    @Test
    fun aFailedSearchShowsTheErrorAndTapRetries() {
        val f = open()
        // Port 0 takes any free port, and closing the server at once leaves a URL that nothing
        // listens on.
        val dead = StubServer.start(0, StubServer.DATA).also { it.close() }
        // Pointing the sellania.backend property at the closed port makes this search fail.
        // Restoring it before the error view is tapped lets the retry reach the live server.
        System.setProperty("sellania.backend", dead.url())
        submit(f, "harbor")
        until("error") { f.binding!!.errorView.visibility == View.VISIBLE }
        System.setProperty("sellania.backend", server.url())
        f.binding!!.errorView.performClick()
        until("results after retry") { titles(f).size == 2 }
        assertEquals(View.GONE, f.binding!!.errorView.visibility)
    }

    @Test
    fun aTappedSuggestionFillsTheBoxAndSubmits() {
        val f = open()
        f.binding!!.searchInput.setText("lagos")
        // Typing alone, without the search action, shows the suggestion list at once, and its two
        // matching rows arrive asynchronously.
        assertEquals(View.VISIBLE, f.binding!!.suggestionList.visibility)
        val list = f.binding!!.suggestionList
        until("suggestions") { list.adapter!!.itemCount == 2 }
        val first = row(list, 0).findViewById<TextView>(R.id.title)!!.text.toString()
        row(list, 0).performClick()
        assertEquals(first, f.binding!!.searchInput.text.toString())
        until("results") { titles(f) == listOf(first) }
    }

    @Test
    fun voiceResultFillsTheBoxAndSubmits() {
        val f = open()
        // The voice button starts the speech recognizer for a result. receiveResult returns one
        // recognized phrase, which is put in the box and searched.
        f.binding!!.voiceButton.performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("seoul"))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
        until("results") { titles(f) == listOf("Seoul Hearts") }
        assertEquals("seoul", f.binding!!.searchInput.text.toString())
    }

    @Test
    fun aResultOpensDetailOrTheDownloadSheetAndBackAndClearWork() {
        val f = open()
        submit(f, "orbit")
        until("results") { titles(f) == listOf("The Quiet Orbit") }
        // Clearing empties the box and brings back the hot section in place of the results.
        f.binding!!.clearButton.performClick()
        assertEquals("", f.binding!!.searchInput.text.toString())
        assertEquals(View.VISIBLE, f.binding!!.hotSection.visibility)
        submit(f, "orbit")
        until("results again") { titles(f) == listOf("The Quiet Orbit") }
        // The row's download button opens DownloadSheet as a child of the search fragment, while a
        // tap on the row itself navigates to the detail destination.
        row(f.binding!!.resultsList, 0).findViewById<View>(R.id.download)!!.performClick()
        until("download sheet") { f.childFragmentManager.findFragmentByTag("DownloadSheet") != null }
        row(f.binding!!.resultsList, 0).performClick()
        assertEquals(R.id.detail, host().navController.currentDestination!!.id)
        host().navController.popBackStack()
        until("back on search") { host().childFragmentManager.fragments.any { it is SearchFragment && it.isResumed } }
        // The search fragment is looked up again after popBackStack instead of reusing f, and its
        // back button must return to the graph's start destination.
        val g = host().childFragmentManager.fragments.filterIsInstance<SearchFragment>().first()
        g.binding!!.back.performClick()
        assertEquals(host().navController.graph.startDestinationId, host().navController.currentDestination!!.id)
    }

    @Test
    fun localTitlesStandInWhenTheServerFindsNothingAndPagesAreSentAsPages() {
        val f = open()
        // These two local items replace the catalogue, and a query the server finds nothing for
        // falls back to matching their titles.
        f.mediaItems = listOf(MediaItem("7", "Unlisted Reel", "Movie"), MediaItem("8", "Other", "TV"))
        submit(f, "unlisted")
        until("fallback") { titles(f) == listOf("Unlisted Reel") }
        // applyFilter with tab 0 keeps every item, and with tab 2 keeps only the TV item, matching
        // the chip indexes used above.
        assertEquals(listOf("Unlisted Reel", "Other"), SearchFragment.applyFilter(f.mediaItems, 0).map { it.title })
        assertEquals(listOf("Other"), SearchFragment.applyFilter(f.mediaItems, 2).map { it.title })
        // The paging calls go straight to the same server. This RowLoader returns only the series
        // title, while fetchMediaByQuery gives both results without a page argument and none with
        // 2.
        runBlocking {
            @Suppress("UNCHECKED_CAST")
            val second = RowLoader(1, "harbor", 2).run() as List<MediaItem>
            assertEquals(listOf("Harbor Detectives"), second.map { it.title })
            assertEquals(2, FeedRepository().fetchMediaByQuery("harbor").size)
            assertTrue(FeedRepository().fetchMediaByQuery("harbor", 2).isEmpty())
        }
    }
}
