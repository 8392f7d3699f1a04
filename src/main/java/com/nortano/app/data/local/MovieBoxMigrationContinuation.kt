/*
 * Moves leftover files from the public Downloads/MovieBox folder into the download engine's
 * directory. Only files whose name begins with a known record's base name and a dot are moved, and
 * an existing target is never overwritten. The whole pass runs inside runCatching, so an IO or
 * security error returns a failed Result instead of throwing.
 */
package com.nortano.app.data.local

import android.os.Environment
import android.util.Log
import java.io.File

/**
 * Moves files belonging to known download records from public Downloads/MovieBox
 * into the app's download dir.
 */
internal object MovieBoxMigrationContinuation {
    @Suppress("DEPRECATION")
    suspend fun migrate(): Result<Unit> = runCatching {
        val legacyDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "MovieBox"
        )
        if (!legacyDir.isDirectory) return@runCatching
        val newDir = DownloadEngine.getDownloadDir(DownloadEngine.appContext)
        newDir.mkdirs()

        val knownFiles = DownloadEngine.records.value
            .map { it.fileName.substringBefore('.') }
            .toSet()
        legacyDir.listFiles()?.forEach { file ->
            if (knownFiles.isEmpty()) return@forEach
            // For example, a record named movie.mp4 gives the prefix movie, which matches
            // movie.mp4 and movie.part but not movies.mp4.
            val matches = knownFiles.any { prefix -> file.name.startsWith("$prefix.") }
            if (!matches) return@forEach
            val target = File(newDir, file.name)
            if (target.exists()) return@forEach
            if (!file.renameTo(target)) {
                runCatching { file.copyTo(target); file.delete() }
            }
        }
    }

    fun logRemoteConfigError(msg: String) {
        Log.e("SessionConfigFetcher", "Error failing to fetch the remote configs: $msg")
    }
}
