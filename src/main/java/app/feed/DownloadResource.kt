/*
 * Describes one downloadable stream, with an optional resolution, size, label, episode and
 * metadata, and turns its resolution into a display label.
 */
package app.feed

data class DownloadResource(
    val url: String,
    val resolution: Int?,
    val sizeBytes: Long?,
    val label: String?,
    val episode: Int? = null,
    val uploadBy: String? = null,
    val durationSeconds: Int? = null  ,
    val resourceId: String? = null
){
    // Season from an episode label such as "S2 EP 5"; null for plain quality labels.
    val season: Int? get() = ProgressCalculator.parseSeasonPosition(label)?.first

    // Falls back to the resolution found in the label, then to "AUTO".
    fun resolutionLabel(): String = when {
        // A resolution of 720 gives "720P" without reading the label at all.
        resolution != null -> "${resolution}P"
        else -> LabelPatterns.resolutionPattern.find(label.orEmpty())?.let { matchResult ->
            matchResult.groupValues.getOrNull(1)?.let { "${it}P" }
        } ?: "AUTO"
    }
}
