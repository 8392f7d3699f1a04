/*
 * Starts MainActivity under Robolectric with the StubBackend rule serving the catalog on a local
 * server, then waits on the home screen's asynchronous work and checks what it shows and requests.
 * The helpers walk from the NavHostFragment to HomeFragment and on to the resumed FeedFragment,
 * whose view model state and adapter tell when the feed has loaded. server.served lists the
 * request lines the app has made, such as "GET /img/...". server.catalog.data is the JSON the
 * tests edit to change later answers, and files under FeedSnapshotCache.rootDir show what the app
 * stored for later starts.
 */
package app.home

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.nortano.app.MainActivity
import com.nortano.app.data.local.FeedSnapshotCache
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.home.HomeFragment
import com.sellania.mobile.HomeIntegration
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The home screen's jobs against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    @get:Rule val backend = StubBackend()
    private val server get() = backend.server
    /**
     * until hands the condition to the rule to wait on; what names the awaited state.
     */
    private fun until(what: String, done: () -> Boolean) = backend.until(what, done)

    /**
     * setup() drives the activity through create, start and resume, so the nav host and
     * HomeFragment exist once it returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun nav(a: MainActivity) = (a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
    private fun home(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    /**
     * More than one FeedFragment can sit among HomeFragment's child fragments. The resumed one is
     * the tab on screen, and first throws when none is resumed yet.
     */
    private fun feed(a: MainActivity) = home(a).childFragmentManager.fragments.filterIsInstance<FeedFragment>().first { it.isResumed }
    /**
     * Loaded means the state is no longer loading, has sections, and the adapter already holds as
     * many items, so the list has taken the sections and not only the view model.
     */
    private fun loaded(a: MainActivity) = feed(a).let { f -> f.feedViewModel.value.state.value!!.let { !it.loading && it.sections.isNotEmpty() && f.feedAdapter.itemCount == it.sections.size } }
    /**
     * Only PosterRow sections have their titles collected; other section kinds are skipped.
     */
    private fun titles(f: FeedFragment) = f.feedViewModel.value.state.value!!.sections.mapNotNull { (it as? HomeSection.PosterRow)?.title }

    @Test
    fun homeShowsTheServersTabsAndTheTrendingFeedAndCachesThem() {
        val a = start()
        val strip = home(a).binding.tabStrip
        // The built-in label at this place is "Movie" (see the offline test below), so a tab
        // reading "Movies" shows that the server's tab list has replaced it.
        until("feed and tabs") { loaded(a) && (0 until strip.tabCount).any { strip.getTabAt(it)!!.text == "Movies" } }
        assertEquals("Trending", strip.getTabAt(strip.selectedTabPosition)!!.text)
        // The selected tab's label is bold and the others regular.
        val fonts = (0 until strip.tabCount).map { strip.getTabAt(it)!!.view.children.filterIsInstance<TextView>().first().typeface }
        val bold = ResourcesCompat.getFont(a, R.font.mulish_bold)
        // Both fonts must load and differ, or the typeface comparison below would pass without
        // telling bold from regular.
        assertTrue(bold != null && bold != ResourcesCompat.getFont(a, R.font.mulish_regular))
        assertEquals(fonts.indices.map { if (it == strip.selectedTabPosition) bold else ResourcesCompat.getFont(a, R.font.mulish_regular) }, fonts)
        val f = feed(a)
        // Source id 1 is the Trending tab's id, the same id that names its snapshot file
        // tab_1.snap below.
        assertEquals(1, f.sourceId)
        assertEquals(listOf("Hot Right Now", "Top Rankings", "New Releases"), titles(f))
        assertEquals(f.feedAdapter, (f.binding.list as RecyclerView).adapter)
        assertTrue(File(FeedSnapshotCache.rootDir, "tab_1.snap").exists())
        // A request under /img/ shows the artwork is fetched from the backend by the app's own
        // image loading.
        until("artwork through the app's image loader") { server.served.any { it.startsWith("GET /img/") } }
        until("header layout") { "GET /api/v1/catalog/layout" in server.served }
        // tabs.txt keeps one id, tab, label line per server tab, which a later start without the
        // server reads back.
        assertTrue(File(FeedSnapshotCache.rootDir, "tabs.txt").readLines().contains("2\tMovies"))
    }

    @Test
    fun theFeaturedBannerShowsTheHeaderLayoutsArtwork() {
        val root = start().window.decorView
        // all flattens the view tree depth-first, so the banner's image can be found anywhere
        // under the decor view.
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // The most popular title leads the banner; its artwork comes as a path on the app's https image host.
        until("banner artwork") { all(root).any { it is android.widget.ImageView && it.contentDescription == "The Quiet Orbit" && it.isShown && it.drawable is android.graphics.drawable.BitmapDrawable } }
        // The leading title's artwork is requested at this exact path on the server.
        assertTrue("GET /img/1004-stills.png" in server.served)
    }

    @Test
    fun theFeedRequestsThePostersOfItsSecondShelfBeforeItScrollsIntoView() {
        val a = start()
        until("feed") { loaded(a) }
        val sections = feed(a).feedViewModel.value.state.value!!.sections
        // i is the adapter position of the second PosterRow, found in the full section list.
        val i = sections.indexOf(sections.filterIsInstance<HomeSection.PosterRow>()[1])
        // These are the ids of items in the Banner, MediaRow and PosterRow sections above the
        // shelf. Their posters may already have been requested for those rows, so they are left
        // out of the expected requests.
        val above = sections.take(i).flatMap { when (it) { is HomeSection.Banner -> it.items; is HomeSection.MediaRow -> it.items; is HomeSection.PosterRow -> it.items; else -> emptyList() } }.map { it.id }
        // Up to eight of the shelf's posters not shown above, turned into request lines from each
        // poster URL's path.
        val posters = (sections[i] as HomeSection.PosterRow).items.take(8).filter { it.id !in above }.map { "GET " + java.net.URI(it.posterUrl!!).path }
        assertTrue(posters.isNotEmpty())
        until("posters of the unseen shelf") { server.served.containsAll(posters) }
        // No view holder exists at position i, so the poster requests came before the shelf was
        // laid out.
        assertEquals(null, (feed(a).binding.list as RecyclerView).findViewHolderForAdapterPosition(i))
    }

    @Test
    fun cachedRowsShowFirstThenTheServersSections() {
        val cached = HomeSection.PosterRow("cached", "From cache", items = listOf(MediaItem("9", "Kept", "Movie")))
        // Seeding tab 1's memory snapshot makes loadTab publish it at once.
        FeedSnapshotCache.memoryCache[1] = listOf(cached)
        val vm = TabContentViewModel()
        vm.loadTab(1, false)
        // The cached rows are in the state right after loadTab returns, and loading stays true
        // while the server is asked.
        assertEquals(listOf(cached), vm.state.value!!.sections)
        assertTrue(vm.state.value!!.loading)
        until("server sections") { !vm.state.value!!.loading }
        // Once loading ends, the sections are the server's, which include the "Hot Right Now"
        // shelf.
        assertTrue(vm.state.value!!.sections.any { (it as? HomeSection.PosterRow)?.title == "Hot Right Now" })
    }

    @Test
    fun pullToRefreshShowsTheServersNewSections() {
        val a = start()
        until("feed") { loaded(a) }
        // The edit goes into the catalog the server answers from, so the refresh request sees the
        // new title while the first load kept the old one.
        val sections = server.catalog.data.getAsJsonArray("tabs").map { it as JsonObject }.first { it["tabId"].asInt == 1 }.getAsJsonArray("sections")
        sections[1].asJsonObject.addProperty("title", "Hot Tonight")
        // The refresh listener is a private field of SwipeRefreshLayout. Calling its onRefresh
        // through reflection does what a finished pull gesture would.
        val refresh = feed(a).binding.refresh as SwipeRefreshLayout
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until("refreshed") { "Hot Tonight" in titles(feed(a)) }
        // The spinner is off once the new sections are in.
        assertTrue(!refresh.isRefreshing)
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndRetryLoads() {
        // Closing the server before start makes every feed request fail.
        server.close()
        val a = start()
        until("error") { feed(a).binding.error.visibility == View.VISIBLE }
        // While the error shows, the list is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, feed(a).binding.list.visibility)
        // before() is the rule's own setup step, called again here to bring the server back before
        // the retry.
        backend.before()
        feed(a).binding.retry.performClick()
        until("loaded after retry") { loaded(a) }
        // A successful retry removes the error (GONE) and shows the list again.
        assertEquals(View.GONE, feed(a).binding.error.visibility)
        assertEquals(View.VISIBLE, feed(a).binding.list.visibility)
    }

    @Test
    fun itemSearchPillAndCoinChipOpenTheirScreens() {
        val a = start()
        until("feed") { loaded(a) }
        val list = feed(a).binding.list as RecyclerView
        // Position 2 is a ShelfViewHolder whose nested list is the binding's fourth view.
        // Scrolling there and waiting for its children makes its first item clickable.
        list.scrollToPosition(2)
        until("shelf laid out") { (list.findViewHolderForAdapterPosition(2) as? ShelfViewHolder)?.binding?.fourth?.let { (it as RecyclerView).childCount > 0 } == true }
        ((list.findViewHolderForAdapterPosition(2) as ShelfViewHolder).binding.fourth as RecyclerView).getChildAt(0).performClick()
        until("detail") { nav(a).currentDestination?.id == R.id.detail }
        // The detail destination receives the tapped MediaItem as the serializable "media"
        // argument, and its id is 1004.
        assertEquals("1004", (nav(a).currentBackStackEntry!!.arguments!!.getSerializable("media") as MediaItem).id)
        // Popping back to home before each click puts the header's search pill and coin chip on
        // screen again.
        nav(a).popBackStack(); until("home") { nav(a).currentDestination?.id == R.id.home }
        home(a).binding.searchPill.performClick()
        until("search") { nav(a).currentDestination?.id == R.id.search }
        nav(a).popBackStack(); until("home") { nav(a).currentDestination?.id == R.id.home }
        home(a).binding.coinChip.performClick()
        until("rewards") { nav(a).currentDestination?.id == R.id.rewards }
    }

    @Test
    fun cachedTabsNameThePagerWhenTheServerIsUnreachableAndOneRowIsIgnored() {
        server.close()
        // Each call starts a new activity, so the tab strip is rebuilt from whatever tabs.txt
        // holds at that moment.
        fun labels() = start().let { a -> home(a).binding.tabStrip.let { s -> (0 until s.tabCount).map { s.getTabAt(it)!!.text.toString() } } }
        val file = File(FeedSnapshotCache.rootDir, "tabs.txt")
        file.writeText("2\tFilms\n5\tSeries\n99\tGone\n")
        // With the server closed, the strip keeps the built-in order. Ids 2 and 5 take their
        // cached labels, and id 99, not in the built-in list, is ignored.
        assertEquals(listOf("Football", "Trending", "Films", "Series", "TV Channel", "Anime", "ShortTV", "Kids"), labels())
        file.writeText("2\tFilms\n")
        // A tabs.txt with a single row is not applied, so position 2 keeps its built-in label
        // "Movie".
        assertEquals("Movie", labels()[2])
    }

    @Test
    fun everyRowTypeBindsItsViewHolderAndTheBannerScrollsItself() {
        val a = start()
        until("feed") { loaded(a) }
        val f = feed(a)
        val list = f.binding.list as RecyclerView
        until("banner") { list.findViewHolderForAdapterPosition(0) != null }
        // Position 0 holds the banner, whose content view is a ViewPager2 that advances on its
        // own.
        val banner = list.findViewHolderForAdapterPosition(0) as BannerViewHolder2
        val pager = banner.binding.content as androidx.viewpager2.widget.ViewPager2
        val before = pager.currentItem
        // Advancing the main looper by 5.1 s moves the pager one page; the modulo covers wrapping
        // from the last page to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100))
        assertEquals((before + 1) % banner.adapter.itemCount, pager.currentItem)
        val item = MediaItem("1", "One", "Movie")
        val team = com.nortano.app.domain.model.SportTeam("Home", null, null, "2")
        val sections = listOf(
            HomeSection.Banner(listOf(item, item.copy(id = "2"))), HomeSection.MediaRow(listOf(item)),
            HomeSection.CategoryRow("c", "Genres", listOf(com.nortano.app.domain.model.Category("Drama", "d", null))),
            HomeSection.PosterRow("p", "Posters", items = listOf(item)), HomeSection.WideRow("w", "Wide", listOf(item)),
            HomeSection.PostRow("s", "Posts", listOf(com.nortano.app.domain.model.SportPost("1", "Post"))),
            HomeSection.SportRow("l", "Live", matches = listOf(com.nortano.app.domain.model.SportMatch("m", team, team.copy(name = "Away")))),
            HomeSection.Promo("o", "Promo", "Go"))
        // A separate adapter with the feed's click callbacks renders one section of each of the
        // eight kinds without touching the live feed.
        val ad = f.feedAdapter.run { HomeSectionAdapter(onBanner, onCategory, onPoster, onSport, onMedia, onPromo) }
        ad.submitList(sections)
        // The item count changes only after ListAdapter has diffed the submitted list, so the
        // count is awaited.
        until("submitted") { ad.itemCount == 8 }
        // Holders are created and bound by hand with the feed's RecyclerView as parent, so no
        // layout pass is needed.
        val holders = sections.indices.map { i -> ad.createViewHolder(list, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) } }
        assertEquals(listOf(BannerViewHolder2::class, SimpleRowViewHolder::class, HorizontalRowViewHolder::class, ShelfViewHolder::class,
            RowViewHolder::class, VerticalRowViewHolder::class, RowsViewHolder::class, PromoViewHolder::class), holders.map { it::class })
        fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        // Each titled section from index 3 on must show its title somewhere in the bound item
        // view; the assertion message is the title itself.
        listOf(3 to "Posters", 4 to "Wide", 5 to "Posts", 6 to "Live", 7 to "Promo").forEach { (i, t) -> assertTrue(t, t in texts(holders[i].itemView)) }
    }

    @Test
    fun theHeaderFadesInWithScrollAndTheCoinChipShowsTheBalance() {
        val a = start()
        until("feed") { loaded(a) }
        val b = home(a).binding
        // At the top of the list the header's background is fully transparent, and the chip's
        // balance is GONE.
        assertEquals(0, b.header.background.alpha)
        assertEquals(View.GONE, b.coinBalance.visibility)
        // A non-null value on HomeIntegration's balance flow shows the number on the coin chip.
        HomeIntegration.coinBalanceFlow.value = 350
        until("balance") { b.coinBalance.visibility == View.VISIBLE }
        assertEquals("350", b.coinBalance.text.toString())
        // The flow is shared across tests, so it is set back to null.
        HomeIntegration.coinBalanceFlow.value = null
        (feed(a).binding.list as RecyclerView).scrollBy(0, 120)
        // A 120 px scroll gives a partial fade: alpha rises above 0 but stays below full opacity
        // 255.
        until("header faded in") { b.header.background.alpha > 0 }
        assertTrue(b.header.background.alpha < 255)
    }

    @Test
    fun tabsWithoutServerSectionsUseTheirBuiltInLayouts() {
        // Removing the catalog's "sport" data leaves these tabs to the layouts built into the app.
        server.catalog.data.remove("sport")
        // titles calls the loader directly with a new FeedRepository. Each section is named by its
        // title, by its category names, or by its class.
        fun titles(tab: Int) = kotlinx.coroutines.runBlocking { app.feed.FeedTabLoader.loadTabData(app.feed.FeedRepository(), tab) }
            .sections.map { s -> when (s) { is HomeSection.WideRow -> s.title; is HomeSection.PosterRow -> s.title; is HomeSection.CategoryRow -> s.categories.map { it.name }.toString(); else -> s.javaClass.simpleName } }
        assertEquals(listOf("Banner", "MediaRow", "You May Also Like", "Sports Highlights"), titles(33))
        assertEquals(listOf("Banner", "MediaRow", "[All, K-Drama, C-Drama, Western]", "Live & Catch-up", "Trending TV"), titles(42))
        assertEquals(listOf("Banner", "MediaRow", "Series Rankings", "Movie Rankings", "Nollywood Movie"), titles(13))
        // After loading, tab 42 has a snapshot file and tab 13 has none.
        assertTrue(File(FeedSnapshotCache.rootDir, "tab_42.snap").exists() && !File(FeedSnapshotCache.rootDir, "tab_13.snap").exists())
    }
}
