/*
 * Holds one episode row's display text, optional download resource, byte size and premium flag.
 */
package app.downloads

import app.feed.DownloadResource

data class Episode(
    val title: String,
    val size: String,
    val duration: String,
    val resource: DownloadResource?,
    val sizeBytes: Long,
    val premium: Boolean
)
