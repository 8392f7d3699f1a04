/*
 * Robolectric test of the settings screen's update check, run against the server that the
 * StubBackend rule starts. It opens settings, taps the "Check for updates" row and waits until an
 * AlertDialog is showing. It then checks that the server logged a request for the latest release
 * JSON and that the dialog names version 1.3.0. Finally it presses the positive button and expects
 * a VIEW intent for the release's APK.
 */
package com.nortano.app.ui.me

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nortano.app.MainActivity
import com.sellania.movies.tv.R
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
class SettingsUpdateTest {
    @get:Rule val backend = StubBackend()

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    @Test
    fun checkForUpdatesOffersTheServersReleaseAndOpensItsApk() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.Y.navigate(R.id.settings); shadowOf(Looper.getMainLooper()).idle()
        // Looks the row up the same way as MeScreensTest's row(): the first shown TextView with
        // this text, then up to the ancestor that has a click listener.
        var row: View = all(a.window.decorView).first { it is TextView && it.isShown && it.text.toString() == "Check for updates" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        // The click alone does not bring up the offer, so the test waits with backend.until until
        // a dialog is showing.
        backend.until("update offered") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(backend.server.served.contains("GET /api/v1/app/latest.json"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Version 1.3.0 is ready to install.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://api.nortano.example/download/MovieBay-1.3.0.apk", open.dataString)
    }
}
