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
) {
    /** 0 for the "All" tile (episode 0), which has no download button; 1 otherwise. */
    val style: Int get() = if (episode == 0) 0 else 1
}
