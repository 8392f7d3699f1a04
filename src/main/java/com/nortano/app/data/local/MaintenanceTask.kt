/*
 * Runs one of three unrelated jobs, chosen by taskType. Type 0 clears BannerAdManager's retry
 * flag and reloads the banner when a container exists but no banner does. Type 1 refills
 * FeedSnapshotCache's memory cache from snapshot files, and type 2 ends a pending ad request by
 * passing false to its callback. Any other value does nothing.
 */
package com.nortano.app.data.local

class MaintenanceTask(val taskType: Int) : Runnable {
    override fun run() {
        when (taskType) {
            0 -> {
                BannerAdManager.retryToken = false
                BannerAdManager.container?.let { if (BannerAdManager.banner == null) BannerAdManager.loadBanner() }
            }
            1 -> {
                // Restore non-empty tab snapshots from disk into the memory cache
                FeedSnapshotCache.rootDir?.listFiles()?.filter {
                    it.name.startsWith("tab_") && it.name.endsWith(".snap")
                }?.sortedBy { it.name }?.forEach { file ->
                    val tab = file.name.removePrefix("tab_").removeSuffix(".snap").toIntOrNull() ?: return@forEach
                    // Skips unreadable or empty snapshots instead of storing them.
                    runCatching { FeedSnapshotCodec.readSnapshot(file) }
                        .getOrNull()
                        ?.ifEmpty { null }
                        ?.let { FeedSnapshotCache.memoryCache[tab] = it }
                }
            }
            2 -> {
                // Clears all pending state before the callback runs, so a new request started from
                // inside the callback is not wiped afterwards.
                RewardAdManager.timeoutTask = null
                val cb = RewardAdManager.pendingCallback
                RewardAdManager.pendingCallback = null
                RewardAdManager.pendingActivity = null
                cb?.invoke(false)
            }
        }
    }
}
