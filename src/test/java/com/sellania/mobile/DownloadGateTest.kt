/*
 * Exercises the download sheet and DownloadGate through MainActivity against the StubBackend rule.
 * DownloadGate holds each offered DownloadRecord back until the backend approves it. Each test
 * registers a guest with start(), then either taps through the detail page's sheet or feeds
 * records straight into DownloadEngine with offer(). It then polls backend.until on record status,
 * dialog text, toasts or the served-request log. The Before hook points DownloadEngine at the
 * application and a downloads store and sets ad consent on and ad-free off, so every test runs
 * under the same gate conditions.
 */
package com.sellania.mobile

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.downloads.DownloadSheet
import app.downloads2.SaveToSheet
import com.nortano.app.MainActivity
import com.nortano.app.data.local.AdFlags
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R
import com.sellania.stubserver.DownloadRoutes
import com.sellania.stubserver.StubBackend
import detail.DetailArgsBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The download sheet and the paid approval gate (quote, review, quality menu, coin confirm, prepare, MP4 check, confirm), FreeLeft and the gallery export, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadGateTest {
    @get:Rule val backend = StubBackend()
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This holds the "METHOD path" strings the server recorded, and many assertions check
     * membership in it.
     */
    private val served get() = backend.server.served

    @Before fun bind() {
        DownloadEngine.appContext = app; DownloadEngine.store = LocalListStore<Any>(app, LocalListStore.KIND_DOWNLOADS)
        AdFlags.consentState.value = true; AdFlags.adFreeState.value = false
    }

    private fun start(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reads Api's private storage field by reflection to plant a guest token, so later
        // requests carry a guest session without a sign-up flow. commit() writes synchronously, so
        // the token is stored before any request is made.
        val storage = Api::class.java.getDeclaredField("storage").apply { isAccessible = true }.get(Api.get(a)) as SharedPreferences
        storage.edit().putString("guestToken", "guest-1").commit() // a registered guest
        return a
    }

    /**
     * Flattens a view tree depth-first into the texts of its TextViews. Views that are neither
     * TextView nor ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
    /**
     * Returns the first TextView, in depth-first order, whose text equals the given string
     * exactly, or null. Callers click it or its parent.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }
    /**
     * Returns an empty list when no dialog has been shown or the dialog has no window, so
     * until-conditions built on it simply stay false.
     */
    private fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }.orEmpty()
    private fun toast(text: String) = backend.until("toast $text") { ShadowToast.getTextOfLatestToast()?.toString() == text }
    /**
     * Returns null while the engine has no record with that id, for example while the gate is
     * still holding the record back.
     */
    private fun status(id: Long) = DownloadEngine.findRecord(id)?.status

    /**
     * Appends a record to the published list as if a download had just been offered, and the gate
     * decides whether it stays. The file name follows "Title <mediaId>-<quality>.mp4", so
     * offer(11, …, "720P") gives "Title 1001-720P.mp4", the name checked later.
     */
    private fun offer(id: Long, url: String, quality: String, mediaId: String = "1001") =
        DownloadEngine.publishRecords(DownloadEngine.records.value + DownloadRecord(id = id, url = url, mediaId = mediaId,
            title = "Title $mediaId", quality = quality, fileName = "Title $mediaId-$quality.mp4"))

    /** Opens the item's detail screen, taps its download pill and waits until the sheet is ready. */
    private fun sheet(item: MediaItem, what: String, ready: (DownloadSheet) -> Boolean): DownloadSheet {
        val a = start()
        val nav = (a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        nav.navigate(R.id.detail, DetailArgsBuilder.argsFor(item))
        var d: DetailFragment? = null
        backend.until("detail") { d = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DetailFragment>().firstOrNull(); d?.binding != null }
        d!!.binding!!.downloadPill.performClick()
        var sheet: DownloadSheet? = null
        // The sheet is a child fragment of the detail page under the tag "DownloadSheet". The
        // ready lambda decides when its content counts as loaded.
        backend.until(what) { sheet = d!!.childFragmentManager.findFragmentByTag("DownloadSheet") as DownloadSheet?; sheet?.let(ready) == true }
        return sheet!!
    }

    @Test fun detailSheetPricesThePicksAndItsPickIsApprovedAndDownloaded() {
        val s = sheet(MediaItem("1001", "Iron Harbor", "Movie"), "sheet files") { it.episodeItems.size == 3 }
        assertEquals(listOf("1080P Iron Harbor", "720P Iron Harbor", "360P Iron Harbor"), s.episodeItems.map { it.title })
        val label = s.binding!!.downloadLabel as TextView
        // With only the first file (1080P) selected, the label shows it as free.
        backend.until("the 1080P file is today's free download") { label.text.toString() == "Download · Free" }
        (s.binding!!.selectAll as View).performClick()
        // Selecting all three files prices them together with one of them free, which totals 5
        // coins. The price comes from the preview request asserted next.
        backend.until("price of all three, the first free") { label.text.toString() == "Download · 5 coins" }
        assertTrue("POST /api/v1/onstream-client/download/preview" in served)
        (s.binding!!.selectAll as View).performClick() // none
        (s.binding!!.episodeList as androidx.recyclerview.widget.RecyclerView).getChildAt(1).performClick() // the 720P file
        // The second selectAll tap cleared the selection, and the row tap then selected 720P
        // alone, which is free again.
        backend.until("the 720P file is free today") { label.text.toString() == "Download · Free" }

        (s.binding!!.seasonChip as View).performClick() // coin gate: the balance covers the cost, so the download starts
        backend.until("approved and downloaded") { DownloadEngine.records.value.singleOrNull()?.status == "COMPLETE" }
        val file = File(DownloadEngine.getDownloadDir(app), DownloadEngine.records.value.single().fileName)
        // Compares the saved file byte for byte with what the server serves for that path, so a
        // partial or altered file fails.
        assertTrue(DownloadRoutes.bytes(backend.server.catalog, "/media/1001-720.mp4").contentEquals(file.readBytes()))
        assertTrue("POST /api/v1/onstream-client/resource-download/confirm" in served)
    }

    @Test fun seriesSheetRebuildsTheEpisodesWithTheResolutionChipTapped() {
        val s = sheet(MediaItem("2001", "Seoul Hearts", "TV"), "episode files") { it.episodeItems.size == 3 && it.episodeItems.all { e -> e.resource != null } }
        // Before any chip is tapped, every episode's resource is at 360.
        assertEquals(listOf(360, 360, 360), s.episodeItems.map { it.resource!!.resolution })
        val row = s.binding!!.resolutionRow as ViewGroup
        (find(row, "720P")!!.parent as View).performClick()
        assertEquals(listOf("/media/2001/1/1-720.mp4", "/media/2001/1/2-720.mp4", "/media/2001/1/3-720.mp4"),
            s.episodeItems.map { it.resource!!.url.substringAfter(".example") })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), // crowns on 360P, 480P, 720P, 1080P
            (0 until row.childCount).map { row.getChildAt(it).findViewById<View>(R.id.crown)!!.visibility })
    }

    @Test fun aFreeDirectFileIsCheckedConfirmedDownloadedAndFreeLeftShows() {
        start()
        offer(11, "https://media.streamly.example/media/1001-720.mp4", "720P")
        assertNull(DownloadEngine.findRecord(11)) // held back until approved
        backend.until("approved and downloaded") { status(11) == "COMPLETE" }
        assertTrue(served.containsAll(listOf("POST /api/v1/onstream-client/resource-download/quote",
            "POST /api/v1/onstream-client/resource-download/confirm", "GET /media/1001-720.mp4")))
        // The saved file's length must equal the served byte count, using the name built by
        // offer().
        assertEquals(DownloadRoutes.bytes(backend.server.catalog, "/media/1001-720.mp4").size.toLong(), File(DownloadEngine.getDownloadDir(app), "Title 1001-720P.mp4").length())
        // Using up the free download leads to the FreeLeft dialog, which is detected by its text.
        backend.until("free left") { "That was today's last free download" in dialogTexts() }
    }

    @Test fun storedQualitiesAreChosenFromTheMenuAndPaidWithCoinsAfterConfirming() {
        start()
        offer(21, "https://media.streamly.example/media/1001-360.mp4", "360P") // today's free download
        backend.until("free one") { status(21) == "COMPLETE" }
        offer(22, "https://api.media.example/api/v1/playback/t/1003", "AUTO", "1003") // one prepared 1080p file: 12 coins
        // The coin confirm dialog shows the wallet balance, and its pay button is found by its
        // exact label and clicked.
        backend.until("coin confirm") { "40 coins in your wallet" in dialogTexts() }
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Download · 12 coins")!!.performClick()
        backend.until("paid file") { status(22) == "COMPLETE" }
        // The prepared quality is appended to the name, so "Title 1003-AUTO" becomes "Title
        // 1003-AUTO-1080p.mp4". The fetched path also gains "-1080", as the next assertion shows.
        assertEquals("Title 1003-AUTO-1080p.mp4", DownloadEngine.findRecord(22)!!.fileName)
        assertTrue("GET /api/v1/playback/t/1003-1080" in served)

        offer(23, "https://api.media.example/api/v1/playback/t/1002", "AUTO", "1002") // 720p and 1080p prepared
        // With two prepared qualities, the gate shows a list menu instead of a single confirm. The
        // wait ends once the menu's adapter holds both entries.
        backend.until("quality menu") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Download 720p · prepared file · 5 coins", menu.listView.adapter.getItem(0).toString())
        shadowOf(menu).clickOnItem(0)
        backend.until("720p file") { status(23) == "COMPLETE" }
        // The quality picked from the menu replaces AUTO on the record.
        assertEquals("720p", DownloadEngine.findRecord(23)!!.quality)
    }

    @Test fun prepareAndNonMp4FilesEndWithoutACharge() {
        start()
        offer(31, "https://api.media.example/api/v1/playback/t/1004", "AUTO", "1004") // nothing prepared yet
        // When nothing is prepared, the dialog offers to prepare the file through its neutral
        // button. The wait only checks that this button exists.
        backend.until("prepare offer") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEUTRAL) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        toast("Acme is preparing the file. Check this title again shortly.")
        assertTrue("POST /api/v1/app/movies/1004/download-prepare" in served)

        offer(32, "https://media.streamly.example/subs/not-a-video.srt", "720P")
        // The .srt URL fails the MP4 check, so this toast appears and confirm is never requested.
        toast("This stream has no ready MP4 download. Choose another available quality. No coins were charged.")
        assertFalse("POST /api/v1/onstream-client/resource-download/confirm" in served)
        // Neither record remains in the list, so the prepare offer and the failed check both leave
        // no download behind.
        assertTrue(DownloadEngine.records.value.isEmpty())
    }

    @Test fun approvalStatesAndFileRules() {
        start()
        val rec = DownloadRecord(id = 41, url = "https://x.example/a.mp4", mediaId = "1001", title = "T", fileName = "a.mp4", addedAt = 5)
        // A fresh record with the default status is held back, while the PAUSED copy below passes
        // the filter.
        assertTrue(DownloadGate.filter(arrayListOf(rec)).isEmpty()) // pending, not approved
        assertEquals(1, DownloadGate.filter(arrayListOf(rec.copy(status = "PAUSED"))).size)
        // Approval is stored under the record id with its addedAt value, so writing 5 for "41"
        // approves this record. The copy with addedAt 6 is then treated as a new request.
        ViralInsights.context()!!.getSharedPreferences("sellania_download_approval", 0).edit().putLong("41", 5).commit()
        assertEquals(1, DownloadGate.filter(arrayListOf(rec)).size)
        assertTrue(DownloadGate.filter(arrayListOf(rec.copy(addedAt = 6))).isEmpty()) // re-added: asks again
        // qualityHeight reads "1080P" as 1080, "hd" as 720 and "4K" as 2160. It gives 0 for "8K"
        // and "5000p".
        assertEquals(listOf(1080, 720, 2160, 0, 0), listOf("1080P", "hd", "4K", "8K", "5000p").map { DownloadGate.qualityHeight(it) })
        // Of these URLs, only the https one ending in .mp4 counts as direct. The http URL, the
        // .m3u8 URL and the playback API path do not.
        assertEquals(listOf(true, false, false, false), listOf("https://h/a.mp4", "http://h/a.mp4", "https://h/a.m3u8",
            "https://api.media.example/api/v1/playback/t/x").map { DownloadGate.isDirectUrl(it) })
        // identity splits "S3 E7" into season 3 and episode 7 next to the subject id.
        assertEquals("{\"subjectId\":\"9\",\"season\":3,\"episode\":7}", DownloadGate.identity("9", "S3 E7").toString())
        val mp4 = DownloadRoutes.bytes(backend.server.catalog, "/media/x")
        assertTrue(DownloadGate.isMp4(mp4, 64))
        // isMp4 looks at the first 64 bytes. The same bytes starting at offset 24 do not pass, so
        // the check depends on where the data begins.
        assertFalse(DownloadGate.isMp4(mp4.copyOfRange(24, 88), 64))
        // With both flags false, 480 is allowed and 720 is not.
        assertTrue(DownloadGate.allowsOriginal(false, false, 480) && !DownloadGate.allowsOriginal(false, false, 720))
    }

    @Test fun aCompletedDownloadIsPricedAndAuthorizedForTheGallery() {
        val a = start()
        offer(51, "https://media.streamly.example/media/1001-360.mp4", "360P")
        backend.until("downloaded") { status(51) == "COMPLETE" }
        // SaveToSheet takes the record ids to export from the "ids" long array argument.
        val sheet = SaveToSheet().apply { arguments = android.os.Bundle().apply { putLongArray("ids", longArrayOf(51)) } }
        sheet.show(a.supportFragmentManager, "save")
        backend.until("save sheet") { sheet.view != null }
        sheet.requireView().findViewById<View>(R.id.saveGallery)!!.performClick()
        // The price dialog shows one video for 3 coins before the positive button authorizes the
        // save.
        backend.until("price") { "1 video · 3 coins" in dialogTexts() }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        backend.until("authorized save") { "POST /api/v1/onstream-client/gallery/confirm" in served } // the copy itself needs the media store
    }
}
