package com.sellania.mobile

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.nortano.app.MainActivity
import com.nortano.app.ui.rewards.RewardsFragment
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeChromeTest {
    @get:Rule val backend = StubBackend()
    @After fun asNewProcess() { HomeIntegration.coinBalanceFlow.value = null }

    @Test
    fun homeHeaderCountsOpenRewardsShowsThePremiumCrownAndPingsActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        backend.until("reward badge") { root.findViewWithTag<TextView>("sellania-reward-count")?.visibility == View.VISIBLE }
        // A guest has the video-ad task and the sign-in offer open.
        assertEquals("2", root.findViewWithTag<TextView>("sellania-reward-count").text.toString())
        val crown = root.findViewWithTag<View>("sellania-gift").let { (it.parent as android.view.ViewGroup).getChildAt((it.parent as android.view.ViewGroup).indexOfChild(it) - 1) }
        backend.until("crown") { crown.visibility == View.VISIBLE }
        assertEquals("Premium", crown.contentDescription)
        crown.performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The next 30-second refresh has a guest session to report the day's activity with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        backend.until("activity") { "POST /api/v1/onstream-client/invites/activity" in backend.server.served }
        assertTrue("GET /api/v1/onstream-client/invites/banner" in backend.server.served)
        root.findViewWithTag<View>("sellania-gift").performClick()
        assertEquals("rewards", shadowOf(activity).nextStartedActivity.getStringExtra("sellania_page"))
    }

    @Test
    fun signedInRewardsTabShowsTheServerWalletBalance() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.getSharedPreferences("sellania_account", Context.MODE_PRIVATE).edit().putString("access", "account-1").putString("refresh", "refresh-1").commit()
        activity.selectTab(R.id.rewards)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment as RewardsFragment
        // 300 start coins and 25 for the counted invited friend.
        backend.until("wallet") { (fragment.binding!!.balance as TextView).text.toString() == "325" }
        assertEquals(325, HomeIntegration.coinBalanceFlow.value)
        assertTrue("GET /api/v1/app/wallet" in backend.server.served)
    }
}
