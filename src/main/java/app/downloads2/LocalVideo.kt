/*
 * An immutable record of one local video: title, content Uri, byte size and duration in
 * milliseconds.
 */
package app.downloads2

import android.net.Uri

data class LocalVideo(
    val title: String,
    val uri: Uri,
    val sizeBytes: Long,
    val durationMs: Long
)
