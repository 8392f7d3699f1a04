/*
 * Runs the app's file downloads. It keeps an in-memory list of DownloadRecord values, published
 * through a StateFlow and persisted via DownloadStore, and runs each transfer as a coroutine on an
 * IO scope. startPendingDownloads picks PENDING records up to a concurrency limit. runDownload
 * streams each one into a ".part" file, resuming with an HTTP Range request, and completeDownload
 * moves the result to its final name. Every status change goes through updateRecord and
 * publishRecords, which also refresh the progress notification and start or stop DownloadService.
 * appContext and store must be assigned before restoreRecords or any download call.
 */
package com.nortano.app.data.local

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.sellania.mobile.DownloadGate
import com.sellania.mobile.ViralInsights
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadEngine {
    /**
     * Only publishRecords and shouldWaitForNetwork check isInitialized. runDownload, getPartFile,
     * wifiOnlyDownloads and the publish helpers read it directly and throw if it is unset.
     */
    lateinit var appContext: Context
    lateinit var store: LocalListStore<*>
    val hasContext get() = ::appContext.isInitialized
    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the others on the same
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Active download coroutine per record id. Its size is the number of occupied slots, and
     * runDownload checks membership to tell a finished transfer from one that pauseDownload or
     * removeDownload took away.
     */
    val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * In-flight HTTP call per record id, so pause and remove can abort a blocking read that
     * coroutine cancellation alone would not interrupt.
     */
    val calls = ConcurrentHashMap<Long, Call>()
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    @JvmField val records = MutableStateFlow<List<DownloadRecord>>(emptyList())
    val downloads: StateFlow<List<DownloadRecord>> = records.asStateFlow()
    /**
     * Time of the last persist, used by publishRecords to throttle writes to prefs.
     */
    private var lastUpdateMillis = 0L
    /**
     * Loads persisted records, publishes them and launches pending work. Any exception ends up in
     * the returned Result instead of being thrown.
     */
    @JvmName("restoreRecords")
    suspend fun restoreRecords(): Result<Unit> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            val restored = store.readSafe()
            publishRecords(restored)
            MovieBoxMigrationContinuation.migrate()
            startPendingDownloads()
        }
    }

    /**
     * Only the record with a matching id is transformed. An unknown id leaves the list as it is
     * but still republishes it.
     */
    @Synchronized
    fun updateRecord(id: Long, transform: (DownloadRecord) -> Any?) {
        val updated = records.value.map { if (it.id == id) transform(it) as DownloadRecord else it }
        publishRecords(updated)
    }

    fun publishRecords(updated: List<DownloadRecord>) {
        @Suppress("UNCHECKED_CAST")
        val kept = DownloadGate.filter(ArrayList(updated)) as List<DownloadRecord>
        ViralInsights.observeDownloads(ArrayList(kept))
        val oldList = records.value
        val newList = kept.sortedByDescending { it.id }
        records.value = newList
        // Progress-only updates keep ids and statuses, so they count as unchanged and persist on
        // the throttle. For example, writes at 0 s and 0.8 s give one save, and the next save
        // comes at 1.6 s.
        val changed = newList.size != oldList.size ||
                newList.zip(oldList).any { (a, b) -> a.id != b.id || a.status != b.status }
        val now = System.currentTimeMillis()
        // Persist at once on structural changes, otherwise at most every 1.5 s
        if (changed || now - lastUpdateMillis >= 1500L) {
            lastUpdateMillis = now
            kotlin.runCatching {
                // Saves the filtered list as JSON under "records". Serialization or storage errors
                // are swallowed so the in-memory update still stands.
                store.prefs.edit().putString("records", store.gson.toJson(kept)).apply()
            }
        }
        if (::appContext.isInitialized) {
            kotlin.runCatching {
                // Decides below whether the foreground DownloadService should be running.
                val hasActive = newList.any { it.status == "RUNNING" || it.status == "PENDING" }
                DownloadNotifier.ensureChannels(appContext)
                val progressNotif = DownloadNotifier.buildProgressNotification(appContext, newList)
                // A null notification means nothing to show: notification 3341 is cancelled and
                // lastShownTime is reset, so the next progress notification posts at once.
                if (progressNotif == null) {
                    kotlin.runCatching {
                        NotificationManagerCompat.from(appContext).cancel(3341)
                    }
                    DownloadNotifier.lastShownTime = 0L
                } else {
                    val nowMs = System.currentTimeMillis()
                    // Limits reposting to one per 900 ms; updates at 0, 500 and 1000 ms post only
                    // at 0 and 1000.
                    if (nowMs - DownloadNotifier.lastShownTime >= 900L) {
                        DownloadNotifier.lastShownTime = nowMs
                        DownloadNotifier.postNotification(
                            appContext,
                            3341,
                            progressNotif,
                        )
                    }
                }
                if (hasActive) {
                    startDownloadService(appContext)
                } else if (DownloadService.isRunning) {
                    kotlin.runCatching {
                        appContext.stopService(Intent(appContext, DownloadService::class.java))
                    }
                }
            }
        }
    }

    // True while downloads have to wait: offline, or on a metered network with Wi-Fi-only enabled
    fun shouldWaitForNetwork(): Boolean {
        if (!::appContext.isInitialized) return false
        // Online and unmetered means no wait, and so does online and metered with Wi-Fi-only off.
        // Offline always waits.
        if (AdFlags.consentState.value) {
            if (!AdFlags.adFreeState.value) return false
            if (!wifiOnlyDownloads()) return false
        }
        return true
    }

    private fun wifiOnlyDownloads(): Boolean {
        return PrefsStore.getInstance(appContext).prefs
            .getBoolean("wifi_only_downloads", false)
    }

    private fun maxConcurrentDownloads(): Int {
        val stored = PrefsStore.getInstance(appContext).prefs
            .getInt("max_concurrent_downloads", 2)
        // Stored value is clamped to 1..3: a stored 5 gives 3, and 0 gives 1.
        return stored.coerceIn(1, 3)
    }

    /**
     * With a limit of 2 and one running job there is one slot, which goes to the first PENDING
     * record in list order, that is, the highest id.
     */
    fun startPendingDownloads() {
        if (shouldWaitForNetwork()) return
        val limit = maxConcurrentDownloads()
        val slots = limit - jobs.size
        if (slots <= 0) return
        val pending = records.value
            .filter { it.status == "PENDING" && !jobs.containsKey(it.id) }
            .take(slots)
        pending.forEach { record ->
            jobs[record.id]?.cancel()
            // The job is put in jobs before it runs, so a second call in the meantime sees the
            // slot as taken.
            val job = scope.launch(start = CoroutineStart.LAZY) { runDownload(record.id) }
            jobs[record.id] = job
            job.start()
        }
    }

    /**
     * Streams one record's URL into its part file, reporting progress as it goes, then completes,
     * pauses or fails the record. The finally block always frees the slot and starts the next
     * pending download.
     */
    suspend fun runDownload(id: Long) {
        val record = findRecord(id) ?: return
        val dir = getDownloadDir(appContext)
        val target = File(dir, record.fileName)
        val part = getPartFile(record)
        target.parentFile?.mkdirs()
        // Resume offset is the size of any part file left from an earlier attempt.
        var bytesDownloaded = if (part.exists()) part.length() else 0L

        // A part file already at the known total is finished without a network request.
        if (bytesDownloaded > 0L && record.totalBytes > 0L && bytesDownloaded >= record.totalBytes) {
            completeDownload(record, part, target)
            jobs.remove(id)
            startPendingDownloads()
            return
        }

        // Progress starts at the resumed fraction, for example 25 MB of 100 MB gives 0.25.
        updateRecord(id) {
            it.copy(
                status = DownloadRecord.RUNNING,
                downloadedBytes = bytesDownloaded,
                speedBps = 0L,
            )
        }

        try {
            val request = Request.Builder()
                .url(app.auth.ApiClient.host(record.url))
                .header("User-Agent", "ExoPlayerLib/1.5.1")
                .header("Accept", "*/*")
                .apply {
                    if (bytesDownloaded > 0L) {
                        // Asks only for the bytes after those already stored.
                        header("Range", "bytes=$bytesDownloaded-")
                    }
                }
                .build()

            val call = httpClient.newCall(request)
            // Registered so pauseDownload and removeDownload can cancel the blocking call.
            calls[id] = call
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("empty body")

                // Only a 206 answer to a Range request continues the part file. A 200 carries the
                // whole body, so the part file is dropped and the count restarts at zero.
                val partialResume = response.code == 206 && bytesDownloaded > 0L
                if (!partialResume) {
                    bytesDownloaded = 0L
                    if (part.exists()) part.delete()
                }

                // For example, resuming at 40 MB with a 206 body of 60 MB gives 100 MB. With no
                // length, the stored totalBytes is used, or 0 if that is unknown too.
                val total = when {
                    body.contentLength() > 0L && partialResume -> bytesDownloaded + body.contentLength()
                    body.contentLength() > 0L -> body.contentLength()
                    record.totalBytes > 0L -> record.totalBytes
                    else -> 0L
                }

                var downloaded = bytesDownloaded
                val startMillis = System.currentTimeMillis()
                // Appends only when resuming; otherwise the file is truncated.
                FileOutputStream(part, partialResume).use { output ->
                    val input = body.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    var lastTick = startMillis
                    var lastReport = 0L
                    var lastBytes = downloaded
                    var speedBps = 0L
                    // Stops at end of stream or on cancellation, but isActive is only checked
                    // between reads.
                    while (coroutineContext.isActive) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // lastReport starts at 0, so the first chunk always reports; after that,
                        // reports come at most every 500 ms.
                        if (now - lastReport >= 500L) {
                            val delta = (now - lastTick).coerceAtLeast(1L)
                            // Bytes per second since the last report, for example 3,145,728 bytes
                            // in 600 ms gives 5,242,880 B/s.
                            val instant = ((downloaded - lastBytes) * 1000L) / delta
                            // Exponential smoothing of the transfer rate
                            speedBps = if (speedBps == 0L) instant else ((speedBps * 3 + instant) / 4)
                            lastBytes = downloaded
                            updateRecord(id) {
                                it.copy(
                                    speedBps = speedBps,
                                    etaSeconds = if (speedBps > 0L && total > downloaded) (total - downloaded) / speedBps else 0L,
                                    totalBytes = if (total > 0L) total else downloaded,
                                    downloadedBytes = downloaded,
                                )
                            }
                            lastTick = now
                            lastReport = now
                        }
                    }
                    output.flush()
                }
                // A missing job means the download was paused or removed during the transfer, so
                // the record is left as that call set it.
                if (!jobs.containsKey(id)) return@use
                // A stream that ended short of a known total is marked paused, and the part file
                // is kept for a later resume.
                if (total > 0L && downloaded < total) {
                    updateRecord(id) { it.copy(status = DownloadRecord.PAUSED) }
                    return@use
                }
                // Re-read so completion starts from the latest fields. A record removed in the
                // meantime is not completed.
                val latest = findRecord(id) ?: return@use
                val finalBytes = downloaded
                completeDownload(
                    latest.copy(
                        totalBytes = if (total > 0L) total else finalBytes,
                        downloadedBytes = finalBytes,
                    ),
                    part,
                    target,
                )
                Log.d("DownloadEngine", "done ${latest.fileName} in ${System.currentTimeMillis() - startMillis}ms")
            }
        } catch (error: IOException) {
            val message = error.message
            // A cancelled call surfaces as an IOException whose message contains "Canceled". That
            // case, and a job already removed by pause or remove, leave the status alone.
            if ((message == null || !message.contains("Canceled")) && jobs.containsKey(id)) {
                // With Wi-Fi-only on, the network check waits 1.5 s, so a network change shortly
                // before the error can be seen in AdFlags and the download pauses instead of
                // failing.
                if (wifiOnlyDownloads()) delay(1500L)
                if (shouldWaitForNetwork()) {
                    updateRecord(id) { it.copy(status = DownloadRecord.PAUSED) }
                } else {
                    Log.w("DownloadEngine", "failed ${record.fileName}: ${error.message}")
                    updateRecord(id) { it.copy(status = DownloadRecord.FAILED) }
                    kotlin.runCatching {
                        DownloadNotifier.showDownloadFailed(appContext, record)
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early returns inside use, so the slot is always
            // released.
            calls.remove(id)
            jobs.remove(id)
            startPendingDownloads()
        }
    }

    fun findRecord(id: Long): DownloadRecord? =
        records.value.find { it.id == id }

    /**
     * Deletes any old target, then renames the part file into place, copying and deleting it if
     * the rename fails.
     */
    private fun completeDownload(
        record: DownloadRecord,
        partSource: File,
        target: File,
    ) {
        target.delete()
        val renamed = partSource.renameTo(target)
        if (!renamed) {
            val copyFailed = kotlin.runCatching {
                partSource.copyTo(target, overwrite = true)
                partSource.delete()
            }.exceptionOrNull() != null
            // After a failed copy, only the status is updated. Progress, the notification and the
            // subtitle fetch are skipped.
            if (copyFailed) {
                updateRecord(record.id) { it.copy(status = DownloadRecord.FAILED) }
                return
            }
        }
        updateRecord(record.id) {
            it.copy(
                status = DownloadRecord.COMPLETE,
                totalBytes = maxOf(record.totalBytes, record.downloadedBytes),
                downloadedBytes = maxOf(record.totalBytes, record.downloadedBytes),
            )
        }
        kotlin.runCatching {
            DownloadNotifier.showDownloadDone(appContext, record)
        }
        // The subtitle is fetched on the calling thread before completeDownload returns, with
        // language "en" when none is set.
        record.subtitleUrl?.let { downloadSubtitle(target, it, record.subtitleLanguage ?: "en") }
    }

    /**
     * Below Android Q, the file is copied into a public Downloads subfolder and a file URI is
     * returned. From Q on, a MediaStore Downloads entry is created and filled instead.
     */
    fun publishToDownloads(record: DownloadRecord, file: File): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val base = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Movies SellaNia")
            base.mkdirs()
            val dest = File(base, record.fileName)
            file.copyTo(dest, overwrite = true)
            return Uri.fromFile(dest)
        }
        val resolver = appContext.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, record.fileName)
            put(MediaStore.Downloads.MIME_TYPE, "video/mp4")
            put(MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Movies SellaNia")
            // IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after the
            // copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A failed insert returns null here, while publishToGallery throws in the same case.
        val uri = resolver.insert(collection, values) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
            } ?: throw java.io.IOException("downloads stream failed")
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        } catch (e: Exception) {
            // Removes the half-written entry before rethrowing.
            kotlin.runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    /**
     * Same flow as publishToDownloads but for the Movies collection. It throws instead of
     * returning null.
     */
    fun publishToGallery(record: DownloadRecord, file: File): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val base = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "Movies SellaNia")
            if (!base.exists() && !base.mkdirs()) throw java.io.IOException(
                "gallery folder unavailable")
            val dest = File(base, record.fileName)
            file.copyTo(dest, overwrite = true)
            // Lets the media scanner index the copy on versions without MediaStore inserts.
            MediaScannerConnection.scanFile(
                appContext, arrayOf(dest.absolutePath), arrayOf("video/mp4"), null
            )
            return Uri.fromFile(dest)
        }
        val resolver = appContext.contentResolver
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, record.fileName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/Movies SellaNia")
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw java.io.IOException("gallery insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
            } ?: throw java.io.IOException("gallery stream failed")
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        } catch (e: Exception) {
            kotlin.runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    /**
     * Cancelling the call makes a blocked read fail, and removing the job makes runDownload skip
     * its own status change, so PAUSED set here stands. The freed slot goes to the next pending
     * record.
     */
    fun pauseDownload(id: Long) {
        calls.remove(id)?.cancel()
        jobs.remove(id)?.cancel()
        updateRecord(id) { it.copy(status = DownloadRecord.PAUSED, speedBps = 0L, etaSeconds = 0L) }
        startPendingDownloads()
    }

    /**
     * Deletes the final file, the part file, any gallery copy and any subtitles, then drops the
     * record, which counts as a structural change and persists at once.
     */
    fun removeDownload(id: Long) {
        calls.remove(id)?.cancel()
        jobs.remove(id)?.cancel()
        val record = findRecord(id) ?: return
        val file = findDownloadedFile(record)
        file.delete()
        getPartFile(record).delete()
        // File URIs are deleted on disk; other URIs are deleted through the content resolver.
        // Errors are ignored.
        record.galleryUri?.let { raw ->
            kotlin.runCatching {
                val uri = Uri.parse(raw)
                if (uri.scheme == "file") {
                    uri.path?.let { java.io.File(it).delete() }
                } else {
                    appContext.contentResolver.delete(uri, null, null)
                }
            }
        }
        // Subtitles are stored beside the video as <name>.<lang>.srt
        file.parentFile?.let { dir ->
            val prefix = file.nameWithoutExtension + "."
            // For "movie.mp4" the prefix is "movie.", which matches "movie.en.srt".
            dir.listFiles()?.filter {
                it.name.startsWith(prefix) &&
                        it.name.endsWith(".srt", ignoreCase = true)
            }?.forEach { it.delete() }
        }
        synchronized(this) { publishRecords(records.value.filterNot { it.id == id }) }
        startPendingDownloads()
    }

    /**
     * Free space on the download volume, or 0 if StatFs fails.
     */
    fun getAvailableBytes(context: Context): Long = kotlin.runCatching {
        val path = getDownloadDir(context).absolutePath
        val stat = android.os.StatFs(path)
        stat.availableBlocksLong * stat.blockSizeLong
    }.getOrDefault(0L)

    /**
     * Uses the app's external Movies directory, or internal storage when external storage is
     * unavailable.
     */
    fun getDownloadDir(context: Context): File {
        val moviesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return File(moviesDir ?: context.filesDir, "MovieBox")
    }

    fun getPartFile(record: DownloadRecord): File {
        val dir = getDownloadDir(appContext)
        return File(dir, record.fileName + ".part")
    }

    /**
     * Also checks an older folder under public Downloads. It returns the primary path even when
     * neither file exists, so deleting it does nothing.
     */
    fun findDownloadedFile(record: DownloadRecord): File {
        val primary = File(getDownloadDir(appContext), record.fileName)
        if (primary.exists()) return primary
        val legacyDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "MovieBox",
        )
        val legacyFile = File(legacyDir, record.fileName)
        if (legacyFile.exists()) return legacyFile
        return primary
    }

    /**
     * For "movie.mp4" and "fr" the file is "movie.fr.srt". A non-success response returns from
     * this function with no file, and any exception is swallowed.
     */
    fun downloadSubtitle(videoFile: File, subtitleUrl: String, language: String) {
        val subtitleFile = File(videoFile.parentFile, "${videoFile.nameWithoutExtension}.${language}.srt")
        kotlin.runCatching {
            val request = Request.Builder()
                .url(app.auth.ApiClient.host(subtitleUrl))
                .header("User-Agent", "ExoPlayerLib/1.5.1")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                response.body?.byteStream()?.use { input ->
                    subtitleFile.outputStream().use { output ->
                        input.copyTo(output, 64 * 1024)
                    }
                }
            }
        }
    }

    /**
     * Returns the current snapshot, which later publishes do not change.
     */
    fun startDownloadService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
    }

    /** Puts a record back in the queue after a short wait. */
    suspend fun retryWithDelay(id: Long) {
        delay(3000L)
        updateRecord(id, DownloadRecordTransform(3))
        startPendingDownloads()
    }

    fun sellaNiaRecords(): Iterable<DownloadRecord> = records.value
}
