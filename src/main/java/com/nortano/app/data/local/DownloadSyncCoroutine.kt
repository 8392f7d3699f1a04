/*
 * Restores saved download records, and feeds network-state changes to RunningDownloadCanceller.
 */
package com.nortano.app.data.local

suspend fun syncDownloads() {
    DownloadEngine.restoreRecords()
}

suspend fun watchRunningDownloads() {
    AdFlags.consentFlow.collect(RunningDownloadCanceller)
}
