/*
 * Tests the Football tab of the home feed against the local backend. It covers match cards and
 * their status text, post cards, the league filter, the match dialog and its Watch button, tapping
 * a post, the rules for match state, and the timed refreshes. football() starts MainActivity,
 * selects the first tab and waits until the feed with source id 33 holds a SportRow. Most tests
 * then create and bind view holders straight from the adapters, so no layout is needed. Only the
 * post tap test scrolls the real list.
 */
package sport

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.LiveScoresPoller
import app.home.FeedFragment
import app.home.RowsViewHolder
import app.home.VerticalRowViewHolder
import com.google.gson.JsonObject
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportTeam
import com.nortano.app.domain.model.SportTile
import com.nortano.app.ui.home.HomeFragment
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.formatRelativeTime
import java.time.Duration

/** The football tab (33): match and post cards, the league filter, the match dialog and live scores, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SportTest {
    @get:Rule val backend = StubBackend()
    private val server get() = backend.server
    private fun until(what: String, done: () -> Boolean) = backend.until(what, done)

    /**
     * The HomeFragment is found among the nav host's child fragments, and first() throws if it is
     * absent.
     */
    private fun home(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    /**
     * Picks the resumed FeedFragment, which is the one for the selected tab.
     */
    private fun feed(a: MainActivity) = home(a).childFragmentManager.fragments.filterIsInstance<FeedFragment>().first { it.isResumed }
    /**
     * Reads sections from the view model's current state. The !! throws if no state has been
     * posted yet.
     */
    private fun sections(f: FeedFragment) = f.feedViewModel.value.state.value!!.sections

    /** Starts the app and opens the Football tab until its sport rows are in the list. */
    private fun football(): Pair<MainActivity, FeedFragment> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val strip = home(a).binding.tabStrip
        // Waits until the tabs exist and the first one is labelled Football.
        until("tabs") { strip.tabCount > 0 && strip.getTabAt(0)!!.text == "Football" }
        strip.getTabAt(0)!!.select()
        // The feed is ready when the resumed feed has source 33, at least one SportRow, and an
        // adapter count equal to the section count. Then section indexes and adapter positions
        // line up.
        until("football feed") { feed(a).let { f -> f.sourceId == 33 && f.feedViewModel.value.state.value?.sections?.any { it is HomeSection.SportRow } == true && f.feedAdapter.itemCount == sections(f).size } }
        return a to feed(a)
    }

    private fun rows(f: FeedFragment): RowsViewHolder {
        val i = sections(f).indexOfFirst { it is HomeSection.SportRow }
        val list = f.binding.list as RecyclerView
        // Creates and binds the holder for the first SportRow position directly, so it exists
        // without scrolling.
        return (f.feedAdapter.createViewHolder(list, f.feedAdapter.getItemViewType(i)) as RowsViewHolder).also { f.feedAdapter.bindViewHolder(it, i) }
    }

    /**
     * Card holders come from the row's card adapter with view type 0 and are bound to position i.
     */
    private fun card(h: RowsViewHolder, i: Int) = h.cardAdapter.createViewHolder(h.binding.second as RecyclerView, 0).also { h.cardAdapter.bindViewHolder(it, i) } as MatchViewHolder

    @Test
    fun footballTabShowsLiveFinishedAndUpcomingMatchCardsAndPosts() {
        val (_, f) = football()
        val h = rows(f)
        val matches = h.cardAdapter.currentList.map { it as SportMatch }
        // The third match is the upcoming one. Its status text is the first word of its relative
        // start time.
        val upcoming = matches[2]
        assertEquals(listOf("m1", "m2", "m3"), matches.map { it.id })
        val cards = matches.indices.map { card(h, it).binding }
        // A live match shows LIVE and a finished one FT. The upcoming one shows the first word of
        // formatRelativeTime, worked out here against the current time.
        assertEquals(listOf("LIVE", "FT", formatRelativeTime(upcoming.startTimeMs, System.currentTimeMillis()).substringBefore(' ')), cards.map { it.status.text.toString() })
        // Scores are joined with " - ", and a match that has not started shows VS.
        assertEquals(listOf("2 - 1", "0 - 3", "VS"), cards.map { it.versus.text.toString() })
        assertEquals(listOf("Harbor City", "Lagos United"), listOf(cards[0].home.text.toString(), cards[0].away.text.toString()))
        assertEquals("Live Scores", (h.binding.first as TextView).text.toString())

        val p = sections(f).indexOfFirst { it is HomeSection.PostRow }
        // The post row holder is made and bound the same way, and its inner adapter supplies the
        // post cards.
        val posts = (f.feedAdapter.createViewHolder(f.binding.list as RecyclerView, f.feedAdapter.getItemViewType(p)) as VerticalRowViewHolder).also { f.feedAdapter.bindViewHolder(it, p) }.adapter
        // View type 1 in that adapter is a post card, bound here to the first post.
        val post = posts.createViewHolder(f.binding.list as RecyclerView, 1).also { posts.bindViewHolder(it, 0) } as PostViewHolder
        assertEquals("Harbor City top the table", post.binding.title.text.toString())
        // Only the start of the meta text, the source and a middle dot, is checked.
        assertTrue(post.binding.meta.text.toString().startsWith("Sports Desk · "))
    }

    @Test
    fun leagueTilesFilterTheMatchCardsIgnoringCaseAndShowEmptyWhenNoneMatch() {
        val (_, f) = football()
        val h = rows(f)
        // The tiles start with All, followed by one tile per league.
        assertEquals(listOf("All", "Premier League", "La Liga"), h.sectionAdapter.currentList.map { (it as SportTile).name })
        fun pick(tile: SportTile, ids: List<String>) {
            // onTile is called directly with position 0. The wait covers the card list updating
            // afterwards.
            h.sectionAdapter.onTile(tile, 0)
            until("filtered to $ids") { h.cardAdapter.currentList.map { (it as SportMatch).id } == ids }
        }
        // A lower-case tile still keeps m2, which shows that league matching ignores case.
        pick(SportTile("la liga", league = "la liga"), listOf("m2"))
        assertEquals(View.GONE, h.binding.empty.visibility)
        // When no match is left, the list is empty and the empty view shows.
        pick(SportTile("Serie A", league = "Serie A"), emptyList())
        assertEquals(View.VISIBLE, h.binding.empty.visibility)
        // The All tile from the adapter brings back all three matches.
        pick(h.sectionAdapter.currentList[0] as SportTile, listOf("m1", "m2", "m3"))
        assertEquals(View.GONE, h.binding.empty.visibility)
    }

    @Test
    fun tappingAMatchCardOpensItsDialogAndWatchOpensThePlayer() {
        val (a, f) = football()
        // Clicks the root of a bound card, and the dialog is added to the feed's child fragments.
        card(rows(f), 0).binding.root.performClick()
        until("dialog") { f.childFragmentManager.fragments.filterIsInstance<SportMatchDialog>().firstOrNull()?.binding != null }
        val d = f.childFragmentManager.fragments.filterIsInstance<SportMatchDialog>().first()
        val b = d.binding!!
        assertEquals(listOf("Harbor City", "Lagos United", "2 - 1", "Premier League", "LIVE", "Live now"),
            listOf(b.home, b.away, b.score, b.league, b.status, b.note).map { it.text.toString() })
        // Watch is pressed only after the match-detail request has set playPath.
        until("match detail") { d.helper.playPath != null }
        assertTrue("GET /wefeed-mobile-bff/sport/match-detail" in server.served)
        b.watch.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun tappingAPostPlaysItsVideoInThePlayer() {
        val (a, f) = football()
        val p = sections(f).indexOfFirst { it is HomeSection.PostRow }
        val list = f.binding.list as RecyclerView
        // This test needs a laid-out holder, so the list scrolls to the post row and then waits
        // until its inner list has children.
        list.scrollToPosition(p)
        until("posts laid out") { ((list.findViewHolderForAdapterPosition(p) as? VerticalRowViewHolder)?.binding?.recyclerView as? RecyclerView)?.childCount ?: 0 > 0 }
        ((list.findViewHolderForAdapterPosition(p) as VerticalRowViewHolder).binding.recyclerView as RecyclerView).getChildAt(0).performClick()
        until("player") { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // The player receives the video URL and the post title as extras.
        assertTrue(intent.getStringExtra("uri")!!.endsWith("/media/9001-720.mp4"))
        assertEquals("Harbor City top the table", intent.getStringExtra("title"))
        assertTrue("GET /wefeed-mobile-bff/post/get" in server.served)
    }

    @Test
    fun matchStateFollowsStatusAndTheDialogCountsDownToKickOff() {
        val team = SportTeam("Home", null, null, "2")
        // The away team is a copy with a null score, which the card's score text shows below.
        val m = SportMatch("x", team, team.copy(name = "Away", score = null), status = "MatchNotStart")
        // Status sets the three flags: MatchNotStart sets none, matching is live and started, and
        // MatchEnded is ended and started.
        assertEquals(listOf(false, false, false), listOf(m.isLive, m.isEnded, m.hasStarted))
        assertEquals(listOf(true, false, true), m.copy(status = "matching").let { listOf(it.isLive, it.isEnded, it.hasStarted) })
        assertEquals(listOf(false, true, true), m.copy(status = "MatchEnded").let { listOf(it.isLive, it.isEnded, it.hasStarted) })
        val (_, f) = football()
        val h = rows(f)
        // Submits one card whose status spells MatchIng in a different case.
        h.cardAdapter.submit(listOf(m.copy(status = "MatchIng")))
        until("one card") { h.cardAdapter.itemCount == 1 }
        // Example: home score 2 and a null away score give "2 - -".
        assertEquals("2 - -", card(h, 0).binding.versus.text.toString())
        // The dialog reads its match from Gson JSON stored under ARG_MATCH.
        val d = SportMatchDialog().apply { arguments = android.os.Bundle().apply { putString(SportMatchDialog.ARG_MATCH, com.google.gson.Gson().toJson(m)) } }
        d.show(f.childFragmentManager, "t")
        until("dialog") { d.binding != null }
        // A match that has not started shows vs in the dialog score instead of numbers.
        assertEquals("vs", d.binding!!.score.text.toString())
        val now = System.currentTimeMillis()
        // Each start is the given minutes ahead plus 30 s, so whole minutes do not run out during
        // the check. The countdown rounds down: 45 min gives 45m, 150 min (2.5 h) gives 2h, and
        // 3000 min (about 2.08 days) gives 2d.
        listOf(45L to "45m", 150L to "2h", 3000L to "2d").forEach { (min, span) ->
            d.updateStatus(m.copy(startTimeMs = now + min * 60_000 + 30_000))
            assertTrue(d.binding!!.note.text.toString(), d.binding!!.note.text.startsWith("Starts in $span · "))
        }
        // An ended match switches the status to FT and the note to Match ended.
        d.updateStatus(m.copy(status = "MatchEnded"))
        assertEquals(listOf("FT", "Match ended"), listOf(d.binding!!.status.text.toString(), d.binding!!.note.text.toString()))
    }

    @Test
    fun titlesTickEvery3200msAndScoresRefreshEvery45sAndQuietly() {
        val (a, f) = football()
        val title = home(a).binding.title as TextView
        val first = title.text.toString()
        // 3200 ms of looper time moves the title to the next entry of defaultTabTitles, wrapping
        // to the first after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200))
        val titles = HomeFragment.defaultTabTitles
        assertEquals(titles[(titles.indexOf(first) + 1) % titles.size], title.text.toString())
        fun score() = (sections(f).first { it is HomeSection.SportRow } as HomeSection.SportRow).matches[0].home.score
        // Edits the first match's team1 score in the data the server returns, so the next fetch
        // sees it.
        fun setScore(s: String) = (server.catalog.data.getAsJsonObject("sport").getAsJsonArray("matches")[0] as JsonObject).getAsJsonObject("team1").addProperty("score", s)
        setScore("3")
        // 45 s of looper time sets off the automatic refresh. The wait then lasts until the new
        // score arrives and loading has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        until("auto refresh") { score() == "3" && !f.feedViewModel.value.state.value!!.loading }
        setScore("4")
        // Calls quietRefresh directly for source 33. The new score is in the sections as soon as
        // it returns.
        runBlocking { LiveScoresPoller.quietRefresh(f.feedViewModel.value, 33) }
        assertEquals("4", score())
    }
}
