/*
 * Checks that celebration dialogs are queued rather than stacked. Two Celebrate calls made before
 * the main looper runs add only one dialog. The second dialog appears only after the first is
 * dismissed and 300 ms of looper time pass. The After hook clears the static CoinRewards and
 * AppInfo state, so each test starts as if in a new process.
 */
package com.sellania.mobile

import android.os.Looper
import com.nortano.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import app.auth.AppInfo
import com.nortano.app.data.local.CoinRewards
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CelebrateTest {
    @After fun asNewProcess() { CoinRewards.prefs = null; AppInfo.clientInfo = null }

    @Test
    fun celebrationsShowOneAtATime() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Dialogs shown during startup are counted first, so the assertions below compare against
        // this baseline instead of absolute counts.
        val before = ShadowDialog.getShownDialogs().size
        Celebrate.coins(activity, 50, null, "Daily check-in")
        Celebrate.premium(activity, 7, "Premium unlocked", null)
        looper.idle()
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().dismiss()
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().dismiss()
        looper.idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
