/*
 * Measures the lifetimes of two caches by counting GET request lines logged by the local backend.
 * The rewards snapshot is reused within a minute and fetched again after 61 seconds or after
 * invalidate(). Premium data is fetched again after 26 seconds. cachedPremium() still returns it
 * 60 seconds after that fetch and returns null at 91 seconds. Cache ages follow the main looper's
 * clock, which later() moves ahead.
 */
package com.sellania.mobile

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardsCacheTest {
    @get:Rule val backend = StubBackend()

    /**
     * Only exact request lines count, so a path with a query string or another method would not
     * match.
     */
    private fun fetches(path: String) = backend.server.served.count { it == "GET /api/v1/onstream-client/$path" }
    /**
     * Moves the main looper's clock ahead and runs what comes due, with no real wait.
     */
    private fun later(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    @Test
    fun rewardsSnapshotLastsAMinuteAndPremiumTwentyFiveSecondsForFetchesAndNinetyForDisplay() {
        val api = Api.get(RuntimeEnvironment.getApplication())
        var answers = 0
        // Only non-null answers are counted, so an error answer would leave the next wait to time
        // out.
        val request = { RewardsSnapshot.request(api) { value, _ -> if (value != null) answers++ } }
        request()
        backend.until("snapshot") { answers == 1 }
        request()
        backend.until("cached") { answers == 2 }
        assertEquals(1, fetches("rewards"))
        later(Duration.ofSeconds(61))
        request()
        backend.until("refetched") { answers == 3 && fetches("rewards") == 2 }
        RewardsSnapshot.invalidate()
        request()
        backend.until("invalidated") { answers == 4 && fetches("rewards") == 3 }

        // Each premium() call runs on its own thread and is joined, so its fetch has finished
        // before the count is read.
        val premium = { refresh: Boolean -> Thread { api.premium(refresh) }.apply { start(); join(5000) } }
        premium(false); premium(false)
        assertEquals(1, fetches("premium"))
        later(Duration.ofSeconds(26))
        premium(false)
        assertEquals(2, fetches("premium"))
        later(Duration.ofSeconds(60))
        assertNotNull(api.cachedPremium())
        later(Duration.ofSeconds(31))
        assertNull(api.cachedPremium())
        // Invalidated again so the snapshot does not carry into another test.
        RewardsSnapshot.invalidate()
    }
}
