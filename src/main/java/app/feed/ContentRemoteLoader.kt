/*
 * Fetches one kind of detail for a single subject, chosen by index, and returns it untyped:
 * captions, episodes, a sorted season list, a match summary, a stream URL or a UGC video record.
 * Each branch first attempts ApiClient.ensureLoggedIn() but ignores its failure, then sends a
 * UgcApiCall carrying the subjectId through RemoteCaller.execute. It parses the JSON
 * defensively, so missing or malformed data yields an empty list or null instead of an exception.
 * The UGC branch shares FeedRepository.cache with other callers and locks on
 * FeedRepository for every access.
 */
package app.feed

import app.auth.ApiClient
import com.google.gson.JsonObject
import com.sellania.mobile.CaptionPayload
import kotlinx.coroutines.coroutineScope

class ContentRemoteLoader(
    private val index: Int,
    private val repository: FeedRepository,
    private val subjectId: String,
) {
    /**
     * Indices 0 to 4 select fixed branches; every other value, including negatives, falls through
     * to the UGC video lookup.
     */
    suspend fun run(): Any? = when (index) {
        0 -> loadCaptions()
        1 -> loadEpisodes()
        2 -> loadSeasons()
        3 -> loadMatch()
        4 -> loadStreamUrl()
        else -> loadUgcVideo()
    }

    private suspend fun loadCaptions(): Any? {
        // A failed login attempt is swallowed, so the request is still sent and its own outcome
        // decides the result.
        runCatching { ApiClient.ensureLoggedIn() }
        val reply = RemoteCaller.execute { UgcApiCall(0, subjectId).execute() }
            .getOrNull()
        // A failed call yields an empty list rather than null.
        return if (reply != null) CaptionPayload.read(reply) else emptyList<Any>()
    }

    private suspend fun loadEpisodes(): Any? {
        runCatching { ApiClient.ensureLoggedIn() }
        return coroutineScope { repository.loadEpisodeLinks(subjectId) }
    }

    private suspend fun loadSeasons(): Any {
        runCatching { ApiClient.ensureLoggedIn() }
        val reply = RemoteCaller.execute { UgcApiCall(4, subjectId).execute() }
            .getOrNull() ?: return emptyList<SeasonEntry>()

        val data = runCatching { reply.asJsonObject }.getOrNull() ?: return emptyList<SeasonEntry>()
        val seasonsArray = runCatching { data.getAsJsonArray("seasons") }
            .getOrNull() ?: return emptyList<SeasonEntry>()

        // Entries that are not objects, or for which intOrNull finds no se, are dropped, and a
        // missing maxEp becomes 0. For example, [{se:2,maxEp:10},{maxEp:5},{se:1}] gives
        // SeasonEntry(2,10) and SeasonEntry(1,0), which the return sorts to season 1 then season
        // 2.
        val seasonEntries = seasonsArray.mapNotNull { element ->
            val season = runCatching { element.asJsonObject }.getOrNull()
            val seKey = season?.let { FeedRepository.getIntField(it, "se") }
            if (season == null || seKey == null) return@mapNotNull null
            SeasonEntry(seKey, FeedRepository.getIntField(season, "maxEp") ?: 0)
        }
        return seasonEntries.sortedBy { it.season }
    }

    private suspend fun loadMatch(): Any? {
        runCatching { ApiClient.ensureLoggedIn() }
        val root = RemoteCaller.execute { UgcApiCall(5, subjectId).execute() }
            .getOrNull() as? JsonObject ?: return null
        val matchData = root.asJsonObject.get("match") as? JsonObject ?: return null
        // A blank playPath is turned into null so that only a usable path is passed on.
        val playPath = FeedRepository.getStringField(matchData, "playPath")
            ?.takeUnless { it.isBlank() }
        val statusRaw = FeedRepository.getStringField(matchData, "status").orEmpty()
        val liveRaw = FeedRepository.getStringField(matchData, "statusLive").orEmpty()
        // startTime arrives as a string, so a missing or non-numeric value such as "abc" becomes
        // 0L. Absent status fields become empty strings.
        val startTimeLong = FeedRepository.getStringField(matchData, "startTime")?.toLongOrNull() ?: 0L
        val leagueName = FeedRepository.getStringField(matchData, "league")
        val roundName = FeedRepository.getStringField(matchData, "matchRound")
        val team1 = repository.parseTeam(matchData, "team1")
        val team2 = repository.parseTeam(matchData, "team2")
        return SportDetail(
            playPath = playPath,
            status = statusRaw,
            statusLive = liveRaw,
            startTimeMs = startTimeLong,
            league = leagueName,
            round = roundName,
            home = team1,
            away = team2,
        )
    }

    private suspend fun loadStreamUrl(): Any? {
        runCatching { ApiClient.ensureLoggedIn() }
        val reply = RemoteCaller.execute { UgcApiCall(6, subjectId).execute() }
            .getOrNull() as? JsonObject ?: return null
        val mediaObj = runCatching { reply.asJsonObject.getAsJsonObject("media") }
            .getOrNull() ?: return null
        // A missing media object or video array, or a failed lookup on either, ends in null.
        // Entries that are not objects are skipped by runCatching instead of aborting the search.
        val videoArray = runCatching { mediaObj.getAsJsonArray("video") }
            .getOrNull() ?: return null
        // First non-blank url among the video entries
        return videoArray.firstNotNullOfOrNull { element ->
            runCatching { FeedRepository.getStringField(element.asJsonObject, "url") }.getOrNull()
                ?.takeUnless { it.isBlank() }
        }
    }

    private suspend fun loadUgcVideo(): Any? {
        // containsKey is checked apart from the lookup, so a cached null still returns without a
        // network call. A cached null means the subject was already found to have no video.
        val cached = synchronized(FeedRepository) { FeedRepository.cache.containsKey(subjectId) }
        if (cached) {
            return synchronized(FeedRepository) { FeedRepository.cache[subjectId] }
        }
        runCatching { ApiClient.ensureLoggedIn() }
        // A failed call or a non-object reply returns null without caching, so a later call
        // retries the request.
        val reply = RemoteCaller.execute { UgcApiCall(7, subjectId).execute() }
            .getOrNull() ?: return null
        val replyData = runCatching { reply.asJsonObject }.getOrNull() ?: return null
        val ugcId = FeedRepository.getStringField(replyData, "ugcVideoId")?.takeUnless { it.isBlank() }
        if (ugcId == null) {
            // Remember that this subject has no ugc video
            synchronized(FeedRepository) { FeedRepository.cache[subjectId] = null }
            return null
        }
        val belongTo = runCatching { replyData.getAsJsonObject("belongToCollection") }.getOrNull()
        val creator = runCatching { replyData.getAsJsonObject("creator") }.getOrNull()
        val videoTitle = FeedRepository.getStringField(replyData, "title")
        // A missing duration or videoNum counts as 0, and a blank collectionId becomes null.
        val durationSecs = FeedRepository.getIntField(replyData, "duration") ?: 0
        val collectionId = belongTo?.let { FeedRepository.getStringField(it, "collectionId") }
            ?.takeUnless { it.isBlank() }
        val totalEpisodes = belongTo?.let { FeedRepository.getIntField(it, "videoNum") } ?: 0
        // The nickname is trimmed, and a name of only whitespace becomes null.
        val creatorName = creator?.let { FeedRepository.getStringField(it, "nickname") }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val ugcVideo = UgcVideo(
            durationSeconds = durationSecs,
            episodeCount = totalEpisodes,
            id = ugcId,
            title = videoTitle,
            collectionId = collectionId,
            uploadBy = creatorName,
        )
        // Only fully parsed replies reach this write. The cache therefore holds either a complete
        // UgcVideo or the null marker from the blank-id branch.
        synchronized(FeedRepository) { FeedRepository.cache[subjectId] = ugcVideo }
        return ugcVideo
    }
}
