/*
 * Saves a subtitle beside a downloaded video and reports the outcome to a receiver. Loads a
 * title's metadata and resources concurrently to choose which season page to open. Forwards an
 * image request.
 */
package com.nortano.app.data.local

import app.dispatch.n1_2
import android.graphics.Bitmap
import com.nortano.app.ui.detail.DetailFragment
import app.tags.k_2
import j7.h_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import subtitles.SubtitleResultReceiver
import y6.c_2
import y6.j
import java.io.File

suspend fun saveSubtitleFor(
    record: DownloadRecord,
    source: String,
    language: String,
    receiver: SubtitleResultReceiver
) {
    // Any exception while locating or writing the file becomes false, so the receiver always gets
    // a result.
    val saved = runCatching {
        val file = DownloadEngine.fileFor(record)
        if (!file.exists()) {
            false
        } else {
            DownloadEngine.saveSubtitle(file, source, language)
            // The subtitle is stored next to the video as <name>.<language>.srt
            File(file.parentFile, file.nameWithoutExtension + "." + language + ".srt").exists()
        }
    }.getOrDefault(false)
    // The result is delivered on the main dispatcher so the receiver can touch UI.
    withContext(Dispatchers.Main) {
        receiver.onSubtitleResult(saved)
    }
}

suspend fun DetailFragment.loadEpisodes() = coroutineScope {
    // Both loads start together. Metadata is awaited first because it decides whether the
    // resources are needed at all.
    val tmdbMetaDeferred = async { loadTmdbMeta() }
    val resourcesDeferred = async { loadResources() }

    val meta = tmdbMetaDeferred.await()
    val tmdbId = meta?.collectionId

    if (tmdbId == null) {
        if (isAdded) DetailFragment.renderResources(this@loadEpisodes, emptyList())
        // Without a collection id, an empty list is shown and the still-running resource load is
        // cancelled.
        resourcesDeferred.cancel()
        return@coroutineScope
    }

    selectedSourceId = tmdbId
    resources = resourcesDeferred.await()

    meta?.uploadBy?.let { binding.uploadBy.setText(it) }

    // Use the requested season if available, else the first one, else season 1
    val seasonNumbers = resources.map { it.number }
    val targetSeason = getMediaItem().season ?: 1
    // Example: seasons [2, 3] with no requested season give a target of 1, which is absent, so
    // page 2 is chosen. An empty list gives page 1.
    selectedPage = if (seasonNumbers.contains(targetSeason)) targetSeason else seasonNumbers.firstOrNull() ?: 1

    if (isAdded) switchSource(selectedPage)
}

suspend fun imageRequest(
    request: k_2,
    loadTmp: j,
    location: h_2,
    onEnd: c_2,
    fromCache: Bitmap?
) = n1_2(request, loadTmp.j, 0, request, location, onEnd, fromCache != null).f(request)
