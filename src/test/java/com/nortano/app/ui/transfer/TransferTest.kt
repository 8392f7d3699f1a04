/*
 * These Robolectric tests run local transfer over real sockets. TransferSendActivity starts
 * TransferServer on a port from a fixed range and serves the files named in its intent, and
 * TransferReceiveActivity downloads them into the Received folder under the download directory.
 * receiveFrom opens the receiver, refuses the camera so the typed-address dialog appears, and
 * confirms it with lastAddress. waitFor polls because transfers finish on other threads.
 * TransferServer's state is static, so the @After hook restores its interface lookup, closes its
 * socket and zeroes its fields, along with the coin and client statics.
 */
package com.nortano.app.ui.transfer

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import app.auth.AppInfo
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.TransferServer
import com.sellania.movies.tv.R
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import transfer2.ReceiveCallback
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.io.File
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val received get() = File(DownloadEngine.getDownloadDir(app), "Received")

    /**
     * The text is written into the cache directory so the sender has a real file of known length.
     */
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
    /**
     * This builds the three parallel extras the send activity reads: names, sizes taken from each
     * file's length, and uris prefixed with file:.
     */
    private fun sendIntent(vararg files: Pair<String, File>) = Intent(app, TransferSendActivity::class.java)
        .putStringArrayListExtra("names", ArrayList(files.map { it.first }))
        .putExtra("sizes", files.map { it.second.length() }.toLongArray())
        .putStringArrayListExtra("uris", ArrayList(files.map { "file:" + it.second.absolutePath }))
    private fun http(path: String, method: String = "GET") =
        (URL("http://127.0.0.1:${TransferServer.port}$path").openConnection() as HttpURLConnection).apply { requestMethod = method }
    /**
     * waitFor allows up to 100 rounds, each advancing the looper clock 100 ms and sleeping 30 ms,
     * before the test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30) }
        fail("timed out")
    }
    /** Receives through the typed-address dialog that opens when the camera is refused. */
    private fun receiveFrom(address: String): TransferReceiveActivity {
        val receive = Robolectric.buildActivity(TransferReceiveActivity::class.java).setup().get()
        // lastAddress is set after setup but before the permission result, so the dialog that the
        // refusal opens has it to use.
        TransferReceiveActivity.lastAddress = address
        val asked = shadowOf(receive).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // -1 is the denied result code, which sends the receiver down the typed-address path
        // instead of the camera path.
        receive.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return receive
    }

    @After
    fun reset() {
        // This restores the real network-interface lookup after tests that replace it.
        TransferServer.interfaces = { Collections.list(NetworkInterface.getNetworkInterfaces()) }
        runCatching { TransferServer.serverSocket?.close() }
        TransferServer.serverSocket = null; TransferServer.port = 0; TransferServer.files = emptyList(); TransferServer.appContext = null
        TransferReceiveActivity.lastAddress = ""
        CoinRewards.prefs = null; AppInfo.clientInfo = null
    }

    @Test
    fun sendsFromOneDeviceAndReceivesIntoTheReceivedFolder() {
        val send = Robolectric.buildActivity(TransferSendActivity::class.java, sendIntent("My_Movie.mp4" to file("a.mp4", "movie-bytes"))).setup()
        val port = TransferServer.port
        // The server takes the first free port from 8787 through 8810.
        assertTrue(port in 8787..8810)
        assertEquals("Sharing 1 file(s)", send.get().binding.count.text.toString())
        assertTrue(http("/").inputStream.reader().readText().contains("href=\"/f/0\">My_Movie.mp4</a>"))
        // HEAD on /f/0 reports the file's length, 11 bytes for movie-bytes, with an empty body.
        val head = http("/f/0", "HEAD")
        assertEquals(200, head.responseCode)
        assertEquals(11L, head.contentLengthLong)
        assertEquals("", head.inputStream.reader().readText())
        // An index past the shared list answers 404.
        assertEquals(404, http("/f/1").responseCode)

        val receive = receiveFrom("127.0.0.1:$port/")
        waitFor { receive.isFinishing }
        assertEquals("Received 1 file(s)", receive.binding.progressLabel.text.toString())
        assertEquals("movie-bytes", File(received, "My_Movie.mp4").readText())

        // The downloads screen's Received tab lists what was received.
        val main = Robolectric.buildActivity(com.nortano.app.MainActivity::class.java).setup().get()
        main.navigateTo(R.id.downloads)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<TextView>(R.id.chipReceived)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("My_Movie", main.findViewById<android.view.ViewGroup>(R.id.localList)!!.getChildAt(0).findViewById<TextView>(R.id.title)!!.text.toString())

        send.destroy()
        // Destroying the sender closes the server and resets port to 0, so a later receive from
        // the old address fails and shows the scan-failed hint.
        assertEquals(0, TransferServer.port)
        assertFalse(runCatching { URL("http://127.0.0.1:$port/list").readText() }.isSuccess)
        val late = receiveFrom("127.0.0.1:$port")
        waitFor { late.binding.progressAction.visibility == android.view.View.VISIBLE }
        assertEquals(app.getString(R.string.transfer_scan_failed), late.binding.progressHint.text.toString())
    }

    @Test
    fun takesTheFirstFreePortShowsNoAddressWithoutNetworkAndGuardsReceivedNames() {
        TransferServer.interfaces = { emptyList() }
        // Holding 8787 open forces the server onto the next port, 8788.
        ServerSocket(8787).use {
            val send = Robolectric.buildActivity(TransferSendActivity::class.java, sendIntent("../escape.mp4" to file("b.mp4", "x"))).setup().get()
            assertEquals(8788, TransferServer.port)
            // With no interfaces there is no address to show, so the sender shows the no-Wi-Fi
            // text and draws no QR code.
            assertEquals(app.getString(R.string.transfer_send_no_wifi), send.binding.address.text.toString())
            assertNull(send.binding.qr.drawable)
            // The loopback address still connects, but the ../escape.mp4 name makes the receive
            // fail, and no file appears beside the Received folder.
            val receive = receiveFrom("http://127.0.0.1:8788")
            waitFor { receive.binding.progressAction.visibility == android.view.View.VISIBLE }
            assertEquals(app.getString(R.string.transfer_received_failed), receive.binding.progressLabel.text.toString())
            assertFalse(File(received.parentFile, "escape.mp4").exists())
        }
    }

    @Test
    fun showsTheAddressAsQrCode() {
        Robolectric.buildActivity(TransferSendActivity::class.java, sendIntent("c.mp4" to file("c.mp4", "c"))).setup().get().let { send ->
            val url = send.binding.address.text.toString()
            // A machine with no LAN address shows the no-Wi-Fi text and no code (tested below too).
            if (!url.startsWith("http")) return assertNull(send.binding.qr.drawable)
            assertTrue(url.matches(Regex("http://[0-9.]+:${TransferServer.port}")))
            val bitmap = (send.binding.qr.drawable as BitmapDrawable).bitmap
            // The bitmap's ARGB pixels are copied for ZXing. PURE_BARCODE tells the reader the
            // image holds only the code, and the decoded text must equal the shown address.
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text)
        }
    }

    @Test
    fun scansAQrCodeFrameWithTheCameraGrantedAndReceives() {
        // With the camera already granted, the receiver asks for no permission and goes straight
        // to scanning.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.buildActivity(TransferSendActivity::class.java, sendIntent("d.mp4" to file("d.mp4", "scanned"))).setup()
        val receive = Robolectric.buildActivity(TransferReceiveActivity::class.java).setup().get()
        assertNull(shadowOf(receive).lastRequestedPermission)
        val qr = QRCodeWriter().encode("http://127.0.0.1:${TransferServer.port}", BarcodeFormat.QR_CODE, 200, 200)
        // This builds a 200 by 200 luminance plane from the QR matrix: dark modules become 0 and
        // light ones become -1, which is 0xFF as an unsigned byte.
        val luma = ByteArray(200 * 200) { if (qr.get(it % 200, it / 200)) 0 else -1 }
        // The plane answers getBuffer with that buffer and every other method with 200.
        val plane = proxy<ImageProxy.PlaneProxy> { if (it == "getBuffer") ByteBuffer.wrap(luma) else 200 }
        // The image answers getPlanes with the single plane, close with null and every other
        // method with 200. Analyzing it reads the address, sets scanned and starts the download.
        ReceiveCallback(receive).analyze(proxy { when (it) { "getPlanes" -> arrayOf(plane); "close" -> null; else -> 200 } })
        assertTrue(receive.scanned)
        waitFor { receive.isFinishing }
        assertEquals("scanned", File(received, "d.mp4").readText())
    }

    /**
     * This builds a JDK dynamic proxy of interface T whose methods are answered from the method
     * name alone, ignoring the arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @Test
    fun listsFilesAsJsonWithEscapedNames() {
        // The names contain quotes, a backslash, a newline and angle brackets to exercise
        // escaping, and 1536 bytes is the size expected to print as 1.5KB.
        TransferServer.files = listOf(TransferServer.Entry("a \"b\"\\c\nd.mp4", 1536), TransferServer.Entry("<e>.mp4", 0))
        val list = JSONArray(TransferServer.buildFileListJson())
        assertEquals(2, list.length())
        // The newline comes back as a space, while the quotes and the backslash survive JSON
        // escaping unchanged.
        assertEquals("a \"b\"\\c d.mp4", list.getJSONObject(0).getString("name"))
        assertEquals(1536L, list.getJSONObject(0).getLong("size"))
        // Each entry's url is /f/ followed by its index in files.
        assertEquals("/f/1", list.getJSONObject(1).getString("url"))
        val html = TransferServer.buildIndexHtml()
        // The HTML listing escapes angle brackets in names and prints a zero size as 0B.
        assertTrue(html.contains("&lt;e&gt;.mp4</a> <span style=\"color:#808080\">0B"))
        assertTrue(html.contains("1.5KB"))
    }
}
