/*
 * Holds one ugc episode's id, titles, duration in seconds and downloadable resources.
 */
package app.feed

import java.util.ArrayList

data class UgcEpisode(
    val ugcVideoId: String,
    val title: String,
    val epTitle: String?,
    val durationSeconds: Int,
    val resources: ArrayList<DownloadResource>
)
