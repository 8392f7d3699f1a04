/*
 * Drives the rewards sheet's watch-ad button and the reward-ad manager under Robolectric. It
 * checks which answer a rewarded-ad request gets offline, after a timeout, on no fill and on a
 * failed show, and that a dispatched earned reward adds coins. State lives in singletons (AdFlags,
 * CoinRewards, RewardAdManager, AppInfo), so the test sets them directly and the After hook puts
 * them back. The steps depend on their order: completing SDK initialization midway changes how
 * later requests are answered.
 */
package com.nortano.app.data.local

import android.content.Context
import android.os.Looper
import android.widget.TextView
import app.downloads2.RewardsSheet
import app.support.CallbackDispatcher
import com.nortano.app.MainActivity
import com.sellania.movies.tv.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import app.auth.AppInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardAdManagerTest {
    /**
     * Captured when the test instance is built, so the After hook can restore the consent flag
     * that the test flips.
     */
    private val online = AdFlags.consentState.value

    /**
     * Resets the shared singletons so the next test starts as in a fresh process; otherwise
     * initialized or loading would carry over into other tests.
     */
    @After fun asNewProcess() {
        AdFlags.consentState.value = online
        CoinRewards.prefs = null; AppInfo.clientInfo = null
        RewardAdManager.initialized = false
        RewardAdManager.loading = false
    }

    @Test
    fun watchAdWithoutFillReEnablesTheButtonAndAnEarnedAdGrantsCoins() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        CoinRewards.prefs = activity.getSharedPreferences("cinema_coins", Context.MODE_PRIVATE)
        val sheet = RewardsSheet()
        sheet.show(activity.supportFragmentManager, "rewards")
        shadowOf(Looper.getMainLooper()).idle()
        val button = sheet.binding!!.watchAdButton
        val start = CoinRewards.stateFlow.value.balance
        // Offline the request is answered at once; online, no fill or no load within 15 s answers false.
        AdFlags.consentState.value = false
        button.performClick()
        assertTrue(button.isEnabled)
        AdFlags.consentState.value = true
        button.performClick()
        assertFalse(button.isEnabled)
        // Idling 16 s of main-looper time passes the 15 s limit, so the pending request times out,
        // answers false and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.rewards_ad_unavailable), ShadowToast.getTextOfLatestToast())
        // Once the SDK is up, a load that reports no fill answers at once.
        AdsInitListener().onInitializationComplete()
        var answer: Boolean? = null
        RewardAdManager.requestRewardedAd(activity) { answer = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, answer)
        assertNull(RewardAdManager.pendingCallback)
        // A loaded ad is shown to the waiting caller; a failed show answers false and loads again.
        answer = null
        // Setting loading by hand makes the request wait as a pending callback instead of starting
        // a load, so the load callback below finds a waiting caller.
        RewardAdManager.loading = true
        RewardAdManager.requestRewardedAd(activity) { answer = it }
        RewardAdLoadListener().onUnityAdsAdLoaded("BP_Rewarded_Android")
        assertTrue(RewardAdManager.showing)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, answer)
        assertFalse(RewardAdManager.showing)
        // The expected balance is the starting balance plus 200 once the dispatcher delivers true.
        CallbackDispatcher(sheet, 12).invoke(true)
        assertEquals(start + 200, CoinRewards.stateFlow.value.balance)
    }
}
