/*
 * Reacts to each network-state emission by pausing running downloads or starting pending ones.
 */
package com.nortano.app.data.local

import kotlinx.coroutines.flow.FlowCollector

object RunningDownloadCanceller : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is not read. The branch depends only on
        // DownloadEngine.shouldWaitForNetwork().
        if (DownloadEngine.shouldWaitForNetwork()) {
            val running = DownloadEngine.records.value.filter { it.status == "RUNNING" }
            running.forEach {
                // The job is removed from the map and cancelled before the record is marked
                // PAUSED.
                DownloadEngine.jobs.remove(it.id)?.cancel()
                DownloadEngine.updateRecord(it.id) { item ->
                    item.copy(status = "PAUSED")
                }
            }
        } else {
            DownloadEngine.startPendingDownloads()
        }
    }
}
