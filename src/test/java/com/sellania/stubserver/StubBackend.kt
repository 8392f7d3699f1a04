/*
 * JUnit rule that starts the test server before each test and sets the sellania.backend system
 * property to its URL. After each test it clears that property, closes the server and returns
 * process-wide singletons, caches and static fields to the values they start with, so tests cannot
 * see each other's state. Private statics in app classes are reset by reflection, by class and
 * field name. until() is how tests wait for background work while they drive the main looper by
 * hand.
 */
package com.sellania.stubserver

import android.os.Looper
import app.auth.AppInfo
import app.feed.FeedRepository
import com.google.android.gms.auth.api.identity.SignInClient
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.FeedSnapshotCache
import com.nortano.app.data.local.LocalListStore
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test rule: the stand-in backend on 127.0.0.1 with `sellania.backend` pointing at it; each test ends with the
 *  process-wide holders as a new process has them. */
class StubBackend : ExternalResource() {
    /**
     * Assigned in before(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var server: StubServer

    /**
     * The property is set only after the server is running, so it always holds a live URL during
     * the test.
     */
    public override fun before() { server = StubServer.start(0, StubServer.DATA); System.setProperty("sellania.backend", server.url()) }

    public override fun after() {
        System.clearProperty("sellania.backend"); server.close(); FeedSnapshotCache.memoryCache.clear(); FeedRepository.cache.clear()
        CoinRewards.prefs = null; AppInfo.clientInfo = null; LocalListStore.myListInstance = null; LocalListStore.historyInstance = null
        // getDeclaredField throws NoSuchFieldException if a field is renamed, which fails the test
        // in after().
        Class.forName("com.sellania.mobile.Api").getDeclaredField("instance").apply { isAccessible = true }.set(null, null); SignInClient.account = null
        com.nortano.app.data.local.PrefsStore.playerInstance = null; com.sellania.mobile.SharedCinema.clear()
        // Each triple gives a class in com.sellania.mobile, a static field and the value it is
        // reset to. Each value must suit the field's type, for example 0L for a long or -1 for an
        // int, or Field.set throws.
        for ((c, f, v) in listOf(Triple("AppUpdates", "instance", null), Triple("Notices", "countSession", null), Triple("SupportNotices", "unread", -1),
                Triple("BackgroundInstall", "failedId", 0L), Triple("BackgroundInstall", "installingId", 0L), Triple("BackgroundInstall", "armed", null),
                Triple("TvPremium", "needs", false), Triple("TvPremium", "session", null), Triple("TvPremium", "checkedAt", 0L), Triple("TvPremium", "shown", null)))
            Class.forName("com.sellania.mobile.$c").getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        // These three fields are all reset to null.
        for ((c, f) in listOf("ViralInsights" to "instance", "AppUi" to "memory", "UpdatePrompt" to "instance")) Class.forName("com.sellania.mobile.$c").getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        // Jobs are cancelled before the map is cleared, so none keeps running into the next test.
        DownloadEngine.jobs.values.forEach { it.cancel() }; DownloadEngine.jobs.clear(); DownloadEngine.records.value = emptyList()
        // Resets Coil and empties the LruCache in the static CACHE field of each of two classes.
        coil.Coil.reset(); for (c in listOf("HomePoster", "TvHome")) (Class.forName("com.sellania.mobile.$c").getDeclaredField("CACHE").apply { isAccessible = true }.get(null) as android.util.LruCache<*, *>).evictAll()
    }

    /** Runs the main looper and waits (a few seconds at most) for background work until [done]. */
    fun until(what: String, done: () -> Boolean) {
        // Runs up to 200 rounds. Each round advances the main looper by 20 ms, checks done, then
        // sleeps 25 ms of real time so other threads can progress. That is about 5 s of real sleep
        // and 4 s of looper time before the AssertionError names what timed out.
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (done()) return; Thread.sleep(25) }
        throw AssertionError("timed out: $what")
    }
}
