/*
 * Runs one short job chosen by an integer kind: run casts the single payload to the type that kind
 * expects and calls one method on it, so many unrelated small jobs can be posted through one
 * Runnable class. Kinds 12 and 13 together make a small HTTP file server. Kind 12 loops accepting
 * connections on a ServerSocket and starts a daemon thread running a new kind-13 task for each
 * client, and that task reads one request and answers it. Any kind not listed, including negative
 * ones, takes the TextInputLayout branch.
 */
package app.dispatch

import analytics.EventAction
import analytics.EventCollector
import android.app.Activity
import android.os.Build
import androidx.media3.ui.PlayerView
import callbacks.SessionCallback
import com.google.android.gms.common.api.internal.u_2
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.nortano.app.MainActivity
import com.nortano.app.data.local.TransferServer
import com.unity3d.ads.InitializationListener
import com.unity3d.ads.core.domain.InternalLoadListener
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.properties.SdkProperties
import com.sellania.mobile.ShareDevice
import com.sellania.movies.tv.R
import player.controls.ControlsHost
import controls.ControlsToggle
import futures.Completion
import futures.PendingFuture
import inputicons.DropdownIconController
import inputicons.EndIconToggle
import logging.LogWriter
import overlay.HideControlsRunnable
import playback.PlaybackError
import playback.PlaybackMessage
import playback.PlaybackWorker
import posting.PostedTask
import recreation.RecreateHooks
import recreation.RecreationCallbacks
import session.SessionController
import session.StateWatcher
import tracking.ElapsedTracker
import tracking.ScreenState
import work.DeferredAction
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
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
            // The scheduled-flush reference is cleared first, and at most one pending item is
            // delivered, with its slot emptied before deliver is called, all while dispatcher.lock
            // is held; with no pending item only the reference is cleared.
            0 -> { val dispatcher = payload as CoalescingDispatcher; synchronized(dispatcher.lock) { dispatcher.scheduledFlush = null; val item = dispatcher.pendingItem; if (item != null) { dispatcher.pendingItem = null; dispatcher.deliver(item) } } }
            1 -> (payload as PendingRefresh).flush()
            2 -> (payload as androidx.activity.o_2).invalidateMenu()
            3 -> { val holder = payload as androidx.activity.n_2; val pending = holder.b; if (pending != null) { pending.run(); holder.b = null } }
            4 -> androidx.activity.q_2.a(payload as androidx.activity.q_2)
            5 -> { val owner = payload as androidx.lifecycle.l0_2; val registry = owner.f; if (owner.b == 0) { owner.c = true; registry.f(androidx.lifecycle.n_2.ON_PAUSE) }; if (owner.a == 0 && owner.c) { registry.f(androidx.lifecycle.n_2.ON_STOP); owner.d = true } }
            6 -> { } // nothing is left to run for this kind
            7 -> (payload as DeferredAction).perform()
            // The session is closed only while its state equals 4; in any other state the task
            // does nothing.
            8 -> { val watcher = payload as StateWatcher; if (watcher.session.state == 4) watcher.session.close(false) }
            // The session is reopened only when the owner's state is 9, and the owner must be a
            // SessionController or the cast throws.
            9 -> { val callback = payload as SessionCallback; if ((callback.owner as SessionController).state == 9) (callback.owner as SessionController).reopen() }
            10 -> (payload as PendingFuture).cancel(true)
            11 -> (payload as com.google.android.material.timepicker.e_2).m()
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
            14 -> UnityAdsImplementation.a(payload as InternalLoadListener)
            15 -> SdkProperties.e(payload as InitializationListener)
            16 -> { val activity = payload as MainActivity; activity.navigateTo(R.id.downloads) }
            17 -> (payload as ScheduledFuture<*>).cancel(true)
            18 -> (payload as Completion).complete(null)
            19 -> {
                val send = payload as PlaybackMessage
                try {
                    // takes the message's monitor before delivering it
                    synchronized(send) { }
                    // markProcessed(true) sits in finally, so the message is marked processed even
                    // when handleMessage throws.
                    try { send.target.handleMessage(send.messageType, send.messagePayload) } finally { send.markProcessed(true) }
                } catch (error: PlaybackError) {
                    // The error is logged and then rethrown wrapped in RuntimeException, so it
                    // leaves run on whichever thread is executing this task.
                    LogWriter.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", error)
                    throw RuntimeException(error)
                }
            }
            20 -> { val tracker = payload as u_2; tracker.c = false; val behavior = tracker.e as SideSheetBehavior<*>; val dragHelper = behavior.i; if (dragHelper != null && dragHelper.f()) tracker.b(tracker.b) else if (behavior.h == 2) behavior.w(tracker.b) }
            // The event with id 1028 is sent, stamped with the current event time, before
            // listenerSet is released.
            21 -> { val collector = payload as EventCollector; collector.sendEvent(collector.currentEventTime(), 1028, EventAction(0)); collector.listenerSet.release() }
            22 -> (payload as ControlsToggle).setShowing(false)
            23 -> (payload as ControlsHost).refreshControls()
            24 -> (payload as PlayerView).invalidate()
            // The check is at or above 300,000 ms. For example, 299,999 ms changes nothing, while
            // 300,000 ms sets limitReached on the parent screen and resets the counter to zero.
            25 -> { val tracker = payload as ElapsedTracker; if (tracker.elapsedMs >= 300_000L) { (tracker.parent.screen as ScreenState).limitReached = true; tracker.elapsedMs = 0L } }
            26 -> {
                // Before API 28 the activity is relaunched through reflective hooks where they are available.
                val activity = payload as Activity
                if (activity.isFinishing) return
                val handler = RecreateHooks.mainHandler
                val method = RecreateHooks.relaunchMethod
                val sdk = Build.VERSION.SDK_INT
                // From API 28 the plain recreate() is used and the reflective hooks are never
                // touched.
                if (sdk >= 28) { activity.recreate(); return }
                // On API 26 and 27 the hook path needs relaunchMethod, so without it the plain
                // recreate is used.
                if ((sdk == 26 || sdk == 27) && method == null) { activity.recreate(); return }
                if (RecreateHooks.primaryHook == null && RecreateHooks.fallbackHook == null) { activity.recreate(); return }
                try {
                    val currentResumed = RecreateHooks.tokenField.get(activity)
                    // The second field is read only when the first is non-null. If either is null,
                    // control leaves this block and reaches the plain recreate at the end.
                    val pendingResume = if (currentResumed != null) RecreateHooks.threadField.get(activity) else null
                    if (currentResumed != null && pendingResume != null) {
                        val application = activity.application
                        val callbacks = RecreationCallbacks(activity)
                        application.registerActivityLifecycleCallbacks(callbacks)
                        // The callbacks are registered before the relaunch, and the PostedTask
                        // with the current token is queued on the main handler rather than run
                        // inline.
                        handler.post(PostedTask(11, callbacks, currentResumed))
                        val shouldWaitForResumedState = sdk == 26 || sdk == 27
                        try {
                            // method is non-null here because of the earlier check for these
                            // versions. If the argument list does not fit the reflected signature,
                            // invoke throws, the outer catch takes it, and a plain recreate
                            // follows.
                            if (shouldWaitForResumedState) method!!.invoke(pendingResume, currentResumed, null, null, 0, java.lang.Boolean.FALSE, null, null, java.lang.Boolean.FALSE, java.lang.Boolean.FALSE)
                            else activity.recreate()
                        } finally {
                            // Posted in finally, so the application and callbacks are handed to
                            // the main handler whether the relaunch succeeded or threw.
                            handler.post(HideControlsRunnable(13, application, callbacks))
                        }
                        return
                    }
                } catch (ignored: Throwable) {
                    // falls back to a plain recreate below
                }
                // Reached when a hook value is null or any reflective step throws.
                activity.recreate()
            }
            27 -> (payload as EndIconToggle).animateIcon(true)
            // The icon is updated from the popup's current state, and that same state is stored in
            // popupShown.
            28 -> { val controller = payload as DropdownIconController; val popupShowing = controller.dropdownView.isPopupShowing; controller.updateIcon(popupShowing); controller.popupShown = popupShowing }
            else -> (payload as TextInputLayout).d.requestLayout()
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
                path == "/" -> TransferServer.sendTextResponse(output, 200, "OK", "text/html; charset=utf-8", TransferServer.buildHtmlPage())
                path == "/list" -> TransferServer.sendTextResponse(output, 200, "OK", "application/json; charset=utf-8", TransferServer.buildJsonList())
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
