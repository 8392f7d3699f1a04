/*
 * Checks what the application's onCreate leaves behind and that MainActivity starts on the home
 * tab. onCreate leaves a coin balance of 200 in the "cinema_coins" preferences, mirrored in
 * CoinRewards' state, and an ApiClient session. It also leaves an AppInfo.clientInfo JSON whose
 * device id matches the one kept in "app_device_meta". The second test runs onCreate again with
 * the process-wide holders nulled, to show that the stored balance and device id survive a
 * restart.
 */
package com.nortano.app

import android.content.Context
import app.auth.ApiClient
import app.auth.AppInfo
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.ui.nav.BottomTabBar
import com.sellania.movies.tv.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startsTheAppThenItsLauncherActivity() {
        assertTrue(app is NortaNoApp)
        // The default of -1 makes a missing balance fail rather than read as 0.
        assertEquals(200, app.getSharedPreferences("cinema_coins", Context.MODE_PRIVATE).getInt("balance", -1))
        assertEquals(200, CoinRewards.stateFlow.value.balance)
        assertNotNull(ApiClient.session)
        val info = JSONObject(AppInfo.clientInfo!!)
        assertEquals("com.sellania.movies.tv", info.getString("package_name"))
        assertEquals(50020132, info.getInt("version_code"))
        val deviceId = app.getSharedPreferences("app_device_meta", Context.MODE_PRIVATE).getString("device_id", null)
        assertEquals(deviceId, info.getString("device_id"))
        // The device id is 16 lowercase hex characters.
        assertTrue(deviceId!!.matches(Regex("[0-9a-f]{16}")))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bar = activity.findViewById<BottomTabBar>(R.id.bottom_nav)!!
        // The bar's label views are keyed by tab id and read in tab order.
        assertEquals(listOf("Home", "Rewards", "Downloads", "Me"), bar.tabs.map { bar.labelViews[it.id]!!.text.toString() })
        assertEquals(R.id.home, bar.selectedId)
    }

    @Test
    fun aSecondStartKeepsTheBalanceAndTheDeviceId() {
        // The holders are process-wide; null them as a new process has them.
        fun restart() {
            CoinRewards.prefs = null
            AppInfo.clientInfo = null
            (app as NortaNoApp).onCreate()
        }
        restart()
        val deviceId = JSONObject(AppInfo.clientInfo!!).getString("device_id")
        // commit writes the 0 balance synchronously, so the next onCreate finds it and does not
        // seed 200 again.
        app.getSharedPreferences("cinema_coins", Context.MODE_PRIVATE).edit().putInt("balance", 0).commit()
        restart()
        assertEquals(0, CoinRewards.stateFlow.value.balance)
        assertEquals(deviceId, JSONObject(AppInfo.clientInfo!!).getString("device_id"))
        CoinRewards.prefs = null
        AppInfo.clientInfo = null
    }
}
