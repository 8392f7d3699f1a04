/*
 * Builds the record update for a download whose bytes are arriving or that has stopped.
 * bytesReceivedRef is read when the update runs, so one instance always writes the latest count.
 */
package com.nortano.app.data.local

import kotlin.jvm.internal.Ref

/**
 * Mode 0 marks a record RUNNING with the bytes received so far (also used as
 * the total while none is known); any other mode marks it PAUSED.
 */
class DownloadProgressTransform(
    val bytesReceivedRef: Ref.LongRef,
    val mode: Int,
) : (DownloadRecord) -> DownloadRecord {
    override fun invoke(it: DownloadRecord): DownloadRecord = when (mode) {
        // A positive total already on the record is kept. With a total of 0 and 3,000 bytes
        // received, both fields become 3,000.
        0 -> it.copy(
            downloadedBytes = bytesReceivedRef.element,
            status = "RUNNING",
            totalBytes = if (it.totalBytes > 0) it.totalBytes else bytesReceivedRef.element
        )
        else -> it.copy(
            downloadedBytes = bytesReceivedRef.element,
            status = "PAUSED"
        )
    }
}
