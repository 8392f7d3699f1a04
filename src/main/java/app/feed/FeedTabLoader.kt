/*
 * Builds a detail screen's episode chips and tiles from loaded episode links, and loads feed tab
 * data through a chain of fallback sources. Every member is a stateless function on an object,
 * driven by the caller's fragment or repository. renderEpisodeTabs suspends for the link load
 * first and touches views only afterwards, once the fragment is still attached. loadTabData tries
 * each source in turn and returns at the first one that yields sections. collectFirst lets several
 * collectors share one channel and one counter.
 */
package app.feed

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import app.auth.ApiClient
import app.auth.HomeSectionMapper
import app.downloads.DetailClickListener
import app.downloads.EpisodeTile
import com.nortano.app.data.local.FeedSnapshotCache
import com.nortano.app.ui.detail.DetailFragment
import com.sellania.movies.tv.R
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicInteger

object FeedTabLoader {

    suspend fun renderEpisodeTabs(d: DetailFragment, season: Int, subjectId: String) {
        val episodeAdapter = d.episodeAdapter
        val seasonRes = d.sourceRegistry
        val episodeRange = FeedRepository.computePageRange(season, d.episodes)
        // A failed load becomes an empty list, so the chip row is still built and only the episode
        // list is skipped.
        val movies = runCatching {
            seasonRes.fetchStreamLinks(subjectId, episodeRange.first, episodeRange.second)
        }.getOrDefault(emptyList())

        // The load above suspends, so the fragment may have been detached meanwhile;
        // requireContext would then throw.
        if (!d.isAdded) return
        val t = d.requireContext()
        d.loadingAnimator?.cancel()
        d.loadingAnimator = null
        d.binding!!.episodesHeader.visibility = View.VISIBLE
        // Clearing first keeps repeated calls from stacking chip rows.
        d.binding!!.hiddenViews.removeAllViews()
        d.binding!!.hiddenViews.visibility = View.VISIBLE

        val container = LinearLayout(t).apply {
            orientation = LinearLayout.HORIZONTAL
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            val lp = LinearLayout.LayoutParams(-1, -2)
            layoutParams = lp
        }
        val adapterLabel = d.getString(R.string.detail_original_audio)
        val size = d.createResourceChip(adapterLabel).apply {
            setOnClickListener { }
        }
        container.addView(size)

        // The season chip appears only when d.episodes holds more than one entry.
        if (d.episodes.size > 1) {
            val string = d.getString(R.string.detail_season, d.seasonNumber)
            val createChip = d.createResourceChip(string).apply {
                val lp = this.layoutParams as LinearLayout.LayoutParams
                lp.marginStart = d.dp(8)
                // The season chip opens the season picker.
                setOnClickListener(DetailClickListener(d, 3))
            }
            container.addView(createChip)
        }
        d.binding!!.hiddenViews.addView(container)
        d.binding!!.episodeStrip.visibility = View.VISIBLE

        // With no links, the adapter keeps its previous items.
        if (movies.isNotEmpty()) {
            val pattern = DetailFragment.EPISODE_PATTERN
            // Keep only the groups whose label names the requested season.
            val filterList = movies.filter { episodeGroup ->
                val m = episodeGroup
                val s = m.epTitle ?: ""
                pattern.matchEntire(s)?.groupValues?.getOrNull(1)?.toIntOrNull() == season
            }
            // If no label names the season, every group is used only when d.episodes is empty. For
            // season 2 with only season-1 labels and a non-empty d.episodes, r is empty and just
            // the "All" tile remains.
            val r = filterList.ifEmpty {
                if (d.episodes.isEmpty()) movies else emptyList()
            }

            // The leading "All" tile carries episode 0 and no resource.
            val arrayList = arrayListOf<EpisodeTile>(
                EpisodeTile("All", null, season, 0, null)
            )
            var n = 0
            for (episodeGroup in r) {
                val m = episodeGroup
                // Picks the resource with the lowest id, with null ids sorted last through
                // Long.MAX_VALUE. An empty resource list gives null.
                val teleplay = m.resources.minByOrNull { teleplayVR ->
                    teleplayVR.resourceId?.toLongOrNull() ?: Long.MAX_VALUE
                }
                val label = m.epTitle ?: ""
                val match = DetailFragment.EPISODE_PATTERN.matchEntire(label)
                // Falls back to the 1-based position when the label carries no episode number.
                val episode = match?.groupValues?.getOrNull(2)?.toIntOrNull() ?: (n + 1)
                // Zero-pads to two digits: 7 gives "07", while 12 stays "12".
                val number = String.format("%02d", episode)
                // sizeText stays null when sizeOrEstimate returns null.
                val sizeText = AppUtils.sizeOrEstimate(teleplay?.sizeBytes, teleplay?.resolution ?: 0)
                    ?.let { DetailFragment.formatSize(it.toLong()) }
                arrayList.add(EpisodeTile(number, sizeText, season, episode, teleplay))
                n++
            }
            // This adapter kind keeps its tiles in selection; items holds the download callback.
            @Suppress("UNCHECKED_CAST")
            (episodeAdapter.selection as ArrayList<EpisodeTile>).run {
                clear()
                addAll(arrayList)
            }
            episodeAdapter.notifyDataSetChanged()
            d.binding!!.episodeStrip.adapter = episodeAdapter
        }
    }

    /**
     * Every collector shares `remaining`, which must start at the number of flows. The finally
     * block runs on completion, failure or cancellation, so the channel closes only after the last
     * collector ends.
     */
    suspend fun collectFirst(
        fs: Array<Flow<Any?>>,
        i: Int,
        remaining: AtomicInteger,
        winner: SendChannel<IndexedValue<Any?>>
    ) {
        try {
            fs[i].collect { value -> winner.send(IndexedValue(i, value)) }
        } finally {
            if (remaining.decrementAndGet() == 0) {
                winner.close()
            }
        }
    }

    // Tries the section source, then the config endpoint, then the section source once more.
    suspend fun loadTabData(repo: FeedRepository, tabId: Int): TabResult {

        // An initialization failure is ignored, and the sources below still run.
        runCatching { ApiClient.ensureInitialized() }

        if (FeedRepository.ignoredIds.contains(tabId)) {
            val sections = runCatching {
                coroutineScope { repo.fetchSectionData(tabId) }
            }.getOrNull() ?: emptyList()
            if (sections.isNotEmpty()) {
                // The raw sections are cached before they are prepared.
                FeedSnapshotCache.saveTabSnapshot(tabId, sections)
                val prepared = FeedRepository.applyPromoDefaults(sections)
                return TabResult(prepared, true)
            }
        }

        // A thrown exception and a returned failure both end up as a failed Result, which the log
        // step below reads.
        val r = runCatching { RemoteCaller.execute { AppConfigFetch(tabId)() } }.getOrElse { Result.failure(it) }
        val homeSections = r.getOrNull()?.let {
            runCatching { HomeSectionMapper.parseHomeSections(it) }.getOrNull()
        } ?: emptyList()

        if (homeSections.isNotEmpty()) {
            FeedSnapshotCache.saveTabSnapshot(tabId, homeSections)
            val prepared = FeedRepository.applyPromoDefaults(homeSections)
            return TabResult(prepared, true)
        }

        // This result is neither cached nor prepared.
        val sectionData = runCatching {
            coroutineScope { repo.fetchSectionData(tabId) }
        }.getOrNull()
        val ll = sectionData ?: emptyList()
        if (ll.isNotEmpty()) {
            return TabResult(ll, true)
        }
        // Only the config fetch error is logged, and section fetch errors are dropped.
        r.exceptionOrNull()?.let {
            Log.d("FeedRepository", "tab $tabId: ${it.message}")
        }
        return TabResult(emptyList(), false)
    }
}
