/*
 * Builds the RUNNING record update. It reads the shared byte count and speed refs when it runs and
 * works out an ETA in seconds from them.
 */
package com.nortano.app.data.local

import kotlin.jvm.internal.Ref

class DownloadRunningTransform(
    val bytesReceivedRef: Ref.LongRef,
    val totalBytes: Long,
    val speedBps: Ref.LongRef,
) : (DownloadRecord) -> DownloadRecord {
    override fun invoke(it: DownloadRecord): DownloadRecord {
        val progress = bytesReceivedRef.element
        val total = if (totalBytes > 0) totalBytes else it.totalBytes
        val speed = speedBps.element
        // The ETA uses the constructor total, or the record's when that is unknown. For example, 10,000,000 bytes left
        // at 2,000,000 B/s gives 5 s. A zero speed, or a total not above the bytes received, gives
        // 0.
        val eta = if (speed > 0 && total > progress) {
            (total - progress) / speed
        } else {
            0L
        }
        return it.copy(
            downloadedBytes = progress,
            totalBytes = total,
            status = "RUNNING",
            speedBps = speed,
            etaSeconds = eta
        )
    }
}
