/*
 * Holds one download's stored state and derives what the UI shows from it: the companion's status
 * strings drive the state flags, byte counts give progress, and title, label and quality form the
 * display lines.
 */
package com.nortano.app.data.local

data class DownloadRecord(
    val id: Long,
    val url: String,
    val mediaId: String,
    val title: String,
    val posterUrl: String? = null,
    val quality: String = "AUTO",
    val label: String = "",
    val totalBytes: Long = 0,
    val downloadedBytes: Long = 0,
    val status: String = PENDING,
    val fileName: String = "",
    val resourceId: String? = null,
    val galleryUri: String? = null,
    val subtitleUrl: String? = null,
    val subtitleLanguage: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    @Transient
    val speedBps: Long = 0,
    @Transient
    val etaSeconds: Long = 0
) {
    val isComplete get() = status == COMPLETE
    val isFailed get() = status == FAILED
    /**
     * PAUSED counts as active, so paused downloads fall in the same group as running and pending
     * ones.
     */
    val isActive get() = status == RUNNING || status == PENDING || status == PAUSED

    /**
     * With no known total, progress is 1 only when complete; otherwise 50 of 200 bytes gives 0.25,
     * clamped to at most 1.
     */
    val fraction: Float
        get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        else if (isComplete) 1f else 0f

    val displayTitle: String get() = title
    /**
     * Blank parts and "AUTO" in any case are dropped, so "S1E2" with "720p" gives "S1E2 · 720p".
     */
    val detailLine: String get() = listOf(label, quality)
        .filter { it.isNotBlank() && !it.equals("AUTO", ignoreCase = true) }
        .joinToString(" · ")
    val playerTitle: String get() = listOf(title, label).filter { it.isNotBlank() }.joinToString(" ")

    companion object {
        const val PENDING = "PENDING"
        const val RUNNING = "RUNNING"
        const val PAUSED = "PAUSED"
        const val COMPLETE = "COMPLETE"
        const val FAILED = "FAILED"
    }
}
