/*
 * Tests CoinRewards' daily claim, streak, shields and bonus against stored preferences. stored()
 * writes a balance of 200, a streak, shields and a last-claim time into "cinema_coins".
 * refreshState then recomputes the CoinState read from stateFlow.
 */
package com.nortano.app.data.local

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import app.auth.AppInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoinRewardsTest {
    private val hour = 3_600_000L
    private lateinit var prefs: android.content.SharedPreferences
    private val state get() = CoinRewards.stateFlow.value

    @Before fun fresh() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cinema_coins", Context.MODE_PRIVATE)
        CoinRewards.prefs = prefs
    }

    @After fun asNewProcess() { CoinRewards.prefs = null; AppInfo.clientInfo = null }

    /**
     * A negative hoursAgo stores last_claim 0, the never-claimed case. commit makes the write
     * visible before refreshState reads it.
     */
    private fun stored(streak: Int, hoursAgo: Long, shields: Int = 0) {
        prefs.edit().putInt("balance", 200).putInt("streak", streak).putInt("shields", shields)
            .putLong("last_claim", if (hoursAgo < 0) 0L else System.currentTimeMillis() - hoursAgo * hour).commit()
        CoinRewards.refreshState()
    }

    @Test
    fun claimOpensOnceEvery20HoursAndPaysTheTableOfTheWeek() {
        stored(0, -1)
        assertEquals(CoinState(200, 0, 0, true, 20, 0, false), state)
        // A first claim pays 20, lifts the balance to 220 and the streak to 1, and closes the
        // claim with 25 as the next reward.
        assertEquals(20, CoinRewards.claimDaily())
        assertEquals(CoinState(220, 1, 0, false, 25, 20, true), state)
        // A second claim within the window returns null.
        assertNull(CoinRewards.claimDaily())
        // A claim made 19 hours ago keeps the claim closed; at 21 hours it is open and pays day
        // 2's 25.
        stored(1, 19)
        assertFalse(state.canClaimDaily)
        stored(1, 21)
        assertEquals(25, CoinRewards.claimDaily())
        // Day 7 pays 100 and earns a shield; week 2 pays the second row; weeks past 4 stay on the last row.
        stored(6, 21)
        assertEquals(100, CoinRewards.claimDaily())
        assertEquals(1, state.shields)
        assertEquals(25, state.nextReward)
        stored(30, 21)
        assertEquals(45, state.nextReward)
    }

    @Test
    fun aMissedDayUsesAShieldOrResetsTheStreak() {
        // At 47 hours the streak and shield are untouched. At 49 hours the missed day costs the
        // shield, the streak stays and a claim opens.
        stored(5, 47, shields = 1)
        assertEquals(5, state.streak); assertEquals(1, state.shields)
        stored(5, 49, shields = 1)
        assertEquals(5, state.streak); assertEquals(0, state.shields); assertTrue(state.canClaimDaily)
        // The shield slides the last claim to 20 h ago, so it covers one miss only.
        assertEquals((20 * hour).toDouble(), (System.currentTimeMillis() - prefs.getLong("last_claim", 0)).toDouble(), 5_000.0)
        // At 49 hours with no shield, the streak falls to 0, the next reward returns to 20 and
        // last_claim is cleared to 0.
        stored(5, 49)
        assertEquals(0, state.streak); assertTrue(state.canClaimDaily); assertEquals(20, state.nextReward)
        assertEquals(0L, prefs.getLong("last_claim", -1))
        // The coin_gate bonus adds 200 to the balance of 200.
        CoinRewards.grantBonus("coin_gate")
        assertEquals(400, state.balance)
    }
}
