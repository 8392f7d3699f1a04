/*
 * Finds an episode number past a threshold for one show and season, and writes it as the pending
 * season and episode of a detail or player screen. A kind of 0 casts receiver to DetailFragment,
 * and any other value casts it to PlayerActivity.
 */
package app.downloads

import app.feed.ProgressCalculator
import app.feed.StreamResolver
import com.nortano.app.ui.detail.DetailFragment
import com.nortano.app.ui.player.PlayerActivity

class ResumeSeekJob(
    private val receiver: Any,
    private val season: Int,
    private val showId: String,
    private val minPosition: Int,
    private val kind: Int,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                val fragment = receiver as DetailFragment
                // Nothing is written when the lookup yields null, including after a failed fetch.
                val episode = findEpisode(fragment.sourceRegistry) ?: return
                if (fragment.isAdded) {
                    fragment.seasonNumber = season
                    fragment.episodeNumber = episode
                }
            }
            else -> {
                val activity = receiver as PlayerActivity
                val episode = findEpisode(activity.repository) ?: return
                // The lookup suspends, so the activity may be closing by the time it resumes.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.pendingSeason = season
                    activity.pendingEpisode = episode
                }
            }
        }
    }

    // Collects the episode numbers of [season] past [minPosition] from the show's stream links.
    private suspend fun findEpisode(registry: StreamResolver): Int? {
        // Fetch failures become null or empty lists rather than exceptions.
        val video = runCatching { registry.fetchUrls(showId) }.getOrNull() ?: return null
        val mediaId = video.collectionId ?: return null
        val details = runCatching { registry.fetchDetails(showId) }.getOrDefault(emptyList())
        val (from, to) = StreamResolver.computePageRange(season, details)
        val episodes = runCatching { registry.fetchStreamLinks(mediaId, from, to) }.getOrDefault(emptyList())
        val matches = ArrayList<Int>()
        for (ep in episodes) {
            val found = ProgressCalculator.parseSeasonPosition(ep.epTitle)
            // The comparison is strict, so an episode exactly at minPosition is skipped, as are
            // episodes from other seasons.
            if (found != null && found.first == season && found.second > minPosition) {
                matches.add(found.second)
            }
        }
        return matches.minOrNull()
    }
}
