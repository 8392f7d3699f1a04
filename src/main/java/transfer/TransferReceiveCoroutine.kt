/*
 * Receives files from another device. It normalizes a server address and fetches the file list on
 * the IO dispatcher. It then downloads each file into a "Received" folder while updating the
 * activity's views, and reports the count before closing the activity.
 */
package transfer

import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.ui.transfer.TransferReceiveActivity
import com.sellania.movies.tv.R
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TransferReceiveCoroutine(activity: TransferReceiveActivity, address: String) {

    /** The receiving activity */
    val primaryArg: Any? = activity

    /** The server address */
    val secondaryArg: Any? = address

    suspend fun invokeSuspend(): Any {
        return run {
            val act = primaryArg as TransferReceiveActivity
            val raw = secondaryArg as String
            val host = raw.trim().trim('/')
            var baseUrl = if (host.startsWith("http://") || host.startsWith("https://")) host else "http://$host"
            if (baseUrl.endsWith("/list")) baseUrl = baseUrl.removeSuffix("/list")
            // Any exception but cancellation while fetching becomes null, so an error and an empty
            // list both end in the failure screen.
            val files = runCatching {
                withContext(Dispatchers.IO) { fetchFileList(act, baseUrl) }
            }.getOrElse { if (it is CancellationException) throw it; null }
            if (files.isNullOrEmpty()) {
                TransferReceiveActivity.showFailure(act)
                return@run kotlin.Unit
            }
            val saveDir = File(DownloadEngine.getDownloadDir(act), "Received").apply { mkdirs() }
            var ok = 0
            files.forEachIndexed { i, sf ->
                act.binding.progressLabel.text =
                    act.getString(R.string.transfer_receiving, i + 1, files.size)
                act.binding.progressHint.text = sf.name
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
                    // The download's boolean result decides success, and an exception other than
                    // cancellation counts as false.
                    withContext(Dispatchers.IO) { downloadToFile(act, url, out) }
                }.getOrElse {
                    if (it is CancellationException) throw it
                    false
                }
                if (saved) ok++
            }
            // Failure is shown only when no file was saved; partial success reports the count.
            if (ok == 0) {
                TransferReceiveActivity.showFailure(act)
                return@run kotlin.Unit
            }
            act.binding.progressSpinner.visibility = android.view.View.GONE
            act.binding.progressLabel.text = act.getString(R.string.transfer_received_done, ok)
            act.binding.progressHint.setText(R.string.transfer_received_folder)
            // Waits 1400 ms so the summary stays visible before the activity finishes.
            delay(1400)
            act.finish()
            kotlin.Unit
        }
    }
}
