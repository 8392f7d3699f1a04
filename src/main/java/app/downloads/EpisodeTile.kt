/*
 * Holds an episode's label, size, season, number and optional download resource.
 */
package app.downloads

import app.feed.DownloadResource

data class EpisodeTile(
    val label: String,
    val size: String?,
    val season: Int,
    val episode: Int,
    val resource: DownloadResource?,
)
