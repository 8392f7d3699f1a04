/*
 * Runs one of eighteen unrelated deferred actions, picked by the integer kind given at
 * construction, on the stored obj and arg. Each branch casts obj and arg to the types it expects,
 * so pairing a kind with the wrong objects throws ClassCastException when run. The instance keeps
 * no state besides its three constructor fields, so running it again repeats the same action with
 * the same objects.
 */
package app.tasks2

import app.dispatch.e0_2
import app.dispatch.h1_2
import app.dispatch.i0_2
import app.dispatch.k1_2
import app.dispatch.l0_2
import app.dispatch.x1_2
import android.app.job.JobParameters
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.util.ArrayMap
import android.view.Surface
import androidx.camera.view.PreviewView
import c0.d2_2
import c0.i1_2
import c0.j
import c0.j1_2
import c0.r0_2
import c0.u0_2
import c0.u1_2
import c0.w1_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.nortano.app.ui.transfer.TransferReceiveActivity
import f3.a0_2
import f3.b0_2
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import app.tasks2.d_2
import p3.p0_2
import q0.r_2
import q7.p_2
import t.f_2
import t.g_2
import t.h_2
import t.s_2
import transfer2.ReceiveCallback
import uf.m_2
import w3.k_2
import x3.y
import y2.a1_2

/** Deferred callback that runs the task selected by [_kind] on [obj] with [arg]. */
class TaskRunner(
    @JvmField val _kind: Int,
    @JvmField val obj: Any?,
    @JvmField val arg: Any?,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kinds 0 to 17 have their own branches; any other value, including a negative one, falls
        // to the job-finishing branch at the end.
        when (_kind) {
            // Kind 0 works at HIGHEST priority inside a try that swallows any Exception.
            0 -> {
                val queue = obj as d_2
                val latch = arg as CountDownLatch
                try {
                    val transport = queue.h
                    val priority = n7.c_2.HIGHEST
                    val context = (transport.b as q7.i).b(priority)
                    p_2.a().d.l(context, 1)
                } catch (e: Exception) {
                }
                // The count-down sits after the try, so a thread waiting on the latch is released
                // whether the call succeeded or threw an Exception.
                latch.countDown()
            }
            1 -> {
                (obj as b3.d_2).accept(arg)
            }
            2 -> {
                (obj as p0_2).D(arg as y)
            }
            3 -> {
                val previewView = obj as o5.b_2
                val observer = arg as x1_2
                (previewView.b as PreviewView).f0.p(observer)
            }
            4 -> {
                val implementation = obj as r_2
                val request = arg as x1_2
                val current = implementation.h
                // The identity check clears h and g only when they still hold this exact request,
                // so a request that has since been replaced cannot clear its successor.
                if (current != null && current === request) {
                    implementation.h = null
                    implementation.g = null
                }
                // Unlike h and g, l is handled whether or not the request matched: a() is called
                // on it and the field is cleared.
                val surface = implementation.l
                if (surface != null) {
                    surface.a()
                    implementation.l = null
                }
            }
            5 -> {
                val control = obj as h_2
                val completer = arg as y0.h_2
                val sessionId = control.o()
                f0.h_2.e(
                    true,
                    android.support.v4.media.session.b_2.o(t.d_2(control, sessionId)),
                    completer,
                    d0.e_2.i()
                )
            }
            6 -> {
                val control = obj as h_2
                val callback = arg as j
                // The callback is removed from both the HashSet and the ArrayMap so the two
                // collections stay in step; removing an absent callback leaves both unchanged.
                val callbacks = control.x
                (callbacks.b as HashSet<Any?>).remove(callback)
                (callbacks.c as ArrayMap<Any?, Any?>).remove(callback)
            }
            7 -> {
                val sessionCallback = obj as f_2
                val result = arg as TotalCaptureResult
                // Listeners whose i(result) returns true are gathered first and removed after the
                // loop, because removing from a HashSet while a for-each loop iterates it throws
                // ConcurrentModificationException.
                val completed = HashSet<g_2>()
                val listeners = sessionCallback.b as HashSet<g_2>
                for (listener in listeners) {
                    if (listener.i(result)) {
                        completed.add(listener)
                    }
                }
                if (!completed.isEmpty()) {
                    listeners.removeAll(completed)
                }
            }
            8 -> {
                val surface = obj as Surface
                val texture = arg as SurfaceTexture
                // Both the Surface and the SurfaceTexture it wraps are released, the Surface
                // first.
                surface.release()
                texture.release()
            }
            9 -> {
                val camera = obj as s_2
                val completer = arg as y0.h_2
                val session = camera.n0
                // With no n0 the completer gets false at once; otherwise it gets whatever B
                // returns for the id derived from n0.
                if (session == null) {
                    completer.a(false)
                } else {
                    val cameraId = s_2.w(session)
                    completer.a(camera.a.B(cameraId))
                }
            }
            10 -> {
                val camera = obj as s_2
                val useCaseId = arg as String
                camera.t("Use case $useCaseId INACTIVE", null)
                val attachInfos = camera.a.c as LinkedHashMap<String, d2_2>
                // The entry only has f cleared, and is dropped only when e is also false; for
                // example, an entry with e true stays in the map with f false. K() runs whether or
                // not the id was present.
                if (attachInfos.containsKey(useCaseId)) {
                    val info = attachInfos[useCaseId] as d2_2
                    info.f = false
                    if (!info.e) {
                        attachInfos.remove(useCaseId)
                    }
                }
                camera.K()
            }
            11 -> {
                (obj as u1_2).a(arg as w1_2)
            }
            12 -> {
                val activity = obj as TransferReceiveActivity
                val text = arg as String
                activity.startConnecting(text)
            }
            13 -> {
                val activity = obj as TransferReceiveActivity
                val providerFuture = arg as f0.b_2
                // runCatching with getOrNull means any failure getting or casting the provider
                // leaves the activity untouched and skips all setup below.
                val provider = runCatching { providerFuture.get() as p0.d_2 }.getOrNull()
                if (provider != null) {
                    activity.cameraProvider = provider

                    // Preview bound to the on-screen PreviewView.
                    val previewBuilder = h1_2(0)
                    val previewConfig = j1_2(i1_2.a(previewBuilder.b))
                    u0_2.C(previewConfig)
                    val preview = k1_2(previewConfig)
                    preview.p = k1_2.w
                    preview.C((activity.binding.previewView as PreviewView).surfaceProvider)

                    // Image analysis feeding frames to the receive callback.
                    val analysisBuilder = i0_2(0)
                    analysisBuilder.b.n(r0_2.b, 0)
                    val analysisConfig = r0_2(i1_2.a(analysisBuilder.b))
                    u0_2.C(analysisConfig)
                    val analysis = l0_2(analysisConfig)
                    val executor = activity.executor
                    val analyzer = ReceiveCallback(activity)
                    // q is set under the lock on analysis.p, and m() runs only when q was still
                    // null, so it is called for the first analyzer set and not for later ones.
                    synchronized(analysis.p) {
                        val abstractAnalyzer = analysis.o
                        val wrapped = e0_2(analyzer, 0)
                        // The wrapped analyzer and the executor are assigned together under the i0
                        // lock, so a reader holding that lock sees both values or neither.
                        synchronized(abstractAnalyzer.i0) {
                            abstractAnalyzer.a_3 = wrapped
                            abstractAnalyzer.X = executor
                        }
                        if (analysis.q == null) {
                            analysis.m()
                        }
                        analysis.q = analyzer
                    }

                    // Failures from f() or c() are swallowed; f() always runs before c receives
                    // the activity, the camera selector and both use cases.
                    runCatching {
                        provider.f()
                        val backCamera = a0.s_2.c
                        provider.c(activity, backCamera, preview, analysis)
                    }
                }
            }
            14 -> {
                val holder = obj as h3.j
                val videoSize = arg as a1_2
                val listener = holder.b
                val player = listener.a
                // The new size is stored on V0 before the event is sent, so the field already
                // holds it when the event is handled.
                player.V0 = videoSize
                player.c0.e(25, a0_2(videoSize))
            }
            15 -> {
                val holder = obj as h3.j
                val counters = arg as f3.g_2
                // The empty synchronized block acquires and releases the counters' lock, making
                // writes other threads made under that lock visible here before counters is passed
                // on.
                synchronized(counters) {}
                val listener = holder.b
                val collector = listener.a.i0
                val eventTime = collector.I(collector.d.e as p3.a0_2)
                collector.M(eventTime, 1020, e0_2(eventTime, counters, 22))
            }
            16 -> {
                (obj as m_2).B(arg as vf.d_2)
            }
            17 -> {
                val renderer = obj as k_2
                val texture = arg as SurfaceTexture
                // The old texture and surface are saved before the fields are overwritten so they
                // can still be released afterwards.
                val oldTexture = renderer.a0
                val oldSurface = renderer.b0
                val surface = Surface(texture)
                renderer.a0 = texture
                renderer.b0 = surface
                // Every listener receives the new surface before the old texture and surface are
                // released, so none is left holding only released objects; the
                // CopyOnWriteArrayList can be iterated while listeners are added or removed.
                for (listener in renderer.a as CopyOnWriteArrayList<b0_2>) {
                    listener.a.c0(surface)
                }
                if (oldTexture != null) {
                    oldTexture.release()
                }
                if (oldSurface != null) {
                    oldSurface.release()
                }
            }
            else -> {
                // Passing false to jobFinished reports the job as done without asking the
                // scheduler to reschedule it.
                val service = obj as JobInfoSchedulerService
                val params = arg as JobParameters
                service.jobFinished(params, false)
            }
        }
    }
}
