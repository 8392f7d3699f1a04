/*
 * Runs DownloadEngine against the StubBackend's /media and /captions routes. Records go in through
 * publishRecords, startPendingDownloads turns pending records into jobs, and each test polls a
 * record's status through findRecord until the transfer ends. The engine reads connectivity from
 * AdFlags: consentState true means online and adFreeState true means metered, as online() and the
 * comments at each change show. Limits come from the "max_concurrent_downloads" and
 * "wifi_only_downloads" keys in PrefsStore, which @After clears; @Before binds the engine's
 * context and a new downloads store.
 */
package com.nortano.app.data.local

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.NetworkCapabilities
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import com.nortano.app.MainActivity
import com.sellania.stubserver.DownloadRoutes
import com.sellania.stubserver.StubBackend
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The download queue, one download, pause/remove, network changes, the service and the legacy-folder migration. */
@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    @get:Rule val backend = StubBackend()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PrefsStore.getInstance(app).prefs

    @Before fun bind() { DownloadEngine.appContext = app; DownloadEngine.store = LocalListStore<Any>(app, LocalListStore.KIND_DOWNLOADS); online() }
    private fun online() { AdFlags.consentState.value = true; AdFlags.adFreeState.value = false }
    @After fun reset() { prefs.edit().clear().commit(); online() }

    /**
     * Each record points at the server's URL for its path. A subtitle path adds a French subtitle
     * URL, saved beside the video as <name>.fr.srt.
     */
    private fun record(id: Long, path: String, name: String, srt: String? = null) = DownloadRecord(id = id,
        url = backend.server.url() + path, mediaId = "1001", title = "Iron Harbor", fileName = name,
        subtitleUrl = srt?.let { backend.server.url() + it }, subtitleLanguage = "fr", addedAt = 0)

    private fun status(id: Long) = DownloadEngine.findRecord(id)?.status

    @Test fun queueStartsUpToTheLimitAndWaitsForWifi() {
        prefs.edit().putInt("max_concurrent_downloads", 1).putBoolean("wifi_only_downloads", true).commit()
        AdFlags.adFreeState.value = true // metered
        DownloadEngine.publishRecords(listOf(record(1, "/media/1001-360.mp4", "a.mp4"), record(2, "/media/1002-360.mp4", "b.mp4")))
        DownloadEngine.startPendingDownloads()
        // With Wi-Fi-only on a metered network, the engine waits, starts no job, and both records
        // stay PENDING.
        assertTrue(DownloadEngine.shouldWaitForNetwork())
        assertEquals(0, DownloadEngine.jobs.size)
        assertEquals(listOf("PENDING", "PENDING"), DownloadEngine.records.value.map { it.status })

        prefs.edit().putBoolean("wifi_only_downloads", false).commit()
        DownloadEngine.startPendingDownloads()
        // With Wi-Fi-only off, a single job starts, matching the limit of 1; the second record
        // still completes later.
        assertEquals(1, DownloadEngine.jobs.size)
        backend.until("both complete") { status(1) == "COMPLETE" && status(2) == "COMPLETE" }
        // Going offline also makes the engine wait, even with Wi-Fi-only off.
        AdFlags.consentState.value = false
        assertTrue(DownloadEngine.shouldWaitForNetwork())
    }

    @Test fun downloadResumesThePartFileByRangeThenRenamesAndFetchesItsSubtitle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val path = "/media/1001-720.mp4"
        val rec = record(7, path, "Iron Harbor-720P.mp4", "/captions/1001.fr.srt")
        val dir = DownloadEngine.getDownloadDir(app).apply { mkdirs() }
        // A 50,000-byte part file of zeros sits under the final name plus .part.
        File(dir, "Iron Harbor-720P.mp4.part").writeBytes(ByteArray(50_000)) // stored earlier; the server's bytes differ
        DownloadEngine.publishRecords(listOf(rec))
        // Publishing a record starts DownloadService.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component?.className)
        DownloadEngine.startPendingDownloads()
        backend.until("complete with subtitle") { status(7) == "COMPLETE" && File(dir, "Iron Harbor-720P.fr.srt").length() > 20 }

        val whole = DownloadRoutes.bytes(backend.server.catalog, path)
        val file = File(dir, "Iron Harbor-720P.mp4").readBytes()
        // The finished file has the server's length, yet its first 50,000 bytes are still zeros.
        // Only the bytes after them were fetched and appended to the part file.
        assertEquals(whole.size, file.size)
        assertTrue(file.copyOfRange(0, 50_000).all { it == 0.toByte() })
        assertTrue(file.copyOfRange(50_000, file.size).contentEquals(whole.copyOfRange(50_000, whole.size)))
        // The part file is gone after the rename to the final name.
        assertFalse(File(dir, "Iron Harbor-720P.mp4.part").exists())
        assertTrue(File(dir, "Iron Harbor-720P.fr.srt").readText().contains("Iron Harbor"))
        assertEquals(whole.size.toLong(), DownloadEngine.findRecord(7)!!.downloadedBytes)

        // The completion notification on channel downloads_done opens MainActivity on the
        // downloads tab through the extra_tab extra.
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.channelId == "downloads_done" }
        val tap = shadowOf(done.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("downloads", tap.getStringExtra("extra_tab"))

        // The service: foreground while something is active, stops itself when nothing is.
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        // isRunning is set by the started service, and with no record active the service stops
        // itself.
        assertTrue(DownloadService.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun pauseResumeAndRemove() {
        AdFlags.consentState.value = false // offline: nothing starts
        DownloadEngine.publishRecords(listOf(record(3, "/media/1003-360.mp4", "c.mp4", "/captions/1003.fr.srt")))
        // Pausing a record that never started sets it to PAUSED.
        DownloadEngine.pauseDownload(3)
        assertEquals("PAUSED", status(3))
        AdFlags.consentState.value = true
        DownloadRecordTransform(12).invoke(DownloadEngine.findRecord(3)) // resume
        val dir = DownloadEngine.getDownloadDir(app)
        backend.until("complete with subtitle") { status(3) == "COMPLETE" && File(dir, "c.fr.srt").length() > 20 }
        assertTrue(File(dir, "c.mp4").exists())
        // removeRecord deletes the video, its subtitle and the record itself.
        runBlocking { MultiTaskContinuation.removeRecord(DownloadEngine.findRecord(3)!!) }
        assertFalse(File(dir, "c.mp4").exists() || File(dir, "c.fr.srt").exists())
        assertEquals(null, DownloadEngine.findRecord(3))
    }

    @Test fun aPartFileThatCannotBeMovedIntoPlaceFailsTheDownload() {
        val dir = DownloadEngine.getDownloadDir(app)
        // A folder already holds the final name f.mp4, so the part file cannot be renamed onto it.
        File(dir, "f.mp4/kept").apply { parentFile!!.mkdirs() }.writeText("a folder holds the file's name")
        File(dir, "f.mp4.part").writeBytes(ByteArray(10))
        // totalBytes equals the 10 bytes already in the part file.
        DownloadEngine.publishRecords(listOf(record(8, "/media/1006-360.mp4", "f.mp4").copy(totalBytes = 10)))
        DownloadEngine.startPendingDownloads()
        backend.until("failed") { status(8) == "FAILED" }
        // The failed download keeps its part file.
        assertTrue(File(dir, "f.mp4.part").exists())
    }

    @Test fun recordTransforms() {
        val r = record(4, "/media/x.mp4", "x.mp4").copy(status = "RUNNING", totalBytes = 100, downloadedBytes = 150, speedBps = 9)
        assertEquals(listOf("PAUSED", "PENDING", "FAILED", "PENDING", "FAILED", "COMPLETE", "PENDING"),
            (0..6).map { (DownloadRecordTransform(it).invoke(r) as DownloadRecord).status })
        val done = DownloadRecordTransform(5).invoke(r) as DownloadRecord
        // Completing raises totalBytes to the 150 bytes downloaded and sets the speed to 0.
        assertEquals(150L to 150L, done.totalBytes to done.downloadedBytes)
        assertEquals(0L, done.speedBps)
        val running = DownloadRunningTransform(Ref.LongRef().apply { element = 40 }, 100, Ref.LongRef().apply { element = 20 }).invoke(r)
        // ETA = (total − downloaded) / speed = (100 − 40) / 20 = 3 s.
        assertEquals(listOf(40L, 100L, 20L, 3L), listOf(running.downloadedBytes, running.totalBytes, running.speedBps, running.etaSeconds))
        val paused = DownloadProgressTransform(Ref.LongRef().apply { element = 60 }, 1).invoke(r)
        assertEquals("PAUSED" to 60L, paused.status to paused.downloadedBytes)
    }

    @Test fun networkLossPausesRunningDownloadsAndItsReturnStartsPendingOnes() {
        DownloadEngine.publishRecords(listOf(record(5, "/media/1004-360.mp4", "d.mp4").copy(status = "RUNNING"),
            record(6, "/media/1005-360.mp4", "e.mp4").copy(status = "PAUSED")))
        val network = ShadowNetwork.newInstance(1)
        // Losing the network pauses the running record 5.
        NetworkStateCallback().onLost(network)
        backend.until("running paused") { status(5) == "PAUSED" }
        DownloadEngine.updateRecord(6) { it.copy(status = "PENDING") }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // An unmetered network with internet starts pending record 6, while record 5, paused by
        // the loss, stays PAUSED.
        NetworkStateCallback().onCapabilitiesChanged(network, caps)
        backend.until("pending started") { status(6) == "COMPLETE" }
        assertEquals("PAUSED", status(5))
    }

    @Test fun wifiOnlyPausesOnCellularAndStartsPendingWhenWifiArrives() {
        prefs.edit().putBoolean("wifi_only_downloads", true).commit()
        DownloadEngine.publishRecords(listOf(record(9, "/media/1006-360.mp4", "f.mp4").copy(status = "RUNNING"),
            record(10, "/media/1007-360.mp4", "g.mp4")))
        val network = ShadowNetwork.newInstance(1)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Internet without NOT_METERED counts as cellular. With Wi-Fi-only on, running record 9
        // pauses and pending record 10 waits.
        NetworkStateCallback().onCapabilitiesChanged(network, caps) // cellular
        backend.until("running paused") { status(9) == "PAUSED" }
        assertEquals("PENDING", status(10))
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // Adding NOT_METERED turns the same network into Wi-Fi, which starts record 10.
        NetworkStateCallback().onCapabilitiesChanged(network, caps) // Wi-Fi
        backend.until("pending started") { status(10) == "COMPLETE" }
    }

    @Test fun legacyFolderFilesMoveInWhenDownloadsStart() {
        @Suppress("DEPRECATION")
        val legacy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MovieBox").apply { mkdirs() }
        // The legacy folder under the public Downloads directory holds one file named by a
        // completed record and one named by no record.
        File(legacy, "Old Film-720P.mp4").writeText("film")
        File(legacy, "Other.mp4").writeText("other")
        val done = record(8, "/media/old.mp4", "Old Film-720P.mp4").copy(status = "COMPLETE")
        // The completed record is written straight into the store's "records" JSON, so
        // syncDownloads finds it without publishRecords.
        DownloadEngine.store.prefs.edit().putString("records", DownloadEngine.store.gson.toJson(listOf(done))).commit()
        runBlocking { syncDownloads() }
        val moved = File(DownloadEngine.getDownloadDir(app), "Old Film-720P.mp4")
        // The record's file is moved: its content is now in the download directory and gone from
        // the legacy folder, while the unrelated file stays.
        assertEquals("film", moved.readText())
        assertFalse(File(legacy, "Old Film-720P.mp4").exists())
        assertTrue(File(legacy, "Other.mp4").exists())
        assertNotNull(DownloadEngine.findRecord(8))
        // The store's own preferences are cleared here, because @After clears only PrefsStore.
        DownloadEngine.store.prefs.edit().clear().commit()
    }
}
