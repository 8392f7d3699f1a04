/*
 * Checks that InviteUsage counts seconds only while one of the app's own activities is in the
 * foreground, with Robolectric's main-looper clock standing in for wall time. The private static
 * instance field is emptied after each test, as in a fresh process. The test rebinds a counter to
 * the current Application and restarts it before it measures anything.
 */
package com.sellania.mobile

import android.os.Looper
import app.auth.AppInfo
import com.nortano.app.MainActivity
import com.nortano.app.data.local.CoinRewards
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InviteUsageTest {
    private val instance = InviteUsage::class.java.getDeclaredField("instance").apply { isAccessible = true }

    @After fun asNewProcess() { instance.set(null, null); CoinRewards.prefs = null; AppInfo.clientInfo = null }

    @Test
    fun foregroundTimeOfOwnActivitiesIsCounted() {
        val app = RuntimeEnvironment.getApplication()
        // One counter per process: drop the one bound by this or an earlier Application, bind this one.
        app.unregisterActivityLifecycleCallbacks(instance.get(null) as InviteUsage?)
        instance.set(null, null)
        InviteUsage.bind(app)
        InviteUsage.restart(app)
        val looper = shadowOf(Looper.getMainLooper())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The start value is read after setup, so any time counted during setup is left out; 150
        // idle seconds then add exactly 150.
        val start = InviteUsage.usedSeconds(app)
        looper.idleFor(Duration.ofSeconds(150))
        assertEquals(start + 150L, InviteUsage.usedSeconds(app))
        // Once the activity is paused and stopped, five idle minutes add nothing, and restart then
        // sets the count back to zero.
        screen.pause().stop()
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(start + 150L, InviteUsage.usedSeconds(app))
        InviteUsage.restart(app)
        assertEquals(0L, InviteUsage.usedSeconds(app))
    }
}
