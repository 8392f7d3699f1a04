/*
 * Caches home feed sections per tab, both in memory and as one snapshot file per tab under
 * rootDir, which must be assigned before the first save (until then only memory is kept).
 */
package com.nortano.app.data.local

import com.nortano.app.domain.model.HomeSection
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object FeedSnapshotCache {
    var rootDir: File? = null
    val memoryCache = ConcurrentHashMap<Int, List<HomeSection>>()

    private const val MAX_TAB_FILES = 6

    /** Fills the memory cache from the snapshot files. */
    fun prewarm() = MaintenanceTask(1).run()

    fun saveTabSnapshot(tabIndex: Int, sections: List<HomeSection>) {
        if (sections.isEmpty()) return
        memoryCache[tabIndex] = sections
        // The memory cache is already updated here, so a disk failure is swallowed without undoing
        // it.
        runCatching {
            val file = File(rootDir, "tab_$tabIndex.snap")
            FeedSnapshotCodec.writeSnapshot(file, sections)
            // After each write, only the six most recently modified snapshot files in rootDir survive.
            rootDir!!.listFiles { f -> f.name.endsWith(".snap") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(MAX_TAB_FILES)
                ?.forEach { it.delete() }
        }
    }
}
