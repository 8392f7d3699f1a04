/*
 * Checks feed rules that need no server. HomeSectionMapper turns a feed JSON into HomeSection
 * objects. FeedSnapshotCache keeps six tab snapshots on disk and loads them back into memory.
 * Server tabs are merged with the built-in HomeTabs, and a default tab is chosen. The @After step
 * nulls the process-wide CoinRewards.prefs and AppInfo.clientInfo, so each Robolectric test finds
 * them unset, as a new process would.
 */
package app.home

import app.auth.AppInfo
import app.auth.HomeSectionMapper
import com.nortano.app.data.local.CoinRewards
import org.junit.After
import com.google.gson.JsonParser
import com.nortano.app.data.local.FeedSnapshotCache
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {
    @After fun down() { CoinRewards.prefs = null; AppInfo.clientInfo = null }

    @Test
    fun feedJsonMapsToSectionsByType() {
        val json = """{"data":{"items":[
          {"type":"banner","banner":{"banners":[{"subject":{"subjectId":"1","title":"A"}},{"image":{"url":"u"},"content":"B"},{"content":"no art"}]}},
          {"type":"CUSTOM","customData":{"items":[{"content":"EPL","deepLink":"app://sport/season_detail?x"},{"content":"Table","deepLink":"app://sport/standings"}]}},
          {"type":"SPORT_LIVE","liveList":[{"matchId":"m1","team1":{"name":"H"},"team2":{"name":"W"}},{"matchId":"m2","team1":{"name":"X"}}]},
          {"type":"SUBJECTS_MOVIE","title":"Row","subjects":[{"subject":{"subjectId":"1","title":"A","releaseDate":"2020-01-01","genre":"Drama/Action"}}]},
          {"type":"FILTER","filters":[{"title":"Anime","deepLink":"x?tabId=8&filterType={\"genre\":\"Anime\"}"}]},
          {"type":"MEMBER_BANNER","title":"Go","customData":{"items":[{"content":"Body"}]}},
          {"type":"NOPE","subjects":[{"subjectId":"3","title":"C"}]}]}}"""
        // Seven feed items give six sections in the asserted order. The banner entry that has
        // neither subject nor image ("no art") is not among the banner's items.
        val s = HomeSectionMapper.parseHomeSections(JsonParser.parseString(json))
        assertEquals(listOf("Banner", "MediaRow", "SportRow", "PosterRow", "CategoryRow", "Promo"), s.map { it.javaClass.simpleName })
        assertEquals(listOf("A", "B"), (s[0] as HomeSection.Banner).items.map { it.title })
        val a = (s[1] as HomeSection.MediaRow).items[0]
        // The releaseDate 2020-01-01 gives year 2020, and the genre string Drama/Action splits at
        // the slash into two genres.
        assertEquals(2020 to listOf("Drama", "Action"), a.year to a.genres)
        val sport = s[2] as HomeSection.SportRow
        // In the sport row only the "EPL" tile and match m1 remain; m2, which has no team2, is not
        // among the matches.
        assertEquals(listOf("EPL") to listOf("m1"), sport.tiles.map { it.league } to sport.matches.map { it.id })
        val anime = (s[4] as HomeSection.CategoryRow).categories[0]
        assertEquals(Triple("Anime", 2, "Anime"), Triple(anime.genre, anime.type, anime.name))
        // The promo carries the item's title "Go" in its first two fields and the first customData
        // item's content "Body" in its third.
        assertEquals(HomeSection.Promo("Go", "Go", "Body"), s[5])
    }

    @Test
    fun theCacheKeepsTheSixNewestTabSnapshotsAndPrewarmRestoresThem() {
        // tabs.txt is written before the saves to show that pruning removes only snapshot files.
        val dir = FeedSnapshotCache.rootDir!!
        File(dir, "tabs.txt").writeText("1\tTrending\n")
        val row = listOf(HomeSection.PosterRow("r", "Row", items = listOf(MediaItem("1", "One", "Movie"))))
        for (tab in 1..7) {
            FeedSnapshotCache.saveTabSnapshot(tab, row)
            // Stamping tab n with n × 1,000,000 ms makes file age follow the tab number, so
            // tab_1.snap is the oldest once the seventh snapshot is saved.
            File(dir, "tab_$tab.snap").setLastModified(1_000_000L * tab)
        }
        // After seven saves only tabs 2 to 7 remain: the oldest snapshot is deleted and tabs.txt
        // is kept.
        assertEquals((2..7).map { "tab_$it.snap" }.toSet() + "tabs.txt", dir.list()!!.toSet())
        FeedSnapshotCache.memoryCache.clear()
        // With memory cleared, prewarm reads the six remaining files back, and tab 7's rows
        // compare equal to what was saved.
        FeedSnapshotCache.prewarm()
        assertEquals((2..7).toSet(), FeedSnapshotCache.memoryCache.keys)
        assertEquals(row, FeedSnapshotCache.memoryCache[7])
        // memoryCache lives on a process-wide object, so it is emptied to keep later tests from
        // seeing these rows.
        FeedSnapshotCache.memoryCache.clear()
    }

    @Test
    fun tabFallbacks() {
        // Server tab 2 relabels the built-in tab with that id ("Films" at position 2). Id 99,
        // unknown to the built-in list, is dropped, so ids and order stay those of HomeTabs.tabs.
        val merged = HomeTabs.filterTabs(listOf(HomeTab(2, "Films"), HomeTab(99, "X")))
        assertEquals(HomeTabs.tabs.map { it.id }, merged.map { it.id })
        assertEquals("Films", merged[2].label)
        assertEquals(1, HomeFragment.findDefaultTabIndex(HomeTabs.tabs))
        // A tab labelled "trending" is chosen at index 2. Without such a label, these cases fall
        // back to index 1 for three tabs and to 0 for one tab or none.
        assertEquals(2, HomeFragment.findDefaultTabIndex(listOf(HomeTab(5, "TV"), HomeTab(6, "x"), HomeTab(7, "trending"))))
        assertEquals(1, HomeFragment.findDefaultTabIndex(listOf(HomeTab(5, "a"), HomeTab(6, "b"), HomeTab(7, "c"))))
        assertEquals(0, HomeFragment.findDefaultTabIndex(listOf(HomeTab(5, "a"))))
        assertEquals(0, HomeFragment.findDefaultTabIndex(emptyList()))
    }
}
