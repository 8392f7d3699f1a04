/*
 * Implements many single-method callback interfaces in one object, where the `kind` fixed at
 * construction picks the branch for the methods that several uses share (`accept`, `f`, `k`, `m`),
 * while the other methods each serve one use and only cast `target` to the type they need. The
 * branches cover a range of jobs: passing reader images to a control and merging timed cue
 * entries; rating codecs against a format; POSTing a gzip-compressed JSON batch over HTTP and
 * turning the outcome into a status result; pruning a SQLite event store inside transactions;
 * forwarding IME content into a view; and reacting to permission and voice-search results.
 * `target` and `kind` never change, so a mismatched pairing shows up only as a ClassCastException
 * when the callback fires.
 */
package app.downloads2

import app.dispatch.u1_2

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import c0.n0_2
import c0.w0_2
import c0.z_2

import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.list.RankingFragment
import com.nortano.app.ui.search.SearchFragment
import com.nortano.app.ui.transfer.TransferActivity
import com.sellania.movies.tv.R

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import na.g0_2
import na.j0_2

import p2.v0_2

import t.p0_2

import transfer2.TransferSource

import u1.t0_2
import u1.z1_2

import uf.i0_2

import y2.r0_2

/** One callback object shared by several listeners; [kind] selects the behaviour run against [target]. */
class DispatchingCallback(val target: Any?, val kind: Int) : e.b_2, y0.i, y5.j, u1.s_2, m3.w_2, f0.a_2, q.a_2, v0_2, s3.m_2, c0.v0_2, b3.d_2, y7.b_2, ab.f_2 {

    /**
     * A non-null result of `g` on the reader goes to `s` on the control's `e`. An
     * IllegalStateException raised along the way is logged with the tag and swallowed instead of
     * propagating to the caller.
     */
    override fun a(reader: w0_2) {
        val control = target as j8.b_2
        try {
            val image = reader.g()
            if (image != null) {
                (control.e as u1_2).s(image)
            }
        } catch (ex: IllegalStateException) {
            a0.e_2.t("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + ex.message)
        }
    }

    /**
     * Kind 20 always adds the new entry to the merger's `c`. It forwards the entry to `b` only
     * when `j` holds the value -9223372036854775807 or when the cue's `b` is at least `j`. For
     * example, with `j` = 5000 a cue at 4000 is stored but not forwarded. Every other kind hands
     * the value unchanged to the `g0_2` target.
     */
    override fun accept(value: Any?) {
        when (this.kind) {
            20 -> {
                val merger = this.target as u4.h_2
                val cues = value as u4.a_2
                val entry = u4.g_2(cues.b, n.n_2.h(cues.a, cues.c))
                merger.c.add(entry)
                val startLimit = merger.j
                if (startLimit == -9223372036854775807L || cues.b >= startLimit) {
                    merger.b(entry)
                }
            }
            else -> (this.target as g0_2).a(value as u4.a_2)
        }
    }

    /**
     * Like `apply_2`, this only invokes the `g2.r_2` target and casts the result, so a result of
     * any other type throws ClassCastException.
     */
    override fun apply(value: Any?): ra.c_2 {
        return (this.target as g2.r_2).invoke(value) as ra.c_2
    }

    /**
     * Returns 0 without calling `c` when the codec's mime type matches neither `format.n` nor the
     * alternative from `m3.x_2.b`. Otherwise it returns 1 only if `c(format, false)` is true.
     */
    override fun b(value: Any?): Int {
        val format = this.target as y2.n_2
        val codecInfo = value as m3.o_2
        val mimeType = codecInfo.b
        if (mimeType != format.n && mimeType != m3.x_2.b(format)) {
            return 0
        }
        return if (codecInfo.c(format, false)) 1 else 0
    }

    /**
     * The arguments are passed on in reverse order, key first and bundle second.
     */
    override fun c(bundle: Bundle?, key: String?) {
        (this.target as ie.p_2).invoke(key, bundle)
    }

    /**
     * Sends the batch as a gzip-compressed JSON POST and reduces the outcome to a `z_2` of status,
     * redirect URL and a long value. Connection failures map to 500, and failures while encoding
     * or writing map to 400. A redirect returns the Location URL, and any other non-200 status
     * returns only its code. A 200 reads the long value from the parsed body. Reading the status
     * can still throw IOException to the caller.
     */
    @Throws(IOException::class)
    fun d(request: k2.p_2): z_2 {
        val backend = this.target as o7.b_2
        val url = request.b as URL
        val requestTag = a0.e_2.F("CctTransportBackend")
        if (Log.isLoggable(requestTag, 4)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend's `g`.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.g
        connection.doOutput = true
        // Automatic redirects are off, so a 3xx status reaches the check below and is handed back
        // with its Location instead of being followed.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        (request.d as String?)?.let {
            connection.setRequestProperty("X-Goog-Api-Key", it)
        }
        try {
            connection.outputStream.use { outputStream ->
                (GZIPOutputStream(outputStream)).use { stream ->
                    val dataEncoder = backend.a
                    val batch = request.c as p7.m_2
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = dataEncoder.a as vb.d_2
                    val encoder = vb.e_2(writer, config.a, config.b, config.c, config.d)
                    encoder.h(batch)
                    encoder.j()
                    // This flush runs inside both `use` blocks, so it happens before the gzip
                    // stream is closed and its trailer is written. Text still buffered at that
                    // point would otherwise be missing from the body.
                    encoder.b.flush()
                }
            }
        } catch (ex: ConnectException) {
            a0.e_2.s(ex, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return z_2(500, null, 0L)
        } catch (ex: UnknownHostException) {
            a0.e_2.s(ex, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return z_2(500, null, 0L)
        } catch (ex: tb.b_2) {
            a0.e_2.s(ex, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return z_2(400, null, 0L)
        } catch (ex: IOException) {
            a0.e_2.s(ex, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return z_2(400, null, 0L)
        }
        val responseCode = connection.responseCode
        val statusTag = a0.e_2.F("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        a0.e_2.q(connection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s")
        a0.e_2.q(connection.getHeaderField("Content-Encoding"), "CctTransportBackend", "Content-Encoding: %s")
        // Only 301, 302 and 307 count as redirects. A 303 or 308, for example, falls through to
        // the non-200 branch and carries no URL.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return z_2(responseCode, URL(connection.getHeaderField("Location")), 0L)
        }
        if (responseCode != 200) {
            return z_2(responseCode, null, 0L)
        }
        connection.inputStream.use {
            // The response is decompressed only when its Content-Encoding header is exactly
            // "gzip". Otherwise the raw stream is read as is.
            val responseStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(it) else it
            try {
                val nextRequestWaitMillis = p7.u_2.a(BufferedReader(InputStreamReader(responseStream))).a
                return z_2(responseCode, null, nextRequestWaitMillis)
            } finally {
                // Closing here also closes the gzip wrapper when there is one, in addition to the
                // raw stream that `use` closes.
                responseStream.close()
            }
        }
    }

    /**
     * Builds a `yb.c_2` from five values resolved from the container in order. The Executor is
     * looked up with the `ab.u_2` held as `target` rather than with a fixed class key.
     */
    override fun e(container: p0_2): Any {
        val executorQualifier = this.target as ab.u_2
        return yb.c_2(
            container.a(Context::class.java) as Context,
            (container.a(sa.f_2::class.java) as sa.f_2).f(),
            container.c(ab.u_2.a(yb.d_2::class.java)),
            container.e(hc.b_2::class.java),
            container.f(executorQualifier) as Executor
        )
    }

    override fun f(): Any? {
        val source = target
        when (kind) {
            // Kind 23 reads every row of `log_event_dropped` inside one transaction, passing the
            // cursor to `F` together with an `n0_2` that holds the store, the map and the builder.
            // The transaction is marked successful only if `F` returns, and the `finally` ends it
            // either way.
            23 -> {
                val store = (source as x7.c_2) as x7.g_2
                t7.a_2.e
                val metricsBuilder = r6.g_2()
                metricsBuilder.a = null
                metricsBuilder.b = ArrayList()
                metricsBuilder.c = null
                metricsBuilder.d = ""
                val droppedCounts = HashMap<Any, Any>()
                val database = store.c()
                database.beginTransaction()
                return try {
                    val metrics = x7.g_2.F(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        n0_2(store, droppedCounts, metricsBuilder, 9)
                    ) as t7.a_2
                    database.setTransactionSuccessful()
                    metrics
                } finally {
                    database.endTransaction()
                }
            }
            24 -> {
                val store = (source as x7.d_2) as x7.g_2
                // Rows older than `store.b.e()` minus `store.d.d` are removed. For example,
                // 1,000,000 − 600,000 gives a cutoff of 400,000, so rows with `timestamp_ms` below
                // 400,000 go.
                val cutoff = store.b.e() - store.d.d
                val database = store.c()
                database.beginTransaction()
                val deleted = try {
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            // Each transport's stale count is reported through `C` with
                            // MESSAGE_TOO_OLD before the rows are deleted. The count and the
                            // delete use the same `args`, and one transaction covers both so they
                            // commit together. The method returns the number of deleted rows.
                            store.C(count, t7.c_2.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    val deletedRows = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    deletedRows
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            25 -> {
                val store = ((source as he.i).i as x7.c_2) as x7.g_2
                val database = store.c()
                database.beginTransaction()
                try {
                    // Kind 25 clears the dropped-event rows and stamps `last_metrics_upload_ms`
                    // with `store.b.e()`, both in one transaction.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.b.e()).execute()
                    database.setTransactionSuccessful()
                    return null
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                val uploader = source as w7.f_2
                // For each `q7.i` yielded by `g(rb.c_2(22))`, the uploader's `d` is called with
                // `P(context, 1, false)`.
                for (transportContext in (((uploader.c as x7.d_2) as x7.g_2).g(rb.c_2(22)) as Iterable<q7.i>)) {
                    (uploader.d as k2.p_2).P(transportContext, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Commits IME content into the view. Returns false only when the requestPermission() step
     * fails, and otherwise returns true exactly when `t0_2.h` returns null.
     */
    fun g(contentInfo: m2.h_2, flags: Int, bundle: Bundle?): Boolean {
        val view = this.target as n.x_2
        val sdkInt = Build.VERSION.SDK_INT
        var extras = bundle
        // On API 25 and later, when bit 1 of `flags` is set, permission is requested first and the
        // content info's parcel is added to the extras.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (contentInfo.b as z1.g_2).b()
            } catch (ex: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", ex)
                return false
            }
            val parcelable = (contentInfo.b as z1.g_2).d() as Parcelable
            // Copying the bundle keeps the caller's Bundle unchanged when the extra is added.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val info = contentInfo.b as z1.g_2
        val clipData = ClipData(info.getDescription(), ClipData.Item(info.a()))
        val builder: u1.c_2
        // Both branches build a payload from the same ClipData and the same value 2. Only the
        // builder class used differs by API level.
        if (sdkInt >= 31) {
            builder = m2.h_2(clipData, 2)
        } else {
            val legacyBuilder = u1.d_2()
            builder = legacyBuilder
            legacyBuilder.b = clipData
            legacyBuilder.c = 2
        }
        builder.c(info.c())
        builder.setExtras(extras)
        return t0_2.h(view, builder.build()) == null
    }

    /**
     * Produces one `s3.f_2` per track index from 0 until `group.a`, each paired with its own
     * support entry. For example, `group.a` = 3 reads `support[0]` to `support[2]`, so `support`
     * needs at least `group.a` entries.
     */
    override fun i(rendererIndex: Int, group: r0_2, support: IntArray): na.a1_2 {
        val parameters = this.target as s3.i
        val builder = j0_2.k()
        for (trackIndex in 0 until group.a) {
            builder.a(s3.f_2(rendererIndex, group, trackIndex, parameters, support[trackIndex]))
        }
        return builder.g()
    }

    override fun k(value: Any?) {
        val source = target
        when (kind) {
            0 -> {
                val fragment = source as DownloadsFragment
                // Kind 0 reloads only while the LOCAL tab is showing, and ignores the value.
                if (fragment.currentTab == DownloadsTab.LOCAL) fragment.reloadItems()
            }
            1 -> {
                val saveFragment = source as SaveToFragment
                val granted = value as Boolean
                if (granted) saveFragment.onSavePermissionGranted() else Toast.makeText(saveFragment.R(), R.string.save_to_permission, Toast.LENGTH_SHORT).show()
            }
            14 -> {
                val fragment = source as SearchFragment
                val result = value as e.a_2
                // -1 is Activity.RESULT_OK, so cancelled voice searches do nothing.
                if (result.a == -1) {
                    val data = result.b
                    var query = if (data != null) {
                        val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
                        if (results != null) {
                            val spoken = xe.i.X(results) as String?
                            if (spoken != null) {
                                sf.g_2.Z0(spoken).toString()
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                    // A missing intent, a missing results list or a null pick all collapse to an
                    // empty query, and an empty query is ignored. Otherwise the text fills the
                    // search box with the cursor at its end and is submitted.
                    if (query == null) query = ""
                    if (query.isNotEmpty()) {
                        val searchBinding = fragment.binding!!
                        (searchBinding.searchInput as EditText).setText(query)
                        val currentBinding = fragment.binding!!
                        (currentBinding.searchInput as EditText).setSelection(query.length)
                        fragment.submitSearch(query)
                    }
                }
            }
            else -> {
                val activity = source as TransferActivity
                val granted = value as Boolean
                if (granted) activity.selectSource(TransferSource.LOCAL) else Toast.makeText(activity, R.string.transfer_permission_media, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each kind stores the completer where its target expects it and returns a label string used
     * to describe the future. Kind 16 instead hands the completer to a task on the session's
     * executor.
     */
    override fun m(completer: y0.h_2): Any? {
        when (kind) {
            2 -> {
                val future = this.target as k0.k_2
                future.p = completer
                return "SettableFuture hashCode: " + future.hashCode()
            }
            3 -> {
                (this.target as k0.m_2).b0 = completer
                return "SurfaceOutputImpl close future complete"
            }
            5 -> {
                val deferred = target as i0_2
                deferred.invokeOnCompletion(g2.m_2(3, completer, deferred))
                return "Deferred.asListenableFuture"
            }
            13 -> {
                (target as q0.r_2).k.set(completer)
                return "textureViewImpl_waitForNextFrame"
            }
            16 -> {
                val session = this.target as t.h_2
                session.c.execute(nb.c_2(5, session, completer))
                return "updateSessionConfigAsync"
            }
            else -> {
                val listener = this.target as t.f_2
                listener.c = completer
                return "RequestCompleteListener[" + listener + "]"
            }
        }
    }

    /**
     * Sets the header's top padding to the value from `insets.a.f(1).b`, keeping the other three
     * sides. It returns the insets unchanged so they keep passing down the hierarchy.
     */
    override fun u(view: View, insets: z1_2): z1_2 {
        val fragment = target as RankingFragment
        val binding = fragment.binding!!
        val header: View = binding.header as FrameLayout
        val topInset = insets.a.f(1).b
        header.setPadding(header.paddingLeft, topInset, header.paddingRight, header.paddingBottom)
        return insets
    }

    override fun apply_2(value: Any?): p0.d_2 {
        return (target as g2.r_2).invoke(value) as p0.d_2
    }
}
