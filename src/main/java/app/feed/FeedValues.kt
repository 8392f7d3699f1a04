/*
 * Small values and helpers shared by the feed loaders.
 */
package app.feed

import com.nortano.app.domain.model.HomeSection

// One season of a series and how many episodes it has.
data class SeasonEntry(val season: Int, val episodeCount: Int)

// Sections of one tab and whether they came from the server.
data class TabResult(val sections: List<HomeSection>, val fromServer: Boolean)

object LabelPatterns {
    // "720P", "1080p": group 1 is the resolution digits.
    val resolutionPattern = Regex("(\\d{3,4})\\s*[pP]")
}

object AppUtils {
    // Junk test: a stream whose size equals its duration; unknown values never match.
    fun sameValue(sizeBytes: Long?, durationSeconds: Int?): Boolean =
        sizeBytes != null && durationSeconds != null && sizeBytes == durationSeconds.toLong()

    // The known positive size; the resolution alone gives no estimate, so null.
    fun sizeOrEstimate(sizeBytes: Long?, resolution: Int): Long? = sizeBytes?.takeIf { it > 0 }
}
