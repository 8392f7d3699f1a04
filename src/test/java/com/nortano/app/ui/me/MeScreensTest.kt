/*
 * Robolectric tests for the app's account ("me") area in MainActivity: the me screen, settings,
 * privacy, watch history, my list, the login screen, and the size caps of the list stores. Each
 * test seeds LocalListStore's history and my-list stores before start() builds the activity,
 * because the screens read those stores when they are created. The test then navigates with
 * open(), finds views by their visible text through row() and tap(), and checks destinations,
 * started intents, dialogs, toasts and the player_prefs file. reset() runs before each test and
 * again after it, so static store instances, sign-in state and collection flags never carry over
 * from one test to the next.
 */
package com.nortano.app.ui.me

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.history.DayHeaderItem
import app.history.HistoryEntryItem
import app.history.HistoryListAdapter
import app.history.MeClickListener
import app.history.MeHistoryAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nortano.app.MainActivity
import com.nortano.app.NortaNoApp
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.data.local.DownloadNotifier
import app.auth.AppInfo
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SavedItem
import com.nortano.app.ui.player.PlayerActivity
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.mobile.AccountActivity
import com.sellania.mobile.SupportActivity
import com.sellania.movies.tv.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MeScreensTest {
    /**
     * These are getters rather than stored values, so each access reaches the current Robolectric
     * application and the store it holds at that moment, not one captured before reset() ran.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only start() sets this; tests that touch only the stores never call it and must not read it.
     */
    private lateinit var a: MainActivity
    private val history get() = LocalListStore.history.get(app)
    private val myList get() = LocalListStore.myList.get(app)
    /**
     * This is the same preferences file that the settings switches and pickers write, read
     * directly to check what was stored.
     */
    private val player get() = app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    // The shared stores and flags live in static holders: start and leave them as a new process has them.
    @After
    fun forgetAppStart() {
        reset()
        CoinRewards.prefs = null
        AppInfo.clientInfo = null
    }

    /**
     * Nulls the static store holders, signs out of Firebase and turns crash and analytics
     * collection back on; the ?. skips analytics when no instance has been set.
     */
    @Before
    fun reset() {
        LocalListStore.historyInstance = null
        LocalListStore.myListInstance = null
        PrefsStore.playerInstance = null
        FirebaseAuth.getInstance().signOut()
        FirebaseCrashlytics.getInstance().collectionEnabled = true
        DownloadNotifier.analytics?.collectionEnabled = true
    }

    /**
     * Runs every task queued on the paused main looper, since navigation, clicks and dialogs only
     * take effect once it has run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * The shown screen is the primary navigation fragment of the nav host's child manager; the !!
     * makes a test fail at once when no destination is shown.
     */
    private fun current(): Fragment = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment!!
    /**
     * Drains the looper after navigating so that the returned fragment already has its view.
     */
    private fun open(id: Int): Fragment { a.Y.navigate(id); idle(); return current() }
    /**
     * Lists v and then its descendants depth-first, each parent before its children; any view that
     * is not a ViewGroup ends the recursion.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * Takes the first shown TextView whose text matches exactly, then climbs to the nearest
     * ancestor that has a click listener, because a row's listener sits on a container and not on
     * its label. If no ancestor up to the root has one, the cast of the last parent throws.
     */
    private fun row(text: String): View {
        var v: View = all(current().requireView()).first { it is TextView && it.isShown && it.text.toString() == text }
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }
    private fun tap(text: String) { row(text).performClick(); idle() }
    /**
     * Hidden views are skipped, so text from gone rows or badges never counts.
     */
    private fun texts(v: View) = all(v).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Robolectric hands out each started intent only once, so every check reads it right after the
     * click that started it.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Builds a season-1 TV entry stopped halfway (600 000 of 1 200 000 ms); tests vary only the
     * id, the update time and the episode.
     */
    private fun entry(id: String, at: Long, ep: Int = 0) = HistoryEntry(id, "Title $id", type = "TV", season = 1, episode = ep, positionMs = 600_000, durationMs = 1_200_000, updatedAtMs = at)

    @Test
    fun meShowsGuestAccountHistoryStripOnePerTitleUpTo12RowCountsAndCards() {
        val now = System.currentTimeMillis()
        // Fourteen titles s0 to s13 are saved, each one second older than the one before, plus a
        // second s5 entry for episode 2 dated half a second in the future. The rail shows one card
        // per title: s5 first as the newest, then s0, s1 and onward without s5's older entry. It
        // stops at 12 cards, so s12 and s13 are left out.
        history.saveList((0 until 14).map { entry("s$it", now - it * 1000L) } + entry("s5", now + 500, ep = 2))
        myList.saveList((1..3).map { SavedItem("m$it", "Saved $it") })
        // The activity starts only after both stores are seeded, since the me screen reads them
        // when it is created.
        start()
        val me = open(R.id.me) as MeFragment
        val root = me.requireView()
        val rail = root.requireViewById<RecyclerView>(R.id.historyRail)
        assertEquals(listOf("s5", "s0", "s1", "s2", "s3", "s4", "s6", "s7", "s8", "s9", "s10", "s11"),
            (rail.adapter as MeHistoryAdapter).currentList.map { it.subjectId })
        assertEquals(View.VISIBLE, root.requireViewById<View>(R.id.historyCard).visibility)
        // With nobody signed in, the account header asks the user to sign in and shows the guest
        // id.
        assertEquals("Sign in to SellaNia", root.requireViewById<TextView>(R.id.accountTitle).text.toString())
        assertEquals("Guest", root.requireViewById<TextView>(R.id.accountId).text.toString())
        // The my-list row carries the number of saved items, which is 3 here.
        assertTrue(texts(row("My List")).contains("3"))
        assertEquals("Coins & rewards", root.requireViewById<TextView>(R.id.premiumTitle).text.toString())
        assertTrue(texts(root).containsAll(listOf("Redeem Code", "Wallet", "Rewards", "Downloads", "Help & Support", "Notifications", "App updates", "Website")))
        // Login starts an activity carrying the page extra "account", while scan starts
        // AccountActivity.
        root.requireViewById<View>(R.id.login).performClick()
        assertEquals("account", started().getStringExtra("sellania_page"))
        root.requireViewById<View>(R.id.scan).performClick()
        assertEquals(AccountActivity::class.java.name, started().component!!.className)
        tap("Wallet")
        assertEquals("wallet", started().getStringExtra("sellania_page"))
        tap("Help & Support")
        assertEquals(SupportActivity::class.java.name, started().component!!.className)
        // Tapping the first rail card opens detail with that card's title as the media argument,
        // which is s5 here.
        rail.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertEquals(R.id.detail, a.Y.currentDestination!!.id)
        assertEquals("s5", (a.Y.currentBackStackEntry!!.arguments!!.getSerializable("media") as MediaItem).id)
        // Each popBackStack returns to the me screen so that the next tap can find its row there.
        a.Y.popBackStack(); idle()
        tap("Settings")
        assertEquals(R.id.settings, a.Y.currentDestination!!.id)
        a.Y.popBackStack(); idle()
        tap("My List")
        assertEquals(R.id.my_list, a.Y.currentDestination!!.id)
        a.Y.popBackStack(); idle()
        tap("Downloads")
        assertEquals(R.id.downloads, a.Y.currentDestination!!.id)
    }

    @Test
    fun redeemCodeDialogSpreadsAPastedCodeOverItsSevenCells() {
        start()
        open(R.id.me)
        tap("Redeem Code")
        val cells = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>()
        assertEquals(7, cells.size)
        // The text goes into cell 1 with a dash and lowercase letters. The dialog drops the dash,
        // upper-cases the rest and writes one character per cell from cell 1 onward, leaving cell
        // 0 and the last two cells empty.
        cells[1].setText("ab-c3")
        assertEquals(listOf("", "A", "B", "C", "3", "", ""), cells.map { it.text.toString() })
    }

    @Test
    fun meButtonsSignInOrOutScanRewardsAndHistory() {
        start()
        val me = open(R.id.me) as MeFragment
        val v = me.requireView()
        // Index 0 opens the login destination while signed out; once a Firebase user is set, the
        // same index signs out and stays on me.
        MeClickListener(me, 0).onClick(v); idle()
        assertEquals(R.id.login, a.Y.currentDestination!!.id)
        a.Y.popBackStack(); idle()
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser("Ann", "ann@mail.test"))
        MeClickListener(me, 0).onClick(me.requireView()); idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.me, a.Y.currentDestination!!.id)
        // Index 1 starts TransferReceiveActivity and index 3 opens history.
        MeClickListener(me, 1).onClick(v)
        assertEquals(TransferReceiveActivity::class.java.name, started().component!!.className)
        MeClickListener(me, 3).onClick(v); idle()
        assertEquals(R.id.history, a.Y.currentDestination!!.id)
    }

    @Test
    fun settingsSwitchesAndPickersWriteThePlayerPrefs() {
        start()
        val s = open(R.id.settings)
        // Before any change, settings shows Auto quality, 2 simultaneous downloads and the version
        // string.
        assertTrue(texts(s.requireView()).containsAll(listOf("Auto", "2", "1.2.23")))
        assertTrue(texts(row("Clear image cache")).any { it.endsWith("KB") || it.endsWith("MB") })
        // Each tap toggles one switch: subtitles from on to off, Wi-Fi-only from off to on. The
        // defaults passed to the getters are the opposite of the expected values, so a missing
        // write fails the test.
        tap("Subtitles"); tap("Download over Wi-Fi only")
        assertFalse(player.getBoolean("subtitles_enabled", true))
        assertTrue(player.getBoolean("wifi_only_downloads", false))
        tap("Preferred quality")
        // Position 2 picks the third option of each picker, 720 for quality and 3 for downloads;
        // both rows then show the new values.
        dialog().listView.performItemClick(null, 2, 2); idle()
        assertEquals(720, player.getInt("preferred_quality", 0))
        tap("Simultaneous downloads")
        dialog().listView.performItemClick(null, 2, 2); idle()
        assertEquals(3, player.getInt("max_concurrent_downloads", 0))
        assertTrue(texts(current().requireView()).containsAll(listOf("720P", "3")))
        tap("Clear image cache")
        assertEquals(app.getString(R.string.settings_cache_cleared), ShadowToast.getTextOfLatestToast())
        tap("Privacy policy")
        assertEquals(R.id.privacy, a.Y.currentDestination!!.id)
        assertTrue(texts(current().requireView()).containsAll(listOf("Data kept on your device", "Crash reports", "Your choices")))
    }

    @Test
    fun settingsClearHistoryClearsTheHistoryAndKeepsMyList() {
        // Both stores are seeded so the test can show that confirming clears history alone.
        history.saveList(listOf(entry("h1", 1000L)))
        myList.saveList(listOf(SavedItem("m1", "Saved")))
        start()
        open(R.id.settings)
        tap("Clear watch history")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(history.loadEntries().isEmpty())
        assertEquals(1, myList.loadEntries().size)
        assertEquals(app.getString(R.string.settings_history_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun crashAndAnalyticsSwitchesReachTheNextAppStart() {
        start()
        open(R.id.settings)
        tap("Send crash reports"); tap("Share usage statistics")
        // Both switches start on, and one tap turns each off in player_prefs.
        assertFalse(player.getBoolean("crash_reports_enabled", true))
        assertFalse(player.getBoolean("usage_analytics_enabled", true))
        // To act like a new process, Crashlytics collection is forced back on and the cached prefs
        // holder and analytics instance are dropped. onCreate must then read the stored choices
        // again instead of reusing objects from this run. The old analytics object is put back at
        // the end.
        FirebaseCrashlytics.getInstance().collectionEnabled = true
        PrefsStore.playerInstance = null
        val analytics = DownloadNotifier.analytics
        DownloadNotifier.analytics = null
        (app as NortaNoApp).onCreate()
        assertFalse(FirebaseCrashlytics.getInstance().collectionEnabled)
        assertFalse(DownloadNotifier.analytics!!.collectionEnabled)
        DownloadNotifier.analytics = analytics
    }

    @Test
    fun historyIsGroupedByDayNewestFirst() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Entries a (now) and b (one second older) fall under today's header, and "old" from three
        // days back gets its own header. Headers use the English "MMM.dd" format, and entries are
        // listed newest first.
        history.saveList(listOf(entry("old", now - 3 * day), entry("b", now - 1000), entry("a", now)))
        start()
        val list = open(R.id.history).requireView().requireViewById<RecyclerView>(R.id.list)
        val items = (list.adapter as HistoryListAdapter).currentList
        val label = { t: Long -> SimpleDateFormat("MMM.dd", Locale.ENGLISH).format(Date(t)) }
        assertEquals(listOf(label(now), "a", "b", label(now - 3 * day), "old"),
            items.map { if (it is DayHeaderItem) it.label else (it as HistoryEntryItem).entry.subjectId })
    }

    @Test
    fun historyRowsPlayOpenRemoveAndClearAll() {
        // Both entries are dated on the first day after the epoch, so they share one header at
        // position 0 and position 1 is the newer entry, a.
        history.saveList(listOf(entry("b", 1000L), entry("a", 2000L, ep = 3)))
        start()
        var list = open(R.id.history).requireView().requireViewById<RecyclerView>(R.id.list)
        // Play starts PlayerActivity with the entry's subject id, episode 3 and its saved 600 000
        // ms position.
        list.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.play).performClick()
        val play = started()
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("a", play.getStringExtra("subject_id")); assertEquals(3, play.getIntExtra("episode", 0))
        assertEquals(600_000L, play.getLongExtra("position_ms", 0))
        list.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's first item removes the row, so only b remains and it moves to position 1.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0)); idle()
        assertEquals(listOf("b"), history.loadEntries().map { it.subjectId })
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()
        assertEquals(R.id.detail, a.Y.currentDestination!!.id)
        a.Y.popBackStack(); idle()
        // Clearing everything takes the confirm dialog's positive button, after which the empty
        // view shows.
        current().requireView().requireViewById<View>(R.id.clear).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(history.loadEntries().isEmpty())
        assertEquals(View.VISIBLE, current().requireView().requireViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun myListOpensAndRemovesTitlesThenShowsItsEmptyState() {
        myList.saveList(listOf(SavedItem("m1", "First"), SavedItem("m2", "Second")))
        start()
        open(R.id.my_list)
        tap("First")
        assertEquals(R.id.detail, a.Y.currentDestination!!.id)
        a.Y.popBackStack(); idle()
        val grid = current().requireView().requireViewById<RecyclerView>(R.id.grid)
        // Removing the first card drops m1 from the store at once, even before the grid redraws.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<View>(R.id.remove).performClick(); idle()
        assertEquals(listOf("m2"), myList.loadEntries().map { it.id })
        // The adapter diffs the new list off the main thread: wait (bounded) for the grid to show it.
        repeat(100) { if ((grid.adapter as RecyclerView.Adapter<*>).itemCount != 1) { Thread.sleep(20); idle() } }
        // With the grid down to one card, removing it empties the store, shows the empty view and
        // hides the grid.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<View>(R.id.remove).performClick(); idle()
        assertTrue(myList.loadEntries().isEmpty())
        assertEquals(View.VISIBLE, current().requireView().requireViewById<View>(R.id.empty).visibility)
        assertEquals(View.GONE, grid.visibility)
    }

    @Test
    fun loginScreenTextsAndGoogleButtonOpenTheAccountScreen() {
        start()
        val v = open(R.id.login).requireView()
        assertTrue(texts(v).containsAll(listOf("Movies SellaNia", "Use your existing SellaNia account and coin wallet.")))
        // On the login screen, the Google button starts AccountActivity.
        v.requireViewById<View>(R.id.btnGoogle).performClick()
        assertEquals(AccountActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun listsKeepTheNewestWithinTheirCapsAndHistoryUpsertsByEpisode() {
        // With 201 entries dated 1 to 201, the store keeps 200, and h1, the oldest, is the one
        // dropped. My list works the same way, keeping 300 of 301 and dropping m1.
        history.saveList((1..201).map { entry("h$it", it.toLong()) })
        assertEquals(200, history.loadEntries().size)
        assertEquals("h2", history.loadEntries().first().subjectId)
        myList.saveList((1..301).map { SavedItem("m$it", "T$it") })
        assertEquals(300, myList.loadEntries().size)
        assertEquals("m2", myList.loadEntries().first().id)
        // Keys read subject:season:episode. The upsert for x episode 1, with a later time and
        // position 5, replaces that entry instead of adding a new one, and the entry ends up last.
        // The y entry with a blank title is not stored.
        history.saveList(listOf(entry("x", 1L, ep = 1), entry("x", 2L, ep = 2)))
        history.upsertEntry(entry("x", 3L, ep = 1).copy(positionMs = 5))
        history.upsertEntry(entry("y", 4L).copy(title = " "))
        assertEquals(listOf("x:1:2", "x:1:1"), history.loadEntries().map { it.key })
        assertEquals(5L, history.loadEntries().last().positionMs)
    }
}
