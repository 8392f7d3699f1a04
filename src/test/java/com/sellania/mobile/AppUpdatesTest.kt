/*
 * Exercises in-app updates using the release published in the server's catalog. publishNewer
 * raises that release above the installed build. checked() clears the AppUpdates singleton and
 * waits for one check. The tests then cover the scheduled job, the offer rules, the popup and
 * account-page install buttons, and the session-based background install. Install permission is
 * toggled through the package manager shadow, and activities are paused and resumed so they read
 * it again.
 */
package com.sellania.mobile

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import com.nortano.app.MainActivity
import com.sellania.stubserver.StubBackend
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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
class AppUpdatesTest {
    @get:Rule val backend = StubBackend()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Unlike a leaf-only walk, this list includes every group as well as its descendants, so
     * Buttons and TextViews are found at any depth.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Sets what canRequestPackageInstalls reports to the code under test.
     */
    private fun installs(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    /** The data set's release is the installed build; this publishes a newer one. */
    private fun publishNewer() = backend.server.catalog.data.getAsJsonObject("appHub").getAsJsonObject("release").run {
        // Both version fields are rewritten on the shared catalog JSON, so the next check sees a
        // release with a higher code.
        addProperty("versionCode", 50020140); addProperty("versionName", "4.0.04.1015.01")
    }

    /** One finished check on a fresh AppUpdates, as a new process makes it. */
    private fun checked(): AppUpdates {
        // Clearing the cached instance makes get() build a new one. The check's callback sets
        // done, which ends the wait.
        AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        var done = false
        return AppUpdates.get(app).also { it.check(true) { done = true }; backend.until("update check") { done } }
    }

    // FileProvider keeps its paths (this test's files folder) in a static cache: leave it as a new process has it.
    @After fun asNewProcess() {
        // Install permission is withdrawn so the next test starts without it.
        installs(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun periodicJobDownloadsAndVerifiesTheNewRelease() {
        publishNewer()
        AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val updates = AppUpdates.get(app)
        updates.schedule()
        // schedule registers a JobScheduler job under this fixed id.
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(5_657_921))
        val job = Robolectric.setupService(AppUpdateJob::class.java)
        // true means the job goes on in the background. It counts as finished once the download
        // and verification end.
        assertTrue(job.onStartJob(null))
        backend.until("job finished") { shadowOf(job).isJobFinished }
        val ready = updates.ready()!!
        assertEquals(50020140, ready.release.code)
        // The ready update matches the offered release, and its apk is the file that checkedCache
        // returns for that release.
        assertTrue(ready.release.sameAs(updates.offer()))
        assertEquals(ready.apk, ready.release.checkedCache(app))
        assertTrue("GET /api/v1/app/releases/7.apk" in backend.server.served)
    }

    @Test
    fun onlyANewerReleaseWithAnHttpsApkIsOffered() {
        val updates = checked()
        // The catalog's release equals the installed build, so nothing is offered or ready.
        assertTrue(updates.currentVersion())
        assertNull(updates.offer())
        assertNull(updates.ready())
        val installed = Api.get(app).version
        fun release(code: Int, url: String) = JSONObject().put("versionCode", code).put("apkUrl", url).put("size", 10)
        // from throws JSONException for a release that is not newer, or whose apk url is not
        // https. The next code with an https url is accepted.
        assertThrows(JSONException::class.java) { ReleaseUpdate.from(release(installed.code, "https://h.example/a.apk"), installed) }
        assertThrows(JSONException::class.java) { ReleaseUpdate.from(release(installed.code + 1, "http://h.example/a.apk"), installed) }
        assertEquals(installed.code + 1, ReleaseUpdate.from(release(installed.code + 1, "https://h.example/a.apk"), installed).code)
    }

    @Test
    fun popupInstallsTheDownloadedUpdateOnceInstallsAreAllowed() {
        publishNewer()
        checked()
        // UpdatePrompt keeps a static instance registered for lifecycle callbacks. It is
        // unregistered and cleared so that bind registers a fresh one.
        val prompt = UpdatePrompt::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (prompt.get(null) as UpdatePrompt?)?.let { app.unregisterActivityLifecycleCallbacks(it) }
        prompt.set(null, null)
        UpdatePrompt.bind(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The last shown dialog containing the ready text is the update popup.
        val popup = ShadowDialog.getShownDialogs().map { views(it.window!!.decorView) }.last { all -> all.any { it is TextView && it.text == "Update ready to install" } }
        popup.first { it is Button && it.text == "Install now" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Without permission, the button opens the unknown-sources settings page. Once permission
        // is granted, the next resume starts the installer on the apk under the updates
        // FileProvider authority.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).nextStartedActivity.action)
        installs(true)
        controller.pause().resume()
        val installer = shadowOf(controller.get()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.sellania.movies.tv.updates/updates/release-7-50020140.apk", installer.data.toString())
    }

    @Test
    fun installButtonWaitsForThePermissionThenOpensTheInstaller() {
        publishNewer()
        checked()
        val controller = Robolectric.buildActivity(AccountActivity::class.java,
            Intent(app, AccountActivity::class.java).putExtra("sellania_page", "updates")).setup()
        val button = views(controller.get().window.decorView).first { it is Button && it.text == "Install update" }
        button.performClick()
        // The button stays disabled while the permission is pending. It is enabled again on resume
        // once the permission is granted.
        assertFalse(button.isEnabled)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).nextStartedActivity.action)
        installs(true)
        controller.pause().resume()
        assertTrue(button.isEnabled)
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).nextStartedActivity.action)
    }

    @Test
    fun silentInstallCommitsASessionAndAsksTheUserWhenTheSystemWantsTo() {
        publishNewer()
        val ready = checked().ready()!!
        installs(true)
        // start commits a PackageInstaller session for the ready apk.
        BackgroundInstall.start(app, ready)
        // The host's installer answers the committed session without a success status: read as a failure, not retried.
        backend.until("install result") { BackgroundInstall.failed(ready.release.id) }
        // A status broadcast with STATUS_PENDING_USER_ACTION and the system's confirm intent makes
        // the receiver post the update notification, with tag vt-update and id 0.
        BackgroundInstall().onReceive(app, Intent(BackgroundInstall.ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification("vt-update", 0)
        assertEquals("Movies SellaNia update ready", shadowOf(notice).contentTitle)
    }
}
