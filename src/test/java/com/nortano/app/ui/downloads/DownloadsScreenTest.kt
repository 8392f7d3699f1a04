/*
 * Checks the downloads tab's library, bulk menu, Device/Received chips, find-sources navigation
 * and series folders. Each test seeds DownloadEngine's singleton state directly, then navigates
 * MainActivity to the downloads destination. DownloadEngine's context and store are set before any
 * records are published, because publishing and lookup go through them. The fragment is found
 * among the nav host's children and waited on through backend.until until its row containers hold
 * the expected counts, since rows appear asynchronously; in these tests the paused record lands in
 * container and completed ones in folderContainer.
 */
package com.nortano.app.ui.downloads

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nortano.app.MainActivity
import com.nortano.app.data.local.AdFlags
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.LocalListStore
import com.sellania.movies.tv.R
import com.sellania.stubserver.DownloadRoutes
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** The downloads tab: library rows of active and finished records, the bulk menu, the Device/Received chips and find sources. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val backend = StubBackend()

    /**
     * Collects every TextView's text depth-first, so assertions match visible labels.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    @Test fun libraryListsActiveAndFinishedDownloadsWithBulkActionsTabsAndFindSources() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Set before publishing, so the records persist in a store of the downloads kind under
        // this application.
        DownloadEngine.appContext = a.application; DownloadEngine.store = LocalListStore<Any>(a.application, LocalListStore.KIND_DOWNLOADS)
        AdFlags.consentState.value = false // offline: a resumed download waits
        val dir = DownloadEngine.getDownloadDir(a).apply { mkdirs() }
        // The file on disk gets exactly the bytes the server serves for that path, and the
        // record's total and downloaded sizes match it.
        val bytes = DownloadRoutes.bytes(backend.server.catalog, "/media/1002-360.mp4")
        File(dir, "Done.mp4").writeBytes(bytes)
        // The key is record id 61 as a string, and the stored value 5 matches that record's
        // addedAt.
        a.getSharedPreferences("sellania_download_approval", 0).edit().putLong("61", 5).commit() // approved when first added
        DownloadEngine.publishRecords(listOf(
            DownloadRecord(61, backend.server.url() + "/media/1001-360.mp4", "1001", "Iron Harbor", status = "PAUSED", fileName = "p.mp4", addedAt = 5),
            DownloadRecord(62, backend.server.url() + "/media/1002-360.mp4", "1002", "Lagos After Dark", status = "COMPLETE",
                fileName = "Done.mp4", totalBytes = bytes.size.toLong(), downloadedBytes = bytes.size.toLong())))
        a.navigateTo(R.id.downloads)
        var f: DownloadsFragment? = null
        backend.until("rows") {
            f = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DownloadsFragment>().firstOrNull()
            // Waits for exactly one active row and one finished row.
            f?.view != null && f!!.binding.container.childCount == 1 && f!!.binding.folderContainer.childCount == 1
        }
        val b = f!!.binding
        assertTrue(texts(b.container).containsAll(listOf("Iron Harbor", a.getString(R.string.downloads_state_paused))))
        assertTrue("Lagos After Dark" in texts(b.folderContainer))

        b.moreButton.performClick()
        var menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Resume all", "Clear finished"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        // Item id 5 resumes all: the paused record becomes PENDING, and while offline its row
        // reads as waiting for Wi-Fi.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(5))
        assertEquals("PENDING", DownloadEngine.findRecord(61)!!.status)
        backend.until("waiting row") { a.getString(R.string.downloads_state_waiting_wifi) in texts(b.container) }

        b.moreButton.performClick()
        menu = ShadowPopupMenu.getLatestPopupMenu()
        // Item id 6 clears finished downloads: the folder row goes away and the file on disk is
        // deleted.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(6))
        backend.until("finished cleared") { b.folderContainer.childCount == 0 }
        assertFalse(File(dir, "Done.mp4").exists())

        b.chipReceived.performClick()
        // The Received chip with no received files shows the local empty view and hides the
        // container.
        assertTrue(b.localEmpty.visibility == View.VISIBLE && b.container.visibility == View.GONE)
        b.findSources.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Find sources lands on the search destination.
        assertEquals(R.id.search, a.Y.currentDestination?.id)
        // Restores the consent flag that this test turned off.
        AdFlags.consentState.value = true
    }

    @Test fun theReceivedTabIsShownAndFilledAgainAfterComingBackFromAnotherScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DownloadEngine.appContext = a.application; DownloadEngine.store = LocalListStore<Any>(a.application, LocalListStore.KIND_DOWNLOADS)
        // A file placed under a Received subfolder of the download directory; its row shows the
        // name without extension, "Gift".
        File(DownloadEngine.getDownloadDir(a), "Received").apply { mkdirs() }.resolve("Gift.mp4").writeText("movie-bytes")
        a.navigateTo(R.id.downloads)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val f = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DownloadsFragment>().first()
        f.binding.chipReceived.performClick()
        assertEquals(listOf("Gift"), texts(f.binding.localList).take(1))

        f.binding.findSources.performClick() // the search screen replaces this view; the fragment stays on the back stack
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(R.id.search, a.Y.currentDestination?.id)
        // Back returns to downloads; the same fragment instance gets a view again, and the
        // Received list must be refilled and shown rather than the empty state.
        a.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(R.id.downloads, a.Y.currentDestination?.id)
        assertTrue(f.view != null)
        assertEquals(listOf("Gift"), texts(f.binding.localList).take(1))
        assertTrue(f.binding.localList.visibility == View.VISIBLE && f.binding.emptyState.visibility == View.GONE)
    }

    @Test fun aSeriesFolderOpensItsEpisodesAndTheDownloadingSheetLeadsToDownloads() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DownloadEngine.appContext = a.application; DownloadEngine.store = LocalListStore<Any>(a.application, LocalListStore.KIND_DOWNLOADS)
        // Two completed episodes of one series, ids 71 and 72 with labels S01 E01 and S01 E02,
        // which group into a single folder row.
        DownloadEngine.publishRecords((1..2).map { DownloadRecord(70L + it, "https://h/$it.mp4", "2001", "Seoul Hearts", label = "S01 E0$it",
            status = "COMPLETE", fileName = "s$it.mp4", totalBytes = 10, downloadedBytes = 10) })
        a.navigateTo(R.id.downloads)
        var f: DownloadsFragment? = null
        backend.until("folder row") {
            f = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DownloadsFragment>().firstOrNull()
            f?.view != null && f!!.binding.folderContainer.childCount == 1
        }
        // Clicking the folder row opens DownloadFolderFragment listing both episodes under the
        // series title.
        f!!.binding.folderContainer.getChildAt(0).performClick()
        var folder: DownloadFolderFragment? = null
        backend.until("folder screen") {
            folder = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DownloadFolderFragment>().firstOrNull()
            folder?.binding?.list?.adapter?.itemCount == 2
        }
        assertEquals("Seoul Hearts", folder!!.binding!!.title.text.toString())

        // The sheet reads its count from the "count" argument and shows it in its count view.
        val sheet = app.downloads.DownloadingSheet().apply { arguments = android.os.Bundle().apply { putInt("count", 2) } }
        sheet.show(a.supportFragmentManager, "downloading")
        backend.until("sheet") { sheet.view != null }
        assertEquals("2", sheet.requireView().findViewById<TextView>(R.id.count)!!.text.toString())
        // View downloads navigates to the downloads destination.
        sheet.requireView().findViewById<View>(R.id.viewDownloads)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(R.id.downloads, a.Y.currentDestination?.id)
    }
}
