/*
 * Runs the app's ad code under Robolectric against the HTTP server of the StubBackend rule. It
 * checks which requests that server handles and which views and dialogs appear. Each test builds a
 * resumed Activity with screen(), which can hold an empty bottom slot with a given id, then drives
 * the ad code. It then moves the main looper's clock with idle and idleFor to cross timing limits
 * such as the 25 s refetch, the 30 s throttles and the 60 s player delay. asNewProcess resets all
 * static ad state and the Ads singleton before and after every test. count() reads the server's
 * log of handled requests, so tests can prove that caching and throttling held requests back.
 */
package com.sellania.mobile

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.nortano.app.data.local.BannerAdManager
import com.nortano.app.data.local.RewardAdManager
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import com.sellania.stubserver.StubServer
import com.unity3d.ads.UnityAds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.lang.reflect.Modifier
import java.time.Duration

/** The app's own ad logic (placements, slots, full-screen ads, popups, Unity settings) against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The rule owns the server. Its served list holds each handled request as a "METHOD path"
     * string, which count() and several asserts match exactly.
     */
    @get:Rule val backend = StubBackend()
    /**
     * This is read on each access, so every use gets the shadow of the current main looper. idle()
     * runs due tasks, and idleFor() also moves the clock forward first.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * The data file is reparsed on every access, so puts made by one test (source, gameId,
     * rewardVerificationReady) never reach the next read. source is forced to ONSTREAM, which
     * sends ticket() to the onstream reward-ticket endpoint in the settings test.
     */
    private val unity get() = JSONObject(File(StubServer.DATA).readText()).getJSONObject("ads").getJSONObject("unity").put("source", "ONSTREAM")
    /**
     * This is an exact string match, so a request with a query string or another method is not
     * counted.
     */
    private fun count(request: String) = backend.server.served.count { it == request }
    /**
     * Builds a plain Activity whose content is one FrameLayout. With a nonzero slot it adds a
     * child FrameLayout with that id, MATCH_PARENT wide, WRAP_CONTENT high, with gravity 80
     * (BOTTOM). Ad code given the slot's parent can then find the slot by id.
     */
    private fun screen(slot: Int = 0): Activity = Robolectric.buildActivity(Activity::class.java).create().also { c -> val a = c.get()
        a.setContentView(FrameLayout(a).apply { if (slot != 0) addView(FrameLayout(a).apply { id = slot }, FrameLayout.LayoutParams(-1, -2, 80)) })
        // The lifecycle runs up to visible with window focus, so the activity is in the state of a
        // screen the user is looking at.
        c.start().resume().visible().windowFocusChanged(true)
        // Reflectively calls the hidden ViewRootImpl.dispatchAppVisibility(true). The window is
        // marked visible at the view-root level, on top of the lifecycle steps above.
        View::class.java.getMethod("getViewRootImpl").invoke(a.window.decorView).let { it.javaClass.getMethod("dispatchAppVisibility", java.lang.Boolean.TYPE).invoke(it, true) }
        // Runs the work posted during setup before the Activity is handed back.
        main.idle() }.get()
    /**
     * Returns only the leaf views under v, depth-first, and drops the groups themselves. The "×"
     * close control and dialog titles are searched among these leaves.
     */
    private fun texts(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf(v)

    /** Ad state is process-wide: each test starts and ends with it as a new process has it. */
    @Before @After fun asNewProcess() {
        // Every static field of these classes is visited, including Kotlin object INSTANCE fields
        // and ad SDK state.
        listOf(Api::class.java, AdPlacements::class.java, AfterSplashAd::class.java, CampaignPopups::class.java, PlayerAds::class.java,
            UnitySettings::class.java, Ads.HomeBanner::class.java, BannerAdManager::class.java, RewardAdManager::class.java, UnityAds::class.java).flatMap { it.declaredFields.toList() }
            .filter { Modifier.isStatic(it.modifiers) }.forEach { f -> f.isAccessible = true
                // Maps and collections are emptied in place, which also resets final ones. Other
                // non-final statics get false, 0 or 0L by primitive type. Any other type misses
                // the map and gets null. Final fields that are not collections, such as an
                // object's INSTANCE, are left as they are.
                when (val v = f.get(null)) { is MutableMap<*, *> -> v.clear(); is MutableCollection<*> -> v.clear()
                    else -> if (!Modifier.isFinal(f.modifiers)) f.set(null, mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Long.TYPE to 0L)[f.type]) } }
        // Every test starts with the active network reporting internet capability, so the ad code
        // sees the device as online. The placements test later turns the default network off to
        // reach the offline copy.
        val net = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // A second Ads is built through its private constructor, and each instance field is copied
        // onto Ads.INSTANCE. INSTANCE keeps its identity, which other code may hold, while getting
        // the values of a new instance.
        val fresh = Ads::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        Ads::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; it.set(Ads.INSTANCE, it.get(fresh)) }
    }

    @Test
    fun placementsAreFetchedOnceSharedReusedFor25sAndKeptOfflineFor24h() {
        val app = RuntimeEnvironment.getApplication()
        val got = mutableListOf<JSONObject?>()
        // Two requests in the same frame both get a result. Yet only one GET reaches the server,
        // as asserted below, so the second shares the pending fetch.
        repeat(2) { AdPlacements.request(app) { v, _ -> got += v } }
        backend.until("ad settings") { got.size == 2 }
        // A third request right after is answered from the cache, and the GET count stays at 1.
        AdPlacements.request(app) { v, _ -> got += v }
        main.idle()
        assertEquals(1, count("GET /api/v1/onstream-client/ad-placements"))
        // got[2] is the cached answer, and its movie slot uses the HOUSE provider from the data
        // set.
        assertEquals("HOUSE", AdPlacements.slot(got[2], "movie").optString("provider"))
        // 26 s passes the 25 s reuse window. The next request refetches: the GET count becomes 2,
        // and got reaches 4 entries, because that request's answer lands at index 3.
        main.idleFor(Duration.ofSeconds(26))
        AdPlacements.request(app) { v, _ -> got += v }
        backend.until("refetch after 25 s") { got.size == 4 }
        assertEquals(2, count("GET /api/v1/onstream-client/ad-placements"))
        // With the default network inactive, the request answers at once, without a wait. got[4]
        // is a settings object holding only the two offline slots, kept from the earlier fetch.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        AdPlacements.request(app) { v, _ -> got += v }
        assertEquals(listOf("offline_banner", "offline_interstitial"), got[4]!!.getJSONObject("slots").keys().asSequence().sorted().toList())
        // The offline copy lives in this preferences file, and its "time" key holds when it was
        // saved, in epoch milliseconds.
        val copy = app.getSharedPreferences("sellania_offline_ads", 0)
        // Backdating the save by 25 h puts it past its 24 h life. The next offline request then
        // answers null, at got[5].
        copy.edit().putLong("time", System.currentTimeMillis() - 25 * 3600_000L).commit()
        AdPlacements.request(app) { v, _ -> got += v }
        assertNull(got[5])
    }

    @Test
    fun movieSlotShowsTheHouseBannerAndItsCloseButtonStopsIt() {
        val a = screen(R.id.vtMovieAd)
        val slot = a.findViewById<FrameLayout>(R.id.vtMovieAd)!!
        // The placement gets the slot's parent and finds its own vtMovieAd child. The house banner
        // put there carries the campaign title as its content description, and its image comes
        // from /house/premium.png.
        AdPlacements.movie(slot.parent as View)
        backend.until("house banner") { slot.childCount > 0 }
        assertEquals("Go Premium: no ads, full HD", slot.getChildAt(0).contentDescription)
        assertTrue(backend.server.served.contains("GET /house/premium.png"))
        // The close control is a leaf TextView reading "×". Clicking it must both empty the slot
        // and set it to GONE.
        texts(slot).first { it is TextView && it.text == "×" }.performClick()
        assertEquals(0, slot.childCount)
        assertEquals(View.GONE, slot.visibility)
    }

    @Test
    fun unityBannerWithoutFillFallsBackToTheHouseCampaign() {
        val a = screen(R.id.vtSearchAd)
        val slot = a.findViewById<FrameLayout>(R.id.vtSearchAd)!!
        // Unity has no fill here, so the search slot ends up holding the house campaign's
        // ImageView.
        AdPlacements.search(slot.parent as View)
        backend.until("fallback banner") { slot.childCount > 0 }
        assertEquals("Invite friends, earn coins", (slot.getChildAt(0) as ImageView).contentDescription)
    }

    @Test
    fun playerAdsCountWatchTimeThenShowTheBannerAndPauseForABreakAndEndWithAnInterstitial() {
        val a = screen(R.id.vtInlineAd)
        val slot = a.findViewById<FrameLayout>(R.id.vtInlineAd)!!
        // A real ExoPlayer backs the delegate below and is released at the end of the test.
        val exo = ExoPlayer.Builder(a).build().apply { setMediaItem(MediaItem.fromUri("https://api.streamly.example/media/1001-720.mp4")) }
        var state = Player.STATE_READY
        val wants = mutableListOf<Boolean>()
        // The wrapper answers isPlaying and getPlaybackState from the local state variable. It
        // only records setPlayWhenReady calls in wants, so the test sees pause and resume requests
        // without real playback.
        val player = object : ExoPlayer by exo {
            override fun isPlaying() = state == Player.STATE_READY
            override fun getPlaybackState() = state
            override fun setPlayWhenReady(playWhenReady: Boolean) { wants += playWhenReady }
        }
        val view = PlayerView(a).apply { this.player = player }
        (slot.parent as ViewGroup).addView(view, 0, FrameLayout.LayoutParams(-1, 400))
        main.idle()
        // The test waits for the single placements GET before moving the clock, so the watch time
        // counts from a known point.
        PlayerAds.bind(slot.parent as View, view, "vtInlineAd")
        backend.until("ad settings") { count("GET /api/v1/onstream-client/ad-placements") == 1 }
        // After 59 s of reported playing nothing has happened yet: no pause request and an empty
        // slot.
        main.idleFor(Duration.ofSeconds(59))
        assertTrue(wants.isEmpty() && slot.childCount == 0)
        // Two more seconds cross 60 s. The ad code then asks to pause (wants gets false), shows a
        // break dialog and fills the inline slot with the house banner.
        main.idleFor(Duration.ofSeconds(2))
        backend.until("break and banner") { ShadowDialog.getLatestDialog()?.isShowing == true && slot.childCount > 0 }
        assertEquals(listOf(false), wants)
        assertEquals("Invite friends, earn coins", slot.getChildAt(0).contentDescription)
        val mid = ShadowDialog.getLatestDialog()
        // Dismissing the break dialog resumes playback, so wants becomes [false, true].
        mid.dismiss()
        main.idle()
        assertEquals(listOf(false, true), wants)
        // A further 120 s brings no new dialog and no new pause request.
        main.idleFor(Duration.ofSeconds(120))
        assertTrue(ShadowDialog.getLatestDialog() === mid && wants.size == 2)
        // With the reported state ENDED, isPlaying turns false too. A dialog other than the break,
        // the end interstitial, then shows, and the inline slot is emptied.
        state = Player.STATE_ENDED
        backend.until("end interstitial") { ShadowDialog.getLatestDialog().let { it !== mid && it.isShowing } }
        assertEquals(0, slot.childCount)
        // The delegate does not release anything itself, so the backing player is released here.
        exo.release()
    }

    @Test
    fun bannerFormatsFollowThePlacementAndFitTheSlot() {
        // AUTO on movie picks RECTANGLE, an empty format on cinema_banner picks WIDE, and an
        // explicit STANDARD is kept.
        assertEquals(BannerFormat.RECTANGLE, BannerFormat.forPlacement("movie", "AUTO"))
        assertEquals(BannerFormat.WIDE, BannerFormat.forPlacement("cinema_banner", ""))
        assertEquals(BannerFormat.STANDARD, BannerFormat.forPlacement("movie", "STANDARD"))
        val a = screen(R.id.vtMovieAd)
        val slot = a.findViewById<FrameLayout>(R.id.vtMovieAd)!!
        // In the screen() slot, WIDE is swapped for STANDARD. A detached FrameLayout fits no
        // format, so RECTANGLE.fit returns null.
        assertEquals(BannerFormat.STANDARD, BannerFormat.WIDE.fit(a, slot))
        assertNull(BannerFormat.RECTANGLE.fit(a, FrameLayout(a)))
    }

    @Test
    fun engineBannerRetriesAMinuteAfterNoFill() {
        val answers = mutableListOf<Boolean>()
        // The manager is given a container before loading. Its listener hears each load result as
        // a Boolean.
        BannerAdManager.container = FrameLayout(RuntimeEnvironment.getApplication())
        BannerAdManager.bannerListener = { answers += it }
        BannerAdManager.loadBanner()
        main.idle()
        // The first load reports false (no fill) right after idle. The retry comes a minute later:
        // there is none at 59 s, and a second false arrives at 61 s.
        assertEquals(listOf(false), answers)
        main.idleFor(Duration.ofSeconds(59))
        assertEquals(1, answers.size)
        main.idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(false, false), answers)
    }

    @Test
    fun fullScreenAdsInitTheSdkOnceAndAreThrottled() {
        val a = screen()
        val origin = a.window.decorView
        val said = mutableListOf<String>()
        // adBreak returns true when it starts an attempt. The callback gets the message meant for
        // the user, here the no-fill text.
        assertTrue(Ads.INSTANCE.adBreak(a, unity, origin, { true }) { _, m -> said += m })
        backend.until("no fill") { said.size == 1 }
        assertEquals("Unity has no ad available for this placement right now.", said[0])
        // A second call right away is refused with false. After 31 s, past the 30 s throttle, a
        // new attempt is accepted and reports a second message.
        assertFalse(Ads.INSTANCE.adBreak(a, unity, origin, { true }) { _, m -> said += m })
        main.idleFor(Duration.ofSeconds(31))
        assertTrue(Ads.INSTANCE.adBreak(a, unity, origin, { true }) { _, m -> said += m })
        backend.until("second attempt") { said.size == 2 }
        // The copy is a config whose gameId differs from the one the SDK started with, so it needs
        // a restart. testInterstitial therefore reports the restart message, at said[2], instead
        // of loading.
        val other = JSONObject(unity.toString()).put("gameId", "999")
        assertTrue(Ads.INSTANCE.restartRequired(other))
        Ads.INSTANCE.testInterstitial(a, other, origin) { _, m -> said += m }
        main.idle()
        assertEquals("Restart Movies SellaNia to apply the new Unity settings.", said[2])
        // After the attempts above, the diagnostic text shows the SDK as initialized.
        assertTrue(UnitySettings.diagnostic(unity).contains("Unity SDK · Ready"))
    }

    @Test
    fun unityStartedByAPlacementRequestsTheEngineRewardedAndBannerLoads() {
        val a = screen()
        var answer: Boolean? = null
        // Asked before Unity is started, the engine's rewarded request stays pending, so answer is
        // still null.
        RewardAdManager.requestRewardedAd(a) { answer = it }
        assertNull(answer)
        // Starting Unity through a placement's rewarded preload lets the engine's own loads run.
        Ads.INSTANCE.prepareRewarded(a, unity)
        main.idle()
        // The engine's loads report no fill: its waiting caller hears it now, not at its 15 s timeout; the banner's retry is set.
        assertEquals(false, answer)
        assertTrue(BannerAdManager.retryToken)
    }

    @Test
    fun preloadsAreThrottledTo30sPerType() {
        val a = screen()
        // The first preload fails with NO_FILL and writes that into the diagnostic.
        Ads.INSTANCE.prepareInterstitial(a, unity)
        main.idle()
        assertTrue(UnitySettings.diagnostic(unity), UnitySettings.diagnostic(unity).contains("Interstitial · Load failed (NO_FILL"))
        // Overwriting the record with Waiting makes any new load visible. The immediate retry
        // leaves Waiting in place, so it was throttled. After 31 s the retry writes the failure
        // again.
        UnitySettings.record(unity, "interstitial", "Waiting")
        Ads.INSTANCE.prepareInterstitial(a, unity)
        main.idle()
        assertTrue(UnitySettings.diagnostic(unity).contains("Interstitial · Waiting"))
        main.idleFor(Duration.ofSeconds(31))
        Ads.INSTANCE.prepareInterstitial(a, unity)
        main.idle()
        assertTrue(UnitySettings.diagnostic(unity).contains("Interstitial · Load failed (NO_FILL"))
    }

    @Test
    fun afterSplashAdShowsOncePerProcessAndKeepsItsInterval() {
        val a = screen()
        // The first show in the process puts up a house dialog and stores lastShown in
        // sellania_after_splash.
        AfterSplashAd.maybeShow(a)
        backend.until("after-splash house ad") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val shown = a.getSharedPreferences("sellania_after_splash", 0)
        assertTrue(shown.getLong("lastShown", 0) > 0)
        ShadowDialog.getLatestDialog().dismiss()
        // The static done flag limits showing to once per process. Clearing it acts as a new
        // process while the stored time stays.
        val done = AfterSplashAd::class.java.getDeclaredField("done").apply { isAccessible = true }
        done.set(null, false)
        AfterSplashAd.maybeShow(a)
        // Inside the interval nothing new is shown. The test waits for the settings GET, then 2 s
        // more, and the latest dialog is still the dismissed one.
        backend.until("settings read") { count("GET /api/v1/onstream-client/ad-placements") == 1 && !ShadowDialog.getLatestDialog().isShowing }
        main.idleFor(Duration.ofSeconds(2))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Backdating lastShown by 3601 s lets the interval pass, so a third call shows the ad
        // again.
        shown.edit().putLong("lastShown", System.currentTimeMillis() - 3601_000L).commit()
        done.set(null, false)
        AfterSplashAd.maybeShow(a)
        backend.until("after-splash ad after the interval") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun campaignPopupIsPolledShownAsACardAndRecordsShowAndClick() {
        // The popup flow runs with a guest token stored under sellania_account.
        RuntimeEnvironment.getApplication().getSharedPreferences("sellania_account", 0).edit().putString("guestToken", "guest-1").commit()
        val a = screen()
        CampaignPopups.resume(a)
        // Finds, among shown dialogs, one still showing whose leaves include the campaign's title
        // text.
        fun card() = ShadowDialog.getShownDialogs().firstOrNull { d -> d.isShowing && texts(d.window!!.decorView).any { (it as? TextView)?.text == "Double coins this weekend" } }
        backend.until("popup card") { card() != null }
        val card = card()!!
        // Showing the card posts one event for popup 7. Clicking its button posts a second event,
        // closes the card and starts an ACTION_VIEW activity.
        backend.until("SHOW event") { count("POST /api/v1/app/popups/7/event") == 1 }
        texts(card.window!!.decorView).first { (it as? TextView)?.text == "See my downloads" }.performClick()
        assertFalse(card.isShowing)
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        backend.until("CLICK event") { count("POST /api/v1/app/popups/7/event") == 2 }
        // The check is at least one poll, not exactly one.
        assertTrue(count("GET /api/v1/app/popups") >= 1)
    }

    @Test
    fun unitySettingsPickTheirSourceAndTheTicketEndpoint() {
        // source has a blank gameId. After select, source's unity block carries source ANDROID,
        // and android's downloadsEnabled is false, as in source.
        val source = JSONObject().put("unity", JSONObject().put("gameId", " ")).put("downloadsEnabled", false)
        val android = JSONObject().put("unity", unity.put("source", "x")).put("downloadsEnabled", true)
        UnitySettings.select(source, android)
        assertEquals("ANDROID", source.getJSONObject("unity").getString("source"))
        assertFalse(android.getBoolean("downloadsEnabled"))
        val api = Api.get(RuntimeEnvironment.getApplication())
        // ticket routes on the block's source: ANDROID goes to the android-settings ticket
        // endpoint and ONSTREAM to the onstream-client reward-ticket endpoint. The sid prefix
        // shows which one answered.
        assertTrue(UnitySettings.ticket(api, source.getJSONObject("unity"), "").getString("sid").startsWith("android-"))
        assertTrue(UnitySettings.ticket(api, unity, "").getString("sid").startsWith("onstream-"))
        assertEquals(listOf("POST /api/v1/app/android-settings/unity/ticket", "POST /api/v1/onstream-client/unity/reward-ticket"), backend.server.served.filter { "ticket" in it })
        // With rewardVerificationReady false, ticket throws without any request, so the ticket
        // count stays at 2.
        assertTrue(runCatching { UnitySettings.ticket(api, unity.put("rewardVerificationReady", false), "") }.isFailure)
        assertEquals(2, backend.server.served.count { "ticket" in it })
    }

    @Test
    fun premiumAdFreeTurnsAdsOffAndCinemaBorrowsThePlayerBanner() {
        // adFree follows premiumActive unless adFree is set to false.
        assertTrue(AdPlacements.adFree(JSONObject().put("premiumActive", true)))
        assertFalse(AdPlacements.adFree(JSONObject().put("premiumActive", true).put("adFree", false)))
        assertFalse(AdPlacements.adFree(JSONObject().put("premiumActive", false)))
        // cinema_banner has no slot of its own in these settings. It gets player_banner's entry
        // with delaySeconds 120, while player_banner keeps 60.
        val settings = JSONObject().put("slots", JSONObject().put("player_banner", JSONObject().put("provider", "UNITY").put("delaySeconds", 60)))
        assertEquals(120, AdPlacements.slot(settings, "cinema_banner").getInt("delaySeconds"))
        assertEquals(60, AdPlacements.slot(settings, "player_banner").getInt("delaySeconds"))
    }
}
