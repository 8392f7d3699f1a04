/*
 * Saves a subtitle beside a downloaded video and reports the outcome to a receiver. Loads a
 * title's metadata and resources concurrently to choose which season page to open.
 */
package com.nortano.app.data.local

import com.nortano.app.ui.detail.DetailFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import subtitles.SubtitleResultReceiver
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
        val file = DownloadEngine.findDownloadedFile(record)
        if (!file.exists()) {
            false
        } else {
            DownloadEngine.downloadSubtitle(file, source, language)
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
        if (isAdded) showResources(emptyList())
        // Without a collection id, an empty list is shown and the still-running resource load is
        // cancelled.
        resourcesDeferred.cancel()
        return@coroutineScope
    }

    selectedSourceId = tmdbId
    seasons = resourcesDeferred.await()

    meta?.uploadBy?.let { binding!!.uploader.setText(it) }

    // Use the requested season if available, else the first one, else season 1
    val seasonNumbers = seasons.map { it.season }
    val targetSeason = mediaItem.season ?: 1
    // Example: seasons [2, 3] with no requested season give a target of 1, which is absent, so
    // page 2 is chosen. An empty list gives page 1.
    selectedPage = if (seasonNumbers.contains(targetSeason)) targetSeason else seasonNumbers.firstOrNull() ?: 1

    if (isAdded) loadPage(selectedPage)
}
