/*
 * Shares files with another device on the local network. It builds a list of SharedFileEntry
 * values from the intent extras and publishes it through TransferServer's shared static state. It
 * binds a server socket and serves it on a background thread. The resulting URL is shown as text
 * and as a QR code for the receiver to scan. TransferServer's socket, port and file list are reset
 * on entry and again in onDestroy, so only the current session's files are served.
 */
package com.nortano.app.ui.transfer

import app.dispatch.DispatchTask
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.viewbinding.ViewBindings
import clicks.AddressClickListener
import com.nortano.app.data.local.TransferServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.sellania.movies.tv.R
import insets.InsetsListener
import views.SendActivityBinding
import java.io.File
import java.io.IOException
import java.net.ServerSocket

class TransferSendActivity : AppCompatActivity() {

    lateinit var binding: SendActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keeps the screen on so the address and QR code stay visible while the activity is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val view = layoutInflater.inflate(R.layout.activity_transfer_send, null, false)
        // Every child view of the layout is required.
        fun missing(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val address: TextView = ViewBindings.findChildViewById(view, R.id.address) ?: throw missing(R.id.address)
        val back: ImageButton = ViewBindings.findChildViewById(view, R.id.back) ?: throw missing(R.id.back)
        val count: TextView = ViewBindings.findChildViewById(view, R.id.count) ?: throw missing(R.id.count)
        val qr: ImageView = ViewBindings.findChildViewById(view, R.id.qr) ?: throw missing(R.id.qr)
        val stop: TextView = ViewBindings.findChildViewById(view, R.id.stop) ?: throw missing(R.id.stop)
        val root = view as LinearLayout
        binding = SendActivityBinding(root, address, back, count, qr, stop)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, InsetsListener(13))

        // The three extras are parallel lists indexed by position, and names decides how many
        // entries there are. A missing URI becomes an empty string and the entry is dropped; a
        // missing size becomes 0.
        val names = intent.getStringArrayListExtra("names") ?: emptyList()
        val sizes = intent.getLongArrayExtra("sizes") ?: longArrayOf()
        val uris = intent.getStringArrayListExtra("uris") ?: emptyList()

        val entries = names.indices.mapNotNull { i ->
            val rawUri = uris.getOrNull(i).orEmpty()
            val name = names[i]
            val size = sizes.getOrNull(i) ?: 0L
            when {
                // For file entries the prefix is stripped, so "file:/sdcard/a.mp4" becomes
                // "/sdcard/a.mp4". The entry is dropped if the file does not exist, and its size
                // comes from the file rather than the extra.
                rawUri.startsWith("file:") -> {
                    val path = rawUri.removePrefix("file:")
                    val file = File(path)
                    if (file.exists()) TransferServer.Entry(name, file.length(), file = file) else null
                }
                // For content entries the prefix is removed and the rest is parsed; the size comes
                // from the extra and existence is not checked.
                rawUri.startsWith("content:") -> {
                    val uri = Uri.parse(rawUri.removePrefix("content:"))
                    TransferServer.Entry(name, size, uri = uri)
                }
                else -> null
            }
        }

        // Closes any socket left from an earlier session and clears the shared state before the
        // new context and file list are published.
        runCatching { TransferServer.serverSocket?.close() }
        TransferServer.serverSocket = null
        TransferServer.port = 0
        TransferServer.files = emptyList()
        TransferServer.appContext = applicationContext
        TransferServer.files = entries

        // Bind the first free port in the transfer range.
        val socket: ServerSocket? = run {
            // Tries ports 8787 through 8810 and moves on whenever opening a port throws
            // IOException. For example, if 8787 and 8788 are taken, 8789 is used. If every port
            // fails the result is null.
            var port = 8787
            while (port < 8811) {
                try {
                    return@run ServerSocket(port)
                } catch (e: IOException) {
                    port++
                }
            }
            null
        }
        var url = ""
        if (socket != null) {
            TransferServer.serverSocket = socket
            TransferServer.port = socket.localPort
            // Serving runs on a named daemon thread, so it stays off the main thread and does not
            // keep the process alive.
            val thread = Thread(DispatchTask(socket, 12), "transfer-server")
            thread.isDaemon = true
            thread.start()
            Log.d("TransferServer", "serving " + entries.size + " file(s) on " + TransferServer.resolveServerUrl())
            // url is only filled after a port is bound; otherwise it stays blank.
            url = TransferServer.resolveServerUrl()
        }

        binding.back.setOnClickListener { finish() }
        binding.stop.setOnClickListener { finish() }
        binding.count.text = getString(R.string.transfer_send_files, entries.size)

        // A blank url, whether from no bound port or from a blank serverUrl, shows the no-Wi-Fi
        // text, clears the QR image and returns before any address click listener is set.
        if (url.isBlank()) {
            binding.address.setText(R.string.transfer_send_no_wifi)
            binding.qr.setImageDrawable(null)
            return
        }

        binding.address.text = url
        binding.address.setOnClickListener(AddressClickListener(16, this, url))

        // QR encoding runs inside runCatching; on failure the image is left unset but the address
        // text is still shown.
        val bitmap = runCatching {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints)
            val width = matrix.width
            val height = matrix.height
            // Pixels are row-major: for width 29, index 30 gives x = 1, y = 1. Set cells get the
            // dark colour and all others are white.
            val pixels = IntArray(width * height) { index ->
                val x = index % width
                val y = index / width
                if (matrix.get(x, y)) Color.rgb(16, 17, 20) else Color.WHITE
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            bitmap
        }.getOrNull()
        if (bitmap != null) {
            binding.qr.setImageBitmap(bitmap)
        }
    }

    /**
     * Closing the socket and clearing the shared state stops this session's files from being
     * served once the activity is gone.
     */
    override fun onDestroy() {
        runCatching { TransferServer.serverSocket?.close() }
        TransferServer.serverSocket = null
        TransferServer.port = 0
        TransferServer.files = emptyList()
        super.onDestroy()
    }
}
