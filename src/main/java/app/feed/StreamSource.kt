/*
 * Describes one playable rendition of a media item and derives a display label from its height.
 */
package app.feed

/**
 * A playable stream of the same media at a specific resolution.
 */
data class StreamSource(
    val url: String,
    val height: Int,
    val sizeBytes: Long? = null,
    val codec: String? = null,
    val format: String?,
    val resourceId: String? = null
) {
    /**
     * A height of 720 gives "720P"; a height of zero or below gives "AUTO".
     */
    val qualityLabel: String get() = if (height > 0) "${height}P" else "AUTO"
}
