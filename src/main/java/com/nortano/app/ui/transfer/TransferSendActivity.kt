/*
 * Shares files with another device on the local network. It builds a list of SharedFileEntry
 * values from the intent extras and publishes it through TransferServer's shared static state. It
 * binds a server socket and serves it on a background thread. The resulting URL is shown as text
 * and as a QR code for the receiver to scan. TransferServer's socket, port and file list are reset
 * on entry and again in onDestroy, so only the current session's files are served.
 */
package com.nortano.app.ui.transfer

import app.dispatch.e_2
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
import clicks.AddressClickListener
import com.nortano.app.data.local.SharedFileEntry
import com.nortano.app.data.local.TransferServer
import com.sellania.movies.tv.R
import h.j
import insets.InsetsListener
import u1.h0_2
import views.SendActivityBinding
import java.io.File
import java.io.IOException
import java.net.ServerSocket

class TransferSendActivity : j() {

    lateinit var binding: SendActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sa.b_2.u(window, false)
        // Keeps the screen on so the address and QR code stay visible while the activity is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val view = layoutInflater.inflate(R.layout.activity_transfer_send, null, false)
        // Every child view of the layout is required.
        fun missing(id: Int) =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val address: TextView = e_2.y(view, R.id.address) ?: throw missing(R.id.address)
        val back: ImageButton = e_2.y(view, R.id.back) ?: throw missing(R.id.back)
        val count: TextView = e_2.y(view, R.id.count) ?: throw missing(R.id.count)
        val qr: ImageView = e_2.y(view, R.id.qr) ?: throw missing(R.id.qr)
        val stop: TextView = e_2.y(view, R.id.stop) ?: throw missing(R.id.stop)
        val root = view as LinearLayout
        binding = SendActivityBinding(root, address, back, count, qr, stop)
        setContentView(root)
        h0_2.u(binding.root, InsetsListener(13))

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
                    if (file.exists()) SharedFileEntry(name, file.length(), file = file) else null
                }
                // For content entries the prefix is removed and the rest is parsed; the size comes
                // from the extra and existence is not checked.
                rawUri.startsWith("content:") -> {
                    val uri = Uri.parse(rawUri.removePrefix("content:"))
                    SharedFileEntry(name, size, uri = uri)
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
            val thread = Thread({ TransferServer.serve(socket) }, "transfer-server")
            thread.isDaemon = true
            thread.start()
            Log.d("TransferServer", "serving " + entries.size + " file(s) on " + TransferServer.serverUrl())
            // url is only filled after a port is bound; otherwise it stays blank.
            url = TransferServer.serverUrl()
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
                wc.e_2.ERROR_CORRECTION to rd.b_2.M,
                wc.e_2.MARGIN to 1,
                wc.e_2.CHARACTER_SET to "UTF-8",
            )
            val matrix = d0.e_2.k(url, hints)
            val width = matrix.a
            val height = matrix.b
            // Pixels are row-major: for width 29, index 30 gives x = 1, y = 1. Set cells get the
            // dark colour and all others are white.
            val pixels = IntArray(width * height) { index ->
                val x = index % width
                val y = index / width
                if (matrix.b(x, y)) Color.rgb(16, 17, 20) else Color.WHITE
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
