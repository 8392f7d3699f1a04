/*
 * Plain value record holding one video's identifiers, title, duration and episode count.
 */
package app.feed

data class UgcVideo(
    val id: String,
    val title: String?,
    val durationSeconds: Int,
    val collectionId: String?,
    val episodeCount: Int,
    val uploadBy: String?
)
