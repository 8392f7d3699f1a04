/*
 * Chooses which stream source to play for a requested height. PremiumAccess decides first, and
 * otherwise the code applies its own height rules.
 */
package app.playback

import com.sellania.mobile.PremiumAccess
import app.feed.StreamSource

/**
 * Maps a preferred height to a source index.
 */
object SourceSelector {
    /**
     * The leading 0 is a non-positive target, which pickSource handles separately from real
     * heights.
     */
    @JvmField
    val standardHeights: List<Int> = listOf(
        0,
        1080,
        720,
        480,
        360,
    )

    @JvmStatic
    fun pickSource(targetHeight: Int, sources: List<StreamSource>): Int {
        val preferred = PremiumAccess.preferredSource(targetHeight, sources)
        if (preferred != -2) return preferred
        if (sources.isEmpty()) return -1
        // With a non-positive target, the tallest source between 1 and 720 inclusive is picked,
        // e.g. heights [1080, 480, 720] give index 2. Ties keep the earlier index.
        if (targetHeight <= 0) {
            val freeSources = mutableListOf<Int>()
            for (j in sources.indices) {
                val h = sources[j].height
                if (1 <= h && h < 721) {
                    freeSources.add(j)
                }
            }

            if (freeSources.isNotEmpty()) {
                var bestIdx = freeSources[0]
                if (freeSources.size > 1) {
                    var maxH = sources[bestIdx].height
                    for (k in 1..<freeSources.size) {
                        val j = freeSources[k]
                        val h = sources[j].height
                        if (maxH < h) {
                            bestIdx = j
                            maxH = h
                        }
                    }
                }
                return bestIdx
            } else {
                // If no source is in that range, the shortest one is picked, e.g. [1080, 2160]
                // gives 0.
                var bestIdx = 0
                var minH = sources[0].height
                for (j in 1..<sources.size) {
                    val h = sources[j].height
                    if (minH > h) {
                        bestIdx = j
                        minH = h
                    }
                }
                return bestIdx
            }
        } else {
            // With a positive target, the smallest absolute height difference wins and ties keep
            // the earlier index, so 600 with [720, 480] gives 0.
            var bestIdx = 0
            var diff = Math.abs(sources[0].height - targetHeight)
            for (j in 1..<sources.size) {
                val cur = Math.abs(sources[j].height - targetHeight)
                if (diff > cur) {
                    bestIdx = j
                    diff = cur
                }
            }
            return bestIdx
        }
    }
}
