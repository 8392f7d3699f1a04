/*
 * Turns catalogue entries into media items and into playable or downloadable stream links by
 * calling remote endpoints and parsing their loosely shaped JSON. Network work goes through
 * RemoteCaller requests or loader blocks run on Dispatchers.IO. Every parser tolerates missing or
 * mistyped fields by skipping the entry or returning an empty list instead of throwing. Episode
 * streams are found in a fixed order: fetchUrls gives a video id, fetchDetails gives season sizes,
 * computePageRange turns those sizes into a page window, fetchStreamLinks loads those pages and
 * the title pattern picks the episode. Download lists are deduplicated and filtered through
 * isExcluded, and the getXField helpers do all typed reads.
 */
package app.feed

import android.util.Log

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.nortano.app.data.remote.dto.SubjectDto
import com.nortano.app.data.remote.dto.SubjectListDto
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SportTeam
import com.sellania.mobile.MediaFormats
import app.playback.PlayerEpisode

import app.auth.ApiClient
import app.auth.HomeSectionMapper
import com.nortano.app.data.local.FeedSnapshotCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

// The catalogue and stream repository is known to some callers by its older name.
typealias StreamResolver = FeedRepository

class FeedRepository {

    /**
     * These live in the companion, so the patterns, category lists and cache map are one
     * shared set for every StreamResolver instance.
     */
    companion object {
        val ignoredIds = setOf(42)
        /**
         * Matches titles such as "S2 EP 5" or "S02EP05"; group 1 is the season and group 2 the
         * episode, so "S02EP05" gives 2 and 5 after toIntOrNull.
         */
        val seasonPattern = Regex("S(\\d+)\\s*EP\\s*(\\d+)")
        val homeCategories = listOf("Popular", "TOP100", "Anime", "K-Drama", "Black Drama")
        val regionCategories = listOf("Popular", "Nollywood", "Action", "Horror", "Romance")
        val sectionTabs = listOf("Popular", "TOP100", "New")
        val cache = HashMap<String, UgcVideo?>()

        /**
         * True when the URL contains the fixed marker string, or when AppUtils.sameValue returns
         * true for the size and duration; callers pass nulls when those values are not known yet.
         */
        @JvmStatic
        fun isExcluded(url: String, sizeBytes: Long?, durationSeconds: Int?) =
            url.contains("80da52722ee7de7a4303290af6783424") ||
                AppUtils.sameValue(sizeBytes, durationSeconds)

        // (first page, last page) covering the given season, at 50 episodes per page
        fun computePageRange(
            season: Int,
            seasons: List<SeasonEntry>,
        ): Pair<Int, Int> {
            // With no season data, or below with no positive episode count for the requested
            // season, the result falls back to pages 1 through 40.
            if (seasons.isEmpty()) {
                return Pair(1, 40)
            }
            var episodeCount = 0
            var episodesBefore = 0
            // Sums the episode counts of the entries ahead of the first one at or past the target
            // season. The list must therefore be in ascending season order, because an unsorted
            // list stops early and undercounts.
            for (entry in seasons) {
                if (entry.season >= season) break
                episodesBefore += entry.episodeCount
            }
            val match = seasons.firstOrNull { it.season == season }
            if (match != null) {
                episodeCount = match.episodeCount
            }
            if (episodeCount <= 0) {
                return Pair(1, 40)
            }
            // Example with seasons of 60, 30 and 80 episodes and season 3 requested: before is 90
            // and count is 80, so firstPage is 90/50+1 = 2 and endPage is 169/50+2 = 5, giving (1,
            // 5).
            val firstPage = episodesBefore / 50 + 1
            // Clamping to 2 and then subtracting 1 makes the returned start one page before the
            // page holding the first episode, but never below 1. The +2 on the end likewise
            // reaches one page past the last page.
            val startPage = if (firstPage < 2) 2 else firstPage
            val endPage = (episodesBefore + episodeCount - 1) / 50 + 2
            return Pair(startPage - 1, endPage)
        }

        /**
         * Objects, arrays and JSON nulls are not JsonPrimitive and give null. A string primitive such
         * as "720" parses to 720, while "720p" fails inside runCatching and gives null.
         */
        @JvmStatic
        fun getIntField(obj: JsonObject, key: String): Int? {
            val value = obj.get(key) as? JsonPrimitive ?: return null
            return runCatching { value.asInt }.getOrNull()
        }

        /**
         * Reads the fixed "size" key as a Long with the same null rules as getIntField.
         */
        @JvmStatic
        fun getSizeField(obj: JsonObject): Long? {
            val value = obj.get("size") as? JsonPrimitive ?: return null
            return runCatching { value.asLong }.getOrNull()
        }

        /**
         * Returns null for non-primitive values; numbers and booleans come back as their string form.
         */
        @JvmStatic
        fun getStringField(obj: JsonObject, key: String): String? {
            val value = obj.get(key) as? JsonPrimitive ?: return null
            return value.asString
        }

        /**
         * Rebuilds every Promo section with its id kept and its two text fields replaced by fixed
         * strings; other sections pass through unchanged and in order.
         */
        @JvmStatic
        fun applyPromoDefaults(list: List<HomeSection>): ArrayList<HomeSection> {
            val result = ArrayList<HomeSection>(list.size)
            for (original in list) {
                var section = original
                if (section is HomeSection.Promo) {
                    section =
                        HomeSection.Promo(
                            section.id,
                            "Earn free coins",
                            "Open vault",
                        )
                }
                result.add(section)
            }
            return result
        }
    }

    /**
     * Runs a ContentRemoteLoader as the withContext block on the IO dispatcher and returns its
     * untyped result. The sibling loaders here differ only in argument order and the trailing int
     * passed to the loader.
     */
    suspend fun fetchContent(id: String): Any? =
        withContext(Dispatchers.IO) { ContentRemoteLoader(0, this@FeedRepository, id).run() }

    suspend fun loadContent(id: String): Any? =
        withContext(Dispatchers.IO) { ContentRemoteLoader(1, this@FeedRepository, id).run() }

    /**
     * Returns an empty list at any missing step: no resource info, no video id, or no episode
     * title matching the requested season and episode.
     */
    suspend fun fetchEpisodeStreams(subjectId: String, season: Int, episode: Int): List<StreamSource> {
        val info = fetchUrls(subjectId) ?: return emptyList()
        val videoId = info.collectionId ?: return emptyList()
        val seasons = fetchDetails(subjectId)
        val range = computePageRange(season, seasons)
        val episodes = fetchStreamLinks(videoId, range.first, range.second)
        var found: UgcEpisode? = null
        // Takes the first episode whose title matches seasonPattern with both numbers equal to the
        // request. Titles without the pattern, or with non-numeric groups, are skipped.
        for (candidate in episodes) {
            val title = candidate.epTitle ?: ""
            val match = seasonPattern.find(title) ?: continue
            val seasonNumber = match.groupValues[1].toIntOrNull()
            if (seasonNumber == null || seasonNumber != season) continue
            val episodeNumber = match.groupValues[2].toIntOrNull()
            if (episodeNumber != null && episodeNumber == episode) {
                found = candidate
                break
            }
        }
        if (found != null) {
            val list = ArrayList<StreamSource>(found.resources.size)
            for (resource in found.resources) {
                // When the resource has no resolution, parseSeason reads a number from its label
                // and yields 0 when none is found.
                val resolution: Int? = resource.resolution
                list.add(
                    StreamSource(
                        resource.url,
                        resolution ?: parseSeason(resource.label),
                        resource.sizeBytes,
                        format = "MP4",
                        resourceId = resource.resourceId,
                    )
                )
            }
            // The final order is tallest first, not the response's order.
            return list.sortedByDescending { it.height }
        }
        return emptyList()
    }

    suspend fun fetchFilteredMedia(
        kind: Int,
        label: String,
        limit: Int,
        category: String = "ALL",
        reversed: Boolean = false,
        genre: String? = null,
    ): List<MediaItem> {
        // Only the genre-less path uses the capped limit. The genre path always asks for 20 per
        // page and trims with the raw limit.
        val cappedLimit = if (limit > 20) 20 else limit
        if (genre == null) {
            return loadSubjectItems(kind, label, cappedLimit, category, reversed = reversed)
        }
        val collection = ArrayList<MediaItem>()
        // Fetches two pages of 20, passing the loop value through the pageSize parameter, so at
        // most 40 candidates are seen.
        for (page in 1..2) {
            collection.addAll(loadSubjectItems(kind, label, 20, category, pageSize = page, reversed = reversed))
        }
        // HashSet.add returns false for an id already seen, which keeps only the first occurrence
        // while preserving order.
        val seenIds = HashSet<String>()
        val unique = ArrayList<MediaItem>()
        for (item in collection) {
            if (seenIds.add(item.id)) {
                unique.add(item)
            }
        }
        val matching = ArrayList<MediaItem>()
        for (item in unique) {
            val genres = item.genres
            for (itemGenre in genres) {
                // The genre test is a case-insensitive substring match, so "sci" matches "Sci-Fi".
                // One matching genre is enough to keep the item.
                if (itemGenre.contains(genre, ignoreCase = true)) {
                    matching.add(item)
                    break
                }
            }
        }
        // With fewer than 4 genre matches, the unfiltered deduplicated list is used instead. For
        // example, limit 10 and 3 matches returns the first 10 items of any genre.
        return if (matching.size >= 4) {
            matching.take(limit)
        } else {
            unique.take(limit)
        }
    }

    /**
     * Runs RowLoader on the IO dispatcher and turns a null result into an empty list.
     */
    suspend fun fetchMediaByQuery(query: String, page: Int = 1): List<MediaItem> {
        @Suppress("UNCHECKED_CAST")
        val list = withContext(Dispatchers.IO) { RowLoader(20, query, page).run() } as List<MediaItem>?
        return list ?: emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun fetchDetails(id: String): List<SeasonEntry> =
        withContext(Dispatchers.IO) { ContentRemoteLoader(2, this@FeedRepository, id).run() } as List<SeasonEntry>

    suspend fun fetchUrls(id: String): UgcVideo? =
        withContext(Dispatchers.IO) { ContentRemoteLoader(5, this@FeedRepository, id).run() } as UgcVideo?

    // First video URL of a sport post.
    suspend fun fetchPostVideo(id: String): String? =
        withContext(Dispatchers.IO) { ContentRemoteLoader(4, this@FeedRepository, id).run() } as String?

    /**
     * Loads pages startPage through endPage for the video as UgcEpisode items.
     */
    suspend fun fetchStreamLinks(videoId: String, startPage: Int, endPage: Int): List<UgcEpisode> =
        withContext(Dispatchers.IO) { UgcVideoPageLoader(endPage, startPage, this@FeedRepository, videoId).load() }

    suspend fun fetchStreams(subjectId: String, season: Int, episode: Int): Any? {
        // Non-positive season or episode values are sent as null, so season 0 is omitted from the
        // request.
        val seasonNumber: Int? = if (season <= 0) null else season
        val episodeNumber: Int? = if (episode <= 0) null else episode
        val element = RemoteCaller.execute {
            FetchEpisodesContinuation(
                subjectId,
                seasonNumber,
                episodeNumber,
                1,
            ).execute()
        }.getOrNull() as JsonElement?
        var streamCount = 0
        if (element != null) {
            // runCatching covers a non-object response, on which asJsonObject throws; a missing or
            // mistyped "streams" array counts as zero streams.
            val size = runCatching {
                element.asJsonObject.getAsJsonArray("streams")?.size()
            }.getOrNull()
            streamCount = size ?: 0
        }
        // The first request is used only if it returns at least one stream. Otherwise the same
        // request is sent again with the trailing value 0, and that result is returned as-is,
        // possibly null.
        if (streamCount > 0) return element
        return RemoteCaller.execute {
            FetchEpisodesContinuation(subjectId, seasonNumber, episodeNumber, 0).execute()
        }.getOrNull()
    }

    /**
     * Returns null when the key is absent or not an object, or when the team name is missing or
     * blank; the other three fields may be null.
     */
    fun parseTeam(teams: JsonObject, key: String): SportTeam? {
        val team = runCatching { teams.getAsJsonObject(key) }.getOrNull() ?: return null
        val name = getStringField(team, "name")?.takeIf { !it.isBlank() } ?: return null
        return SportTeam(
            name,
            getStringField(team, "abbreviation"),
            getStringField(team, "avatar"),
            getStringField(team, "score"),
        )
    }

    /**
     * Flattens items[].resources[] into download entries, skipping any element that is not an
     * object or has no URL.
     */
    suspend fun loadEpisodes(info: UgcVideo): List<DownloadResource> {
        val element = RemoteCaller.execute { ApiClient.getApiService().ugcVideoDownload("", info.id) }.getOrNull() as JsonElement?
            ?: return emptyList()
        val items = runCatching { element.asJsonObject.getAsJsonArray("items") }.getOrNull() ?: return emptyList()
        val list = ArrayList<DownloadResource>()
        for (item in items) {
            val itemObject = runCatching { item.asJsonObject }.getOrNull() ?: continue
            val episodeTitle = getStringField(itemObject, "epTitle")?.takeIf { !it.isBlank() }
            val title = getStringField(itemObject, "title")?.takeIf { !it.isBlank() }
            val resources = runCatching { itemObject.getAsJsonArray("resources") }.getOrNull() ?: continue
            for (resource in resources) {
                val resourceObject = runCatching { resource.asJsonObject }.getOrNull() ?: continue
                val url = getStringField(resourceObject, "url") ?: continue
                // Only the URL can be checked here. The size and duration pair is tested right
                // after it is read.
                if (isExcluded(url, null, null)) continue
                val size = getSizeField(resourceObject)
                val duration = getIntField(resourceObject, "duration")
                if (AppUtils.sameValue(size, duration)) continue
                // The plural "resolutions" key is read before "resolution". The title prefers the
                // item's epTitle over its plain title.
                val resolution = getIntField(resourceObject, "resolutions") ?: getIntField(resourceObject, "resolution")
                list.add(
                    DownloadResource(
                        url,
                        resolution,
                        size,
                        episodeTitle ?: title,
                        getIntField(resourceObject, "episode"),
                        info.uploadBy,
                        duration,
                        getStringField(resourceObject, "id"),
                    )
                )
            }
        }
        // Keeps the first entry for each URL.
        return list.distinctBy { it.url }
    }

    /**
     * Gathers every resolutionList under resourceDetectors and maps its entries to download
     * resources. Any other response shape gives an empty list.
     */
    suspend fun loadResolutions(subjectId: String): List<DownloadResource> {
        val element = RemoteCaller.execute { UgcApiCall(1, subjectId).execute() }.getOrNull() as JsonElement?
            ?: return emptyList()
        if (element !is JsonObject) return emptyList()
        val data = element.asJsonObject.get("data")
        // Reads from the "data" object when present, otherwise from the response root itself.
        val root: JsonObject = if (data is JsonObject) element.asJsonObject.getAsJsonObject("data") else element.asJsonObject
        val detectors = root.get("resourceDetectors")
        val lists = ArrayList<JsonArray>()
        // resourceDetectors may be a single object or an array of objects; each resolutionList
        // found is collected.
        if (detectors != null) {
            if (detectors is JsonObject) {
                val resolutionList = detectors.asJsonObject.getAsJsonArray("resolutionList")
                if (resolutionList != null) lists.add(resolutionList)
            } else if (detectors is JsonArray) {
                for (detector in detectors.asJsonArray) {
                    val detectorObject = runCatching { detector.asJsonObject }.getOrNull()
                    if (detectorObject != null) {
                        val resolutionList = detectorObject.getAsJsonArray("resolutionList")
                        if (resolutionList != null) lists.add(resolutionList)
                    }
                }
            }
        }
        if (lists.isEmpty()) return emptyList()
        val entries = ArrayList<JsonElement>()
        for (array in lists) {
            entries.addAll(array)
        }
        val resources = ArrayList<DownloadResource>()
        for (entry in entries) {
            val entryObject = runCatching { entry.asJsonObject }.getOrNull() ?: continue
            // The URL comes from MediaFormats.resourceDownload given downloadUrl and resourceLink;
            // a null or blank result drops the entry.
            val url = MediaFormats.resourceDownload(getStringField(entryObject, "downloadUrl"), getStringField(entryObject, "resourceLink"))
            if (url == null || url.isBlank()) continue
            val resolution = getIntField(entryObject, "resolution")
            // Resolution and size are stored only when positive. The label is built from the raw
            // value, so 1080 gives "1080P".
            val positiveResolution = if (resolution != null && resolution > 0) resolution else null
            val size = getSizeField(entryObject)
            val positiveSize = if (size != null && size > 0L) size else null
            val label = resolution?.let { "${it}P" }
            val duration = getIntField(entryObject, "duration")
            val uploader = getStringField(entryObject, "uploadBy")
            val uploadBy = uploader?.let { it.trim() }?.takeIf { it.isNotEmpty() }
            val resourceId = getStringField(entryObject, "resourceId")
            resources.add(DownloadResource(url, positiveResolution, positiveSize, label, uploadBy = uploadBy, durationSeconds = duration, resourceId = resourceId))
        }
        val unique = resources.distinctBy { it.url }
        // Deduplication runs before exclusion, and exclusion sees the positive-only size.
        return unique.filterNot { isExcluded(it.url, it.sizeBytes, it.durationSeconds) }
    }

    /**
     * Accepts either a bare JSON array or an object holding the entries under list, items or
     * resources, tried in that order.
     */
    suspend fun loadEpisodeLinks(subjectId: String): List<DownloadResource> {
        val element = RemoteCaller.execute { UgcApiCall(2, subjectId).execute() }.getOrNull() as JsonElement?
            ?: return emptyList()
        // The catch covers primitive responses, on which asJsonObject throws.
        val array: JsonArray? = try {
            if (element is JsonArray) {
                element.asJsonArray
            }
            else {
                val root = element.asJsonObject
                root.getAsJsonArray("list") ?: root.getAsJsonArray("items")
                ?: root.getAsJsonArray("resources")
            }
        } catch (e: Throwable) {
            null
        }
        if (array == null) {
            return emptyList()
        }
        val list = ArrayList<DownloadResource>()
        for (item in array) {
            val itemObject = runCatching { item.asJsonObject }.getOrNull() ?: continue
            // URL fields are tried in order: resourceLink, url, then sourceUrl. An item with none
            // of them is dropped.
            var url = getStringField(itemObject, "resourceLink")
            if (url == null) {
                url = getStringField(itemObject, "url")
            }
            if (url == null) {
                url = getStringField(itemObject, "sourceUrl")
            }
            if (url == null) continue
            var title = getStringField(itemObject, "title")
            if (title == null || title.isBlank()) title = null
            var resolution = getIntField(itemObject, "resolution")
            // Without a resolution field, the number is taken from group 1 of
            // LabelPatterns.resolutionPattern applied to the non-blank title.
            if (resolution == null && title != null) {
                val match = LabelPatterns.resolutionPattern.find(title)
                val digits = match?.let { it.groupValues.getOrNull(1) }
                resolution = if (digits != null) digits.toIntOrNull() else null
            }
            val size = getSizeField(itemObject)
            val episode = getIntField(itemObject, "episode")
            val uploader = getStringField(itemObject, "uploadBy")
            val uploadBy = uploader?.let { it.trim() }?.takeIf { it.isNotEmpty() }
            val duration = getIntField(itemObject, "duration")
            val id = getStringField(itemObject, "id")
            list.add(DownloadResource(url, resolution, size, title, episode, uploadBy, duration, id))
        }
        // Keying on URL plus episode keeps one URL that is listed for several episodes.
        val unique = list.distinctBy { Pair(it.url, it.episode) }
        return unique.filterNot { isExcluded(it.url, it.sizeBytes, it.durationSeconds) }
    }

    suspend fun loadSubjectItems(
        kind: Int,
        label: String,
        count: Int,
        category: String = "ALL",
        sort: String = "ALL",
        pageSize: Int = 1,
        reversed: Boolean = false,
    ): List<MediaItem> {
        // runCatching wraps both the request and the mapping, so any failure is logged and yields
        // an empty list.
        val result = runCatching {
            val dto = RemoteCaller.execute {
                SubjectListFetcher(kind, label, category, sort, pageSize, count).fetch()
            }.getOrNull() as SubjectListDto?
            var items: List<SubjectDto> = dto?.items ?: emptyList()
            if (reversed) {
                // reversed does not reverse the list; it moves landscape covers to the front.
                items = items.sortedByDescending { HomeSectionMapper.isLandscapeCover(it) }
            }
            val list = ArrayList<MediaItem>()
            for (subject in items) {
                val item = HomeSectionMapper.mediaItemFromDto(subject)
                if (item != null) {
                    list.add(item)
                }
            }
            list
        }
        return result.getOrElse { error ->
            Log.d("FeedRepository", "subject list " + kind + "/" + label + ": " + error.message)
            emptyList()
        }
    }

    /**
     * A null text is searched as an empty string. Any miss or non-numeric group 1 returns 0.
     */
    fun parseSeason(text: String?): Int {
        val match = LabelPatterns.resolutionPattern.find(text ?: "")
        if (match != null) {
            val digits = match.groupValues.getOrNull(1)
            if (digits != null) {
                val number = digits.toIntOrNull()
                if (number != null) {
                    return number
                }
            }
        }
        return 0
    }

    // One download-sheet season: the episode pages of the video at its default page window.
    suspend fun loadSeason(videoId: String, season: Int): List<UgcEpisode> {
        val range = computePageRange(season, emptyList())
        return fetchStreamLinks(videoId, range.first, range.second)
    }

    // Seasons of a series with their episode counts, for the player's episode sheet.
    suspend fun seasons(subjectId: String): List<SeasonInfo> = fetchDetails(subjectId)

    // Episodes of one season, numbered from their "S1 EP 2" titles.
    suspend fun episodes(subjectId: String, season: Int): List<PlayerEpisode> {
        val videoId = fetchUrls(subjectId)?.collectionId ?: return emptyList()
        val range = computePageRange(season, fetchDetails(subjectId))
        return fetchStreamLinks(videoId, range.first, range.second).mapNotNull { ep ->
            ProgressCalculator.parseSeasonPosition(ep.epTitle)?.takeIf { it.first == season }
                ?.let { PlayerEpisode(it.first, it.second, ep.durationSeconds) }
        }
    }

    // Built-in sections of a tab, laid out by HomeSectionsLoader.
    suspend fun fetchSectionData(tabId: Int): List<HomeSection> =
        coroutineScope { HomeSectionsLoader(tabId, this@FeedRepository)(this) }

    // Captions of one resource.
    @Suppress("UNCHECKED_CAST")
    suspend fun fetchSectionData(resourceId: String): List<Caption> = fetchContent(resourceId) as List<Caption>

    @Suppress("UNCHECKED_CAST")
    suspend fun loadBanners(spec: TabLayout): List<MediaItem> = PopularListLoader(0, spec).load(this) as List<MediaItem>

    @Suppress("UNCHECKED_CAST")
    suspend fun loadFeatured(spec: TabLayout): List<MediaItem> = PopularListLoader(1, spec).load(this) as List<MediaItem>

    // Home tabs (id, name) from the bottom-tab config; homeFeedRefresher emits once they are read.
    var homeFeedTitles: List<Pair<Int, String>> = emptyList()

    val homeFeedRefresher: Flow<Unit> = flow {
        val data = RemoteCaller.execute { ApiClient.getApiService().bottomTab("") }.getOrNull() ?: return@flow
        val tabs = (data.get("tabs") ?: data.get("items")) as? JsonArray ?: return@flow
        val titles = tabs.mapNotNull { tab ->
            val obj = tab as? JsonObject ?: return@mapNotNull null
            val id = getIntField(obj, "tabId") ?: return@mapNotNull null
            val name = (getStringField(obj, "name") ?: getStringField(obj, "title"))?.takeIf { it.isNotBlank() }
            name?.let { id to it }
        }
        if (titles.isNotEmpty()) {
            homeFeedTitles = titles
            // Cached for the next start, one "id<TAB>label" per line as HomeFragment reads them.
            runCatching { java.io.File(FeedSnapshotCache.rootDir, "tabs.txt").writeText(titles.joinToString("") { "${it.first}\t${it.second}\n" }) }
            emit(Unit)
        }
    }

    // Last reported start second per (category, item).
    val itemProgress = HashMap<Pair<Int, String>, Int>()

    fun setItemProgress(categoryId: Int, itemId: String, startSeconds: Int) {
        itemProgress[categoryId to itemId] = startSeconds
    }

    // Recommended films for the downloads screen.
    val forYou: Flow<List<MediaItem>> = flow { emit(fetchFilteredMedia(1, "RECOMMEND", 12)) }
}
