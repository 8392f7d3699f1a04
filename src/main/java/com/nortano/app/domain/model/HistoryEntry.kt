/*
 * Records playback of one movie or TV episode and derives progress, percent and remaining time
 * from its position and duration.
 */
package com.nortano.app.domain.model

data class HistoryEntry(
    val subjectId: String,
    val title: String,
    val posterUrl: String? = null,
    // "MOVIE" atau "TV"
    val type: String = "MOVIE",
    // 0 untuk movie, >0 untuk episode TV yang sedang ditonton
    val season: Int = 0,
    val episode: Int = 0,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedAtMs: Long = 0,
    // Metadata
    val year: Int? = null,
    val genres: List<String> = emptyList()
) {
    /**
     * Unique per episode, e.g. "abc:1:3". Movies use season and episode 0.
     */
    val key: String get() = "$subjectId:$season:$episode"
    /**
     * Returns zero when the duration is unknown, and is clamped so a position past the duration
     * gives 1.
     */
    val progress: Float get() = if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    val remainingMs: Long get() = (durationMs - positionMs).coerceAtLeast(0L)
    /**
     * Any started playback shows at least 1%, e.g. progress 0.004 gives 1.
     */
    val percent: Int get() = if (positionMs <= 0) 0 else (progress * 100).toInt().coerceAtLeast(1)
    /**
     * Counts 95% or more as watched.
     */
    val isFinished: Boolean get() = durationMs > 0 && progress >= 0.95f
    val isSeries: Boolean get() = type.equals("TV", ignoreCase = true)
    val episodeLabel: String
        get() = if (isSeries && season > 0 && episode > 0) "S" + season + " E" + episode else ""
}
