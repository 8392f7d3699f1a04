/*
 * Restores saved download records, and feeds network-state changes to RunningDownloadCanceller.
 */
package com.nortano.app.data.local

import kotlinx.coroutines.flow.combine

suspend fun syncDownloads() {
    DownloadEngine.restoreRecords()
}

suspend fun watchRunningDownloads() {
    combine(AdFlags.consentFlow, AdFlags.adFreeFlow) { online, metered -> online && !metered }.collect(RunningDownloadCanceller)
}
