/*
 * Checks three parts of Push: token registration started from Notices, keeping the token from a
 * registration broadcast, and the one-time battery-optimisation prompt. In the first test, the
 * Play services side is played by installing that package and replying on the Messenger carried by
 * the token request. The stored token and the server's request log then show the result.
 */
package com.sellania.mobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nortano.app.MainActivity
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val backend = StubBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val push get() = app.getSharedPreferences("sellania_push", Context.MODE_PRIVATE)
    private val register = "POST /api/v1/onstream-client/push/register"

    private fun optIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notices.prefs(app).edit().putBoolean("opt_in", true).commit()
    }

    @Test
    fun noticesStartPushWhichRegistersThePlayServicesTokenAndAgainAfterAnAccountChange() {
        optIn()
        // With a com.google.android.gms package installed, Push takes the Play services route and
        // starts a REGISTER service request.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"; applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        })
        Notices.schedule(app)
        // The test answers as Play services does: a token on the request's reply Messenger.
        backend.until("token request") { shadowOf(app).peekNextStartedService() != null }
        val request = shadowOf(app).nextStartedService
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.action)
        // The reply's registration_id is the request's kid, a colon and the token; only
        // play-token-1, the part after the colon, is stored.
        request.getParcelableExtra<Messenger>("google.messenger")!!.send(Message.obtain().apply {
            obj = Intent().putExtra("registration_id", request.getStringExtra("kid") + ":play-token-1")
        })
        backend.until("registered") { register in backend.server.served }
        assertEquals("play-token-1", push.getString("token", ""))
        // Besides the app's own register call, a POST under /v1/projects/ also reaches the server.
        assertTrue(backend.server.served.any { it.startsWith("POST /v1/projects/") })
        val running = Push::class.java.getDeclaredField("running").apply { isAccessible = true }
        // running is a private static flag; waiting for sent to be stored and running to be false
        // places the account change after the first registration has finished.
        backend.until("registration finished") { push.contains("sent") && !running.getBoolean(null) }
        // An account change registers the token a second time.
        Push.accountChanged(app)
        backend.until("registered again") { backend.server.served.count { it == register } == 2 }
    }

    @Test
    fun tokenBroadcastIsKept() {
        // From the broadcast's registration_id, the text after its colon, fresh-token, is kept as
        // the token.
        PushTokenReceiver().onReceive(app, Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "|ID|42|:fresh-token"))
        assertEquals("fresh-token", push.getString("token", ""))
    }

    @Test
    fun batteryPromptAsksOnceFromTheSecondOpen() {
        optIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Counts every shown dialog that carries the prompt's title, so a repeated prompt would
        // raise the count.
        fun prompts() = ShadowDialog.getShownDialogs().count { d -> views(d.window!!.decorView).any { it is TextView && it.text == "Get notifications on time" } }
        // The first call shows no prompt; the second call shows it once.
        Push.askBackground(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, prompts())
        Push.askBackground(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, prompts())
        val dialog = ShadowDialog.getShownDialogs().last { d -> views(d.window!!.decorView).any { it is TextView && it.text == "Get notifications on time" } }
        assertTrue(views(dialog.window!!.decorView).any { it is TextView && it.text.startsWith("Let Movies SellaNia run in the background") })
        views(dialog.window!!.decorView).first { it is TextView && it.text == "Allow" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Allow opens the system request to ignore battery optimisations for this app's package.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.action)
        assertEquals("package:com.sellania.movies.tv", settings.dataString)
        // After Allow, a further call shows no new prompt.
        Push.askBackground(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, prompts())
    }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
