/*
 * Covers hooks MainActivity runs at startup and while resumed, against StubBackend. These are the
 * policy poll and its appEnabled kill switch, the server UI config and the once-per-process launch
 * intro, and the package check that sends modified builds to OfficialBuildNotice. The file also
 * tests usage insights with device sync and the StartupTiming log. Time is driven by idling the
 * main looper. static() writes private static fields by reflection to reset per-process flags such
 * as SplashIntro.shown and OfficialBuild.verified. policy() edits the catalog JSON the server
 * answers from, so each change shows up on the next fetch.
 */
package com.sellania.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.nortano.app.MainActivity
import com.sellania.stubserver.HostRoutes
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Host hooks, the policy loop and kill switch, UI config, launch intro, official-build gate, insights, startup timing. */
@RunWith(RobolectricTestRunner::class)
class HostHooksTest {
    @get:Rule val backend = StubBackend()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun policy() = backend.server.catalog.data.getAsJsonObject("host").getAsJsonObject("policy")
    /**
     * The kill switch counts as shown when any showing AlertDialog carries this exact message.
     */
    private fun killDialog() = ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing && shadowOf(it).message == "Movies SellaNia is temporarily unavailable." }
    /**
     * The intro is found as a direct child of the decor view with this content description. The
     * result is null once the intro is removed.
     */
    private fun intro(a: Activity) = (a.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) }.firstOrNull { it.contentDescription == "Movies SellaNia" } }
    /**
     * With reflection, a static field is written by passing null as the instance.
     */
    private fun static(type: Class<*>, name: String, value: Any?) = type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    @Test
    fun thePolicyLoopRunsEachMinuteWhileResumedAndTheKillSwitchClosesTheApp() {
        val c = start(); val a = c.get()
        backend.until("policy") { Api.get(a).cachedPolicy() != null }
        idle(100)
        policy().addProperty("appEnabled", false)
        // After the first fetch, appEnabled is turned off and 30 s pass without a kill dialog, so
        // the poll does not run that often. Thread.sleep gives the background request time to
        // finish before the looper is idled again.
        idle(30_000); Thread.sleep(300); idle(100)
        assertFalse(killDialog())
        // Another 31 s passes the one-minute mark, so the next round fetches the changed policy.
        idle(31_000)
        backend.until("kill switch from the next round") { killDialog() }
        (ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        // The dialog's positive button finishes the activity.
        assertTrue(a.isFinishing)

        // A paused screen's loop stops; the next resume checks again at once.
        policy().addProperty("appEnabled", true)
        val b = start(); backend.until("policy again") { Api.get(a).cachedPolicy()?.optBoolean("appEnabled") == true }
        idle(100); b.pause(); policy().addProperty("appEnabled", false)
        // Over a minute passes while b is paused and no dialog appears, which shows the loop stops
        // while paused.
        idle(61_000); Thread.sleep(500); idle(100)
        assertFalse(killDialog())
        b.resume()
        // On resume the policy is checked at once, without waiting for the next minute.
        backend.until("kill switch on resume") { killDialog() }
    }

    @Test
    fun theServersUiConfigShapesTheLaunchIntroWhichShowsOncePerProcess() {
        // Clears the once-per-process flag so this simulated process shows the intro.
        static(SplashIntro::class.java, "shown", false)
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        // The intro is already attached right after create, before start and resume.
        assertNotNull(intro(c.get()))
        val a = c.start().postCreate(null).resume().visible().get()
        backend.until("ui config and intro image") { AppUi.splashImage(a) != null }
        // These values come from the server's UI config and are read after it arrives.
        assertEquals(1200L, AppUi.splashMs(a))
        assertEquals(Color.parseColor("#102040"), AppUi.splashBackground(a, 0))
        assertEquals("ask", AppUi.installMode(a, 720))
        idle(3_000)
        // After 3 s, longer than the 1200 ms intro time, the overlay is gone, and a new activity
        // in the same process gets none.
        assertNull(intro(a))
        assertNull(intro(Robolectric.buildActivity(MainActivity::class.java).create().get()))

        // The next process shows the downloaded image; a tap ends it early.
        static(SplashIntro::class.java, "shown", false)
        val b = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val overlay = intro(b) as ViewGroup
        // With the image downloaded in the previous run, the overlay's first child is an
        // ImageView. A tap then removes it within 400 ms.
        assertTrue(overlay.getChildAt(0) is ImageView)
        overlay.performClick(); idle(400)
        assertNull(intro(b))
        // Leaves the flag cleared for anything else that runs in this process.
        static(SplashIntro::class.java, "shown", false)
    }

    /**
     * Reports a package name other than the app's, so the build check sees a non-official package.
     */
    class Repackaged : Activity() { override fun getPackageName() = "com.example.streamhub" }

    @Test
    fun onlyTheOfficialBuildPassesTheGateOthersGetTheNotice() {
        val a = start().get()
        assertFalse(a.isFinishing)
        // Clears the cached verification result so the check runs again for the copy.
        static(OfficialBuild::class.java, "verified", null)
        // Registers that package with a signature in the shadow package manager, so the check has
        // package info to read.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.streamhub"; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.streamhub" }; signatures = arrayOf(Signature("0102")) })
        val copy = Robolectric.buildActivity(Repackaged::class.java).create().get()
        // For the copy, redirectIfModified returns true, finishes it and starts
        // OfficialBuildNotice.
        assertTrue(OfficialBuild.redirectIfModified(copy))
        assertTrue(copy.isFinishing)
        assertEquals(OfficialBuildNotice::class.java.name, shadowOf(copy).nextStartedActivity.component!!.className)
        static(OfficialBuild::class.java, "verified", null)
        val notice = Robolectric.buildActivity(OfficialBuildNotice::class.java).setup().get()
        val root = notice.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val texts = (0 until root.childCount).map { (root.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue("Install the official Movies SellaNia release to watch and download videos." in texts)
        // The last child of the notice's root layout is the control that closes the notice.
        root.getChildAt(root.childCount - 1).performClick()
        assertTrue(notice.isFinishing)
    }

    @Test
    fun usageInsightsReportTheSessionItsHeartbeatAndEndAndTheDeviceIsSynced() {
        val c = start()
        val host = HostRoutes.of(backend.server)
        // Copies the events under the list's own monitor so the mapping does not race with
        // appends.
        fun events() = synchronized(host.insights) { host.insights.map { it.asJsonObject } }
        // Combines the kind with the body's event name, so kind "event" with event "HEARTBEAT"
        // becomes "event:HEARTBEAT". Kinds without an event, such as "install", stay bare.
        fun kinds() = events().map { e -> e["kind"].asString + (e["body"].asJsonObject["event"]?.asString?.let { ":$it" } ?: "") }
        backend.until("install, session start, device state") { kinds().containsAll(listOf("install", "event:SESSION_START")) && host.devices.isNotEmpty() }
        assertEquals(50020132, host.devices.values.first()["appVersionCode"].asInt)
        // After 61 s of looper time a heartbeat must appear.
        idle(61_000)
        backend.until("heartbeat") { "event:HEARTBEAT" in kinds() }
        // Pausing ends the session, and the 2.1 s of looper time lets the end and presence reports
        // go out.
        c.pause(); idle(2_100)
        backend.until("session end and presence") { kinds().containsAll(listOf("event:SESSION_END", "presence")) }
        val session = events().filter { it["kind"].asString == "event" }.map { it["body"].asJsonObject["sessionId"].asString }.toSet()
        // All session events share a single sessionId.
        assertEquals(1, session.size)
        // SESSION_END's valueMs must be at least 60 000, matching the more than one minute idled
        // in between.
        assertTrue(events().first { "SESSION_END" in it.toString() }["body"].asJsonObject["valueMs"].asLong >= 60_000)
    }

    @Test
    fun startupTimingLogsTheTimeFromSourceToReadyOnce() {
        ShadowLog.clear()
        StartupTiming.start()
        idle(250)
        // ready is called twice but only one READY line is logged. Its elapsed value equals the
        // 250 ms idled, so it is measured on the clock the looper advances.
        StartupTiming.ready(); StartupTiming.ready()
        assertEquals(listOf("Source resolution started (inline autoplay)", "Media3 READY; source+startup elapsedMs=250"),
            ShadowLog.getLogsForTag("SellaNiaStartup").map { it.msg })
    }
}
