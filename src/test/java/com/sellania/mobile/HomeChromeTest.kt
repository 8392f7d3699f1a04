/*
 * Checks the home header and rewards tab of MainActivity against StubBackend. It covers the
 * reward-count badge and gift button, found by view tags, and the Premium crown placed just before
 * the gift. It also covers the periodic activity report, the reward feed's queued notices and the
 * signed-in wallet balance. The After hook resets HomeIntegration.coinBalanceFlow so a balance
 * from one test does not carry into the next.
 */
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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeChromeTest {
    @get:Rule val backend = StubBackend()
    @After fun asNewProcess() { HomeIntegration.coinBalanceFlow.value = null }

    @Test
    fun homeHeaderCountsOpenRewardsShowsThePremiumCrownAndPingsActivity() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        val root = activity.window.decorView
        backend.until("reward badge") { root.findViewWithTag<TextView>("sellania-reward-count")?.visibility == View.VISIBLE }
        // A guest has the video-ad task and the sign-in offer open.
        assertEquals("2", root.findViewWithTag<TextView>("sellania-reward-count").text.toString())
        // The crown has no tag here. It is the sibling directly before the gift view in the same
        // parent, so it is found by index.
        val crown = root.findViewWithTag<View>("sellania-gift").let { (it.parent as android.view.ViewGroup).getChildAt((it.parent as android.view.ViewGroup).indexOfChild(it) - 1) }
        backend.until("crown") { crown.visibility == View.VISIBLE }
        assertEquals("Premium", crown.contentDescription)
        crown.performClick()
        // nextStartedActivity removes the recorded intent, so the later gift check sees only the
        // intent started by its own click.
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The next 30-second refresh has a guest session to report the day's activity with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        backend.until("activity") { "POST /api/v1/onstream-client/invites/activity" in backend.server.served }
        assertTrue("GET /api/v1/onstream-client/invites/banner" in backend.server.served)
        root.findViewWithTag<View>("sellania-gift").performClick()
        // The gift opens the rewards page by passing "sellania_page" as an extra.
        assertEquals("rewards", shadowOf(activity).nextStartedActivity.getStringExtra("sellania_page"))
        // Back on home with a session, the reward feed's notices are celebrated one at a time.
        screen.pause().resume()
        val titles = listOf("Ana joined with your invite", "3 days of Premium is ready to claim", "Ben joined with your invite")
        val shown = mutableListOf<String>()
        // Each round takes the dialog currently showing, records the first of its texts that is an
        // expected title, and dismisses it so the next notice can appear. The loop stops after
        // three, and the order check below proves they came one at a time in feed order.
        backend.until("feed") {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
                shown += all(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }.first { it in titles }; d.dismiss() }
            shown.size == 3
        }
        assertEquals(titles, shown)
        assertTrue("GET /api/v1/onstream-client/rewards/feed" in backend.server.served)
    }

    /**
     * Lists v itself followed by all its descendants, depth-first.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    @Test
    fun signedInRewardsTabShowsTheServerWalletBalance() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Access and refresh tokens are written to the account preferences before the tab opens,
        // so the rewards page loads as signed in.
        activity.getSharedPreferences("sellania_account", Context.MODE_PRIVATE).edit().putString("access", "account-1").putString("refresh", "refresh-1").commit()
        activity.selectTab(R.id.rewards)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment as RewardsFragment
        // 300 start coins and 25 for the counted invited friend.
        backend.until("wallet") { (fragment.binding!!.balance as TextView).text.toString() == "325" }
        // The same balance is published to the shared flow, which the After hook later clears.
        assertEquals(325, HomeIntegration.coinBalanceFlow.value)
        assertTrue("GET /api/v1/app/wallet" in backend.server.served)
    }
}
