/*
 * Runs one of two suspendable jobs, picked by which constructor built the object. The image path
 * takes the drawable from a loaded result, turns it into a bitmap and returns a new a_2 that wraps
 * that bitmap. The receive path normalizes a server address and fetches the file list on the IO
 * dispatcher. It then downloads each file into a "Received" folder while updating the activity's
 * views, and reports the count before closing the activity.
 */
package transfer

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.movies.tv.R
import transfer.a_2
import transfer.h_2
import app.tags.k_2
import app.tags.o_2
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import y6.c_2

class TransferReceiveCoroutine {

    /** 0 = image transform, non-zero = transfer receive */
    val kind: Int

    var host: h_2? = null
    var loadResult: a_2? = null
    var payload: o_2? = null
    var items: List<*>? = null

    /** Receive: activity; image: event listener */
    val primaryArg: Any?

    /** Receive: server address; image: request */
    val secondaryArg: Any?

    constructor(activity: TransferReceiveActivity, address: String) {
        kind = 1
        primaryArg = activity
        secondaryArg = address
    }

    constructor(
        host: h_2,
        result: a_2,
        params: o_2,
        list: List<*>,
        payloadRef: c_2,
        request: k_2
    ) {
        kind = 0
        this.host = host
        this.loadResult = result
        this.payload = params
        items = list
        primaryArg = payloadRef
        secondaryArg = request
    }

    suspend fun invokeSuspend(): Any {
        return if (kind == 0) {
            val result = loadResult!!
            val params = payload!!
            val drawable = result.a

            val bitmap = if (drawable is BitmapDrawable) {
                val source = drawable.bitmap
                // A null config counts as ARGB_8888. The source bitmap is reused only when its
                // config is in m7.f_2.a; otherwise the drawable and four fields of params go to
                // a.a_2.k.
                val config = source.config ?: Bitmap.Config.ARGB_8888
                if (config in m7.f_2.a) source else a.a_2.k(drawable, params.b, params.d, params.e, params.f)
            } else {
                a.a_2.k(drawable, params.b, params.d, params.e, params.f)
            }

            val list = items!!
            // The first entry always throws, so a result is reached only when the list is empty.
            for (i in 0 until list.size) {
                // No entry can be applied: a non-null one fails the cast, a null one the call.
                if (list[i] != null) throw ClassCastException()
                throw NullPointerException()
            }

            val request = secondaryArg as k_2
            val resources = request.a.resources
            // Keeps b, c and d from the original result and builds the drawable with resources
            // from request.a.
            a_2(BitmapDrawable(resources, bitmap), result.b, result.c, result.d)
        } else {
            val act = primaryArg as TransferReceiveActivity
            val raw = secondaryArg as String
            val host = raw.trim().trim('/')
            var baseUrl = if (host.startsWith("http://") || host.startsWith("https://")) host else "http://$host"
            if (baseUrl.endsWith("/list")) baseUrl = baseUrl.removeSuffix("/list")
            // Any exception while fetching becomes null, so an error and an empty list both end in
            // the failure screen.
            val files = runCatching {
                withContext(Dispatchers.IO) { fetchFileList(act, baseUrl) }
            }.getOrNull()
            if (files.isNullOrEmpty()) {
                TransferReceiveActivity.showFailure(act)
                return kotlin.Unit
            }
            val saveDir = File(DownloadEngine.getDownloadDir(act), "Received").apply { mkdirs() }
            var ok = 0
            files.forEachIndexed { i, sf ->
                act.binding.statusText.text =
                    act.getString(R.string.transfer_receiving, i + 1, files.size)
                act.binding.detailText.text = sf.name
                val saved = runCatching {
                    val url = baseUrl + sf.url
                    val out = File(saveDir, sf.name)
                    val base = saveDir.canonicalFile
                    // A name whose canonical path leaves saveDir, such as "../x", or one that
                    // resolves to saveDir itself, such as ".", is counted as not saved.
                    if (!out.canonicalFile.toPath().startsWith(base.toPath()) ||
                        out.canonicalFile == base
                    ) {
                        return@runCatching false
                    }
                    // The download's boolean result decides success, and an exception counts as
                    // false.
                    withContext(Dispatchers.IO) { downloadToFile(act, url, out) }
                }.getOrDefault(false)
                if (saved) ok++
            }
            // Failure is shown only when no file was saved; partial success reports the count.
            if (ok == 0) {
                TransferReceiveActivity.showFailure(act)
                return kotlin.Unit
            }
            act.binding.progressBar.visibility = android.view.View.GONE
            act.binding.statusText.text = act.getString(R.string.transfer_received_done, ok)
            act.binding.detailText.setText(R.string.transfer_received_folder)
            // Waits 1400 ms so the summary stays visible before the activity finishes.
            delay(1400)
            act.finish()
            kotlin.Unit
        }
    }
}
