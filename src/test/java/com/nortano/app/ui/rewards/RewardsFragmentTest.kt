/*
 * These Robolectric tests cover the rewards tab of MainActivity. Each test starts from
 * openRewards, which points CoinRewards at the activity's own shared preferences, reloads the coin
 * state, selects the rewards tab and returns the shown RewardsFragment. The first test checks the
 * signed-out wallet texts, the seven-step streak ladder, a local daily claim that reaches the
 * screen through CoinRewards.stateFlow, and the texts rewritten on resume. The second checks that
 * guardWithRewardGuide asks through a dialog until the ad_guide preferences record an earned ad.
 */
package com.nortano.app.ui.rewards

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nortano.app.MainActivity
import com.nortano.app.data.local.CoinRewards
import com.sellania.mobile.AccountActivity
import com.sellania.movies.tv.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import app.auth.AppInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RewardsFragmentTest {
    /**
     * CoinRewards.prefs and AppInfo.clientInfo are statics that outlive a test, so nulling them
     * keeps one test's preferences and client info out of the next.
     */
    @After fun asNewProcess() { CoinRewards.prefs = null; AppInfo.clientInfo = null }

    /**
     * This is kept as a field so the first test can pause and resume the same activity.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>

    private fun openRewards(): Pair<MainActivity, RewardsFragment> {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        // The preferences must be assigned before refreshState, so that the coin state is read
        // from this activity's preferences file.
        CoinRewards.prefs = activity.getSharedPreferences("cinema_coins", Context.MODE_PRIVATE)
        CoinRewards.refreshState()
        activity.selectTab(R.id.rewards)
        // Running the queued main-looper work lets the tab switch commit before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!
        // The nav host's primary navigation fragment is the shown destination, and the cast fails
        // if the rewards tab did not land on RewardsFragment.
        return activity to host.childFragmentManager.primaryNavigationFragment as RewardsFragment
    }

    @Test
    fun rewardsTabShowsTheStreakLadderUnderTheWalletTexts() {
        val (activity, fragment) = openRewards()
        val b = fragment.binding!!
        assertEquals(R.id.rewards, activity.binding.content.selectedId)
        // Signed out, the wallet layer keeps its dash and routes the claim to the wallet's rewards page.
        assertEquals("—", (b.balance as TextView).text.toString())
        assertEquals("Open coins & rewards", (b.claim as TextView).text.toString())
        // pendingRequests holds the ladder's day views in order, one label for each streak day.
        assertEquals(listOf("+20", "+25", "+30", "+35", "+45", "+60", "+100"), fragment.pendingRequests.map { (it as TextView).text.toString() })
        assertEquals(View.GONE, b.shields!!.visibility)
        b.watchAd!!.performClick()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, page.component!!.className)
        assertEquals("rewards", page.getStringExtra("sellania_page"))
        // The balance is read just before the claim, so the expected text is relative to it: with
        // a start of 0 the screen must show 20, the first ladder step.
        val start = CoinRewards.stateFlow.value.balance
        // A local claim reaches the screen through the coin state.
        CoinRewards.claimDaily()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${start + 20}", (b.balance as TextView).text.toString())
        assertEquals(activity.getString(R.string.rewards_claimed), (b.claim as TextView).text.toString())
        assertFalse(b.claim!!.isEnabled)
        assertEquals(activity.getString(R.string.rewards_double, 20), (b.doubleReward as TextView).text.toString())
        assertEquals(View.VISIBLE, b.doubleReward!!.visibility)
        // The claimed first day is dimmed to half opacity.
        assertEquals(0.5f, (fragment.pendingRequests[0] as View).alpha)
        assertEquals(activity.getString(R.string.rewards_streak_days, 1), (b.streakDays as TextView).text.toString())
        // On resume the wallet layer writes its texts again.
        screen.pause().resume()
        assertEquals("—", (b.balance as TextView).text.toString())
        assertEquals(View.GONE, b.doubleReward!!.visibility)
    }

    @Test
    fun adGuideAsksUntilAnAdWasEarned() {
        val (activity, fragment) = openRewards()
        var ran = 0
        // The first call shows a dialog and holds the action back; the action runs only after the
        // positive button is clicked and the looper idles.
        fragment.guardWithRewardGuide { ran++ }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing); assertEquals(0, ran)
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ran)
        // commit is used so the flag is written synchronously. With earned set, the guard runs the
        // action at once and shows no dialog.
        activity.getSharedPreferences("ad_guide", Context.MODE_PRIVATE).edit().putBoolean("earned", true).commit()
        fragment.guardWithRewardGuide { ran++ }
        assertEquals(2, ran)
    }
}
