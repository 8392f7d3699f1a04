/*
 * Downloads a caption's URL into outputFile with OkHttp and, unless silent, reports success or
 * failure on the main dispatcher.
 */
package app.playback

import app.feed.Caption
import com.nortano.app.data.local.SubtitleSaveContinuation
import com.nortano.app.ui.player.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

suspend fun fileDownloadCoroutine(
    silent: Boolean,
    source: Caption,
    activity: PlayerActivity,
    outputFile: File
) {
    // Any exception, a non-2xx status or a missing body yields false instead of propagating.
    val success = runCatching {
        val request = Request.Builder()
            .url(app.auth.ApiClient.host(source.url))
            .header("User-Agent", "FilmViewer")
            .build()

        activity.lazyState.value.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return@runCatching false
            body.source().inputStream().use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output, bufferSize = 8 * 1024)
                }
            }
            true
        }
    }.getOrDefault(false)

    // A failed or partial download leaves no file behind, and any error from delete is ignored.
    if (!success) {
        runCatching { outputFile.delete() }
    }

    // Silent calls still download and clean up; they only skip the report.
    if (silent) return
    // Report the result on the main thread
    withContext(Dispatchers.Main) { SubtitleSaveContinuation(activity, success, null, 1).invokeSuspend(Unit) }
}
