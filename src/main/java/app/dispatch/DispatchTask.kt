/*
 * Runs one short job chosen by an integer kind: run casts the single payload to the type that kind
 * expects and calls one method on it, so many unrelated small jobs can be posted through one
 * Runnable class. Kinds 12 and 13 together make a small HTTP file server. Kind 12 loops accepting
 * connections on a ServerSocket and starts a daemon thread running a new kind-13 task for each
 * client, and that task reads one request and answers it. Any kind not listed, including negative
 * ones, does nothing.
 */
package app.dispatch

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlaybackException as PlaybackError
import androidx.media3.exoplayer.PlayerMessage as PlaybackMessage
import androidx.media3.exoplayer.PlayerMessage.Sender as PlaybackWorker
import androidx.media3.ui.PlayerView
import com.nortano.app.MainActivity
import com.nortano.app.data.local.TransferServer
import com.sellania.mobile.ShareDevice
import com.sellania.movies.tv.R
import tracking.ElapsedTracker
import tracking.ScreenState
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture

/**
 * The payload is cast without any check, so a payload whose type does not match its kind, or a
 * null payload with any kind except 6, throws when run is called.
 */
class DispatchTask(@JvmField val payload: Any?, @JvmField val kind: Int) : Runnable {

    // Delivers the given playback message when run; the worker is not used.
    constructor(worker: PlaybackWorker, message: PlaybackMessage) : this(message, 19)

    override fun run() {
        when (kind) {
            2 -> (payload as ComponentActivity).invalidateMenu()
            6 -> { } // nothing is left to run for this kind
            10 -> (payload as Future<*>).cancel(true)
            12 -> {
                val server = payload as ServerSocket
                // The loop ends when the socket is closed or accept throws IOException, so closing
                // the server socket from another thread stops it by making a blocked accept fail.
                while (!server.isClosed) {
                    val client = try { server.accept() } catch (ignored: IOException) { break }
                    // Each client gets its own daemon thread, so a slow transfer does not hold up
                    // accepting the next connection, and these threads do not keep the JVM alive.
                    Thread(DispatchTask(client, 13), "transfer-request").apply { isDaemon = true }.start()
                }
            }
            13 -> {
                val client = payload as Socket
                handleClient(client)
            }
            16 -> { val activity = payload as MainActivity; activity.navigateTo(R.id.downloads) }
            17 -> (payload as ScheduledFuture<*>).cancel(true)
            19 -> {
                val send = payload as PlaybackMessage
                try {
                    // takes the message's monitor before delivering it
                    synchronized(send) { }
                    if (send.isCanceled) return
                    // markProcessed(true) sits in finally, so the message is marked processed even
                    // when handleMessage throws.
                    try { send.target.handleMessage(send.type, send.payload) } finally { send.markAsProcessed(true) }
                } catch (error: PlaybackError) {
                    // The error is logged and then rethrown wrapped in RuntimeException, so it
                    // leaves run on whichever thread is executing this task.
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error)
                    throw RuntimeException(error)
                }
            }
            24 -> (payload as PlayerView).invalidate()
            // The check is at or above 300,000 ms. For example, 299,999 ms changes nothing, while
            // 300,000 ms sets limitReached on the parent screen and resets the counter to zero.
            25 -> { val tracker = payload as ElapsedTracker; if (tracker.elapsedMs >= 300_000L) { (tracker.parent.screen as ScreenState).limitReached = true; tracker.elapsedMs = 0L } }
            // Recreates the activity (ActivityCompat picks the right path for the API level).
            26 -> ActivityCompat.recreate(payload as Activity)
        }
    }

    private fun handleClient(sock: Socket) {
        sock.use {
            // Reads that wait longer than 15,000 ms throw instead of blocking this thread
            // indefinitely, and use closes the socket on every exit, including the early returns.
            sock.soTimeout = 15_000
            val input = BufferedInputStream(sock.getInputStream())
            val output = BufferedOutputStream(sock.getOutputStream())

            // A client that closes before sending a request line makes readLine return null, and
            // nothing is written back.
            val requestLine = TransferServer.readLine(input) ?: return
            // A request line such as "GET /f/2?x=1 HTTP/1.1" splits into method GET and raw path
            // /f/2?x=1. Missing parts become empty strings, so a blank line ends in the final 404.
            val parts = requestLine.split(' ')
            val method = parts.getOrNull(0).orEmpty()
            val rawPath = parts.getOrNull(1).orEmpty()
            // drain request headers
            while (true) {
                // Header lines are read until an empty line or end of stream, and their contents
                // are ignored.
                val header = TransferServer.readLine(input)
                if (header == null || header.isEmpty()) break
            }
            // /f/2?x=1 becomes /f/2, and the query part is never read.
            val path = rawPath.substringBefore('?')

            when {
                path == "/" -> TransferServer.sendTextResponse(output, 200, "OK", "text/html; charset=utf-8", TransferServer.buildIndexHtml())
                path == "/list" -> TransferServer.sendTextResponse(output, 200, "OK", "application/json; charset=utf-8", TransferServer.buildFileListJson())
                path.startsWith("/f/") -> {
                    // For /f/2 the index is 2. /f/abc, /f/-1 or an index past the end leaves entry
                    // null and produces 404 "No such file".
                    val idx = path.substring(3).toIntOrNull()
                    val entry = idx?.let { TransferServer.files.getOrNull(it) }
                    if (entry == null) TransferServer.sendTextResponse(output, 404, "Not Found", "text/plain; charset=utf-8", "No such file")
                    else {
                        // Every method other than HEAD, including POST, is served as a full
                        // download.
                        val headOnly = method == "HEAD"
                        // ShareDevice.handleSender gets the first chance to answer, and
                        // TransferServer.sendFile writes the entry only when it returns false.
                        if (!ShareDevice.handleSender(sock, output, entry, headOnly)) TransferServer.sendFile(output, entry, headOnly)
                    }
                }
                else -> TransferServer.sendTextResponse(output, 404, "Not Found", "text/plain; charset=utf-8", "Not found")
            }
        }
    }
}
