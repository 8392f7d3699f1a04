/*
 * This Robolectric test drives the transfer hub end to end. The downloads screen's transfer button
 * starts TransferActivity. Its local tab asks for the video permission and lists device videos
 * from the Videos provider, and the selected item is handed to TransferSendActivity, whose server
 * then streams the file's bytes. The test then checks the empty received tab, the step-by-step
 * help dialog and the receive button.
 */
package com.nortano.app.ui.transfer

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.nortano.app.data.local.TransferServer
import java.net.URL
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppInfo
import com.nortano.app.MainActivity
import com.nortano.app.data.local.CoinRewards
import org.junit.After
import com.sellania.movies.tv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TransferHubTest {
    /** The device's MediaStore videos: one. */
    class Videos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever its arguments, returns the same single row: id 5, a display name
         * with an underscore, size 5 and zero duration. The hub shows this row as My Movie.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "_display_name", "_size", "duration")).apply { addRow(arrayOf(5L, "My_Movie.mp4", 5L, 0L)) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @After
    fun forgetAppStart() { CoinRewards.prefs = null; AppInfo.clientInfo = null }

    /**
     * Twenty rounds of idling plus a 20 ms sleep give work on other threads about 400 ms to post
     * results back to the main looper.
     */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun opensFromDownloadsSelectsDeviceVideosAndSendsOrReceives() {
        Robolectric.setupContentProvider(Videos::class.java, "media")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateTo(R.id.downloads)
        idle()
        main.findViewById<View>(R.id.transfer)!!.performClick()
        // The hub is built from the intent the downloads screen started, so it receives whatever
        // extras that screen passed.
        val hub = Robolectric.buildActivity(TransferActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val app = shadowOf(hub.application)

        hub.binding.tabLocal.performClick()
        val asked = shadowOf(hub).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), asked.requestedPermissions.toList())
        app.grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // The permission is granted first, and then the callback is called by hand with 0, the
        // granted result code, because Robolectric does not answer permission requests by itself.
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        idle()
        val list = hub.binding.list as RecyclerView
        // The RecyclerView has no real window, so it is measured and laid out by hand before its
        // children can be read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("My Movie", list.getChildAt(0).findViewById<TextView>(R.id.title)!!.text.toString())

        (hub.binding.send as View).performClick()
        // Tapping send with nothing selected only shows a toast.
        assertEquals(hub.getString(R.string.transfer_select), ShadowToast.getTextOfLatestToast())
        list.getChildAt(0).performClick()
        // Selection ids prefix the content uri with local:, while the send intent's uris use a
        // content: prefix.
        assertEquals(setOf("local:content://media/external/video/media/5"), hub.selectedIds)
        (hub.binding.send as View).performClick()
        val send = shadowOf(hub).nextStartedActivity
        assertEquals(TransferSendActivity::class.java.name, send.component!!.className)
        assertEquals(listOf("My_Movie.mp4"), send.getStringArrayListExtra("names"))
        assertEquals(5L, send.getLongArrayExtra("sizes")!![0])
        assertEquals(listOf("content:content://media/external/video/media/5"), send.getStringArrayListExtra("uris"))
        // The shadow resolver serves the bytes "video" for the bare uri, with the prefix stripped,
        // so the send activity's server has content to stream.
        shadowOf(hub.application.contentResolver).registerInputStreamSupplier(Uri.parse(send.getStringArrayListExtra("uris")!![0].removePrefix("content:"))) { "video".byteInputStream() }
        val server = Robolectric.buildActivity(TransferSendActivity::class.java, send).setup()
        // The send activity sets TransferServer.port, and /f/0 reads back the first shared file.
        assertEquals("video", URL("http://127.0.0.1:${TransferServer.port}/f/0").readText())
        server.destroy()

        hub.binding.tabReceived.performClick()
        idle()
        // Nothing was received in this test, so the received tab lists no items.
        assertEquals(0, list.adapter!!.itemCount)

        (hub.binding.help as View).performClick()
        val guide = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(hub.getString(R.string.transfer_guide_step1_title), guide.findViewById<TextView>(R.id.stepTitle)!!.text.toString())
        // The guide's next button advances the same dialog from step one to step two.
        guide.findViewById<TextView>(R.id.next)!!.performClick()
        assertEquals(hub.getString(R.string.transfer_guide_step2_title), guide.findViewById<TextView>(R.id.stepTitle)!!.text.toString())

        (hub.binding.receive as View).performClick()
        assertEquals(TransferReceiveActivity::class.java.name, shadowOf(hub).nextStartedActivity.component!!.className)
    }
}
