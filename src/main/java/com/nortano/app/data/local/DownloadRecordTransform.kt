/*
 * One callable class whose behaviour is picked by the integer kind, so a single type can stand in
 * for many one-argument lambdas. Kinds 0–6 return a changed copy of a DownloadRecord and do not
 * modify the one passed in. That is the same shape as the update lambda that
 * DownloadEngine.updateRecord takes in kind 12. Every branch casts its argument without checking,
 * so the wrong argument type for a kind throws ClassCastException.
 */
package com.nortano.app.data.local

import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.downloads.DownloadsFragment
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Shared one-argument callbacks, selected by [kind]: download record status
 * updates (0–6), text formatting (7, 11), the
 * downloads list action (12) and small helpers (13–15).
 */
class DownloadRecordTransform(val kind: Int) : (Any?) -> Any? {

    /** Downloads list action: pauses an active download or resumes a stopped one. */
    constructor(fragment: DownloadsFragment) : this(12)

    override fun invoke(value: Any?): Any? = when (kind) {
        // Pausing, failing and requeueing also zero the speed and the ETA, so no old transfer rate
        // stays on the record. Kinds 4 and 6 change only the status.
        0 -> (value as DownloadRecord).copy(status = "PAUSED", speedBps = 0L, etaSeconds = 0L)
        1 -> (value as DownloadRecord).copy(status = "PENDING", speedBps = 0L, etaSeconds = 0L)
        2 -> (value as DownloadRecord).copy(status = "FAILED", speedBps = 0L, etaSeconds = 0L)
        3 -> (value as DownloadRecord).copy(status = "PENDING", speedBps = 0L, etaSeconds = 0L)
        4 -> (value as DownloadRecord).copy(status = "FAILED")
        5 -> {
            val record = value as DownloadRecord
            // The larger byte count becomes both the total and the downloaded amount, so a
            // completed record reads full. For example, a total of 0 with 5,000 downloaded gives
            // 5,000 of 5,000.
            val finalBytes = if (record.totalBytes < record.downloadedBytes) record.downloadedBytes else record.totalBytes
            record.copy(
                totalBytes = finalBytes,
                downloadedBytes = finalBytes,
                status = "COMPLETE",
                speedBps = 0L,
                etaSeconds = 0L,
            )
        }
        6 -> (value as DownloadRecord).copy(status = "PENDING")
        7 -> {
            // Produces a tab-separated line: the pair ("a", 1) gives "a", a tab, then "1".
            val pair = value as Pair<*, *>
            "${pair.first}\t${pair.second}"
        }
        11 -> {
            val entry = value as Map.Entry<*, *>
            "${entry.key}=${entry.value}"
        }
        12 -> {
            val record = value as DownloadRecord
            // Any other status, such as COMPLETE, leaves the download unchanged.
            when (record.status) {
                "RUNNING", "PENDING" -> DownloadEngine.pauseDownload(record.id)
                "PAUSED", "FAILED" -> {
                    val id = record.id
                    // The record is read again from the engine, so a download that completed after
                    // the list item was built is not restarted.
                    val current = DownloadEngine.findRecord(id)
                    if (current != null && current.status != "COMPLETE") {
                        DownloadEngine.updateRecord(id) { it.copy(status = "PENDING") }
                        // The worker is started after the status change so that it finds the
                        // record already PENDING.
                        DownloadEngine.startPendingDownloads()
                    }
                }
            }
            Unit
        }
        13 -> {
            value as MediaItem
            Unit
        }
        // Kind 14 returns a Boolean null test.
        14 -> value == null
        else -> (value as CoroutineContext.Element?) as? CoroutineDispatcher
    }
}
