/*
 * Turns loosely typed home-feed and search JSON trees into HomeSection and MediaItem values for
 * display. parseHomeSections walks the feed's items in order and dispatches each one on its
 * upper-cased type to a private builder. It then backfills media rows from poster and wide rows,
 * while parseSearchResults flattens grouped subjects instead. Every builder reads through
 * getArray, asObject and getString, so a wrong-typed field counts as missing and drops that entry
 * or section instead of throwing. The only state shared across items is the sport tile list: a
 * custom item sets it and later SPORT_LIVE rows read it, so feed order matters.
 */
package app.auth

import com.nortano.app.data.remote.dto.SubjectDto
import com.nortano.app.domain.model.Category
import com.nortano.app.domain.model.HomeSection
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.domain.model.SportMatch
import com.nortano.app.domain.model.SportPost
import com.nortano.app.domain.model.SportTeam
import com.nortano.app.domain.model.SportTile
import com.sellania.mobile.RowRanking
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Pure mapping of raw home and search payloads into our render-layer
 * [HomeSection]s and [MediaItem]s. No network, no state — just shape
 * translation: every mapper returns null/empty on a missing or malformed
 * field rather than throwing.
 */
object HomeSectionMapper {

    /**
     * A value that is not a JsonArray gives null, so a wrong-typed field looks the same to
     * callers as an absent one.
     */
    fun getArray(obj: JsonObject, key: String): JsonArray? = (obj.get(key) as? JsonArray)?.deepCopy()

    /**
     * Null and any non-object value both give null, which is why callers can chain this straight
     * into a `?: return null` or a `?: continue`.
     */
    fun asObject(e: JsonElement?): JsonObject? = (e as? JsonObject)?.deepCopy()

    // Only primitives count; blank values and the literal string "null"
    // read as absent.
    fun getString(obj: JsonObject, key: String): String? {
        // Callers that need numbers or booleans parse this string themselves, so an unparseable
        // value ends up null or defaulted rather than throwing.
        val raw = (obj.get(key) as? JsonPrimitive)?.asString ?: return null
        return raw.takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Shared by every builder that reads artwork; imageUrl gives null when either the image object
     * or its url is missing.
     */
    private fun JsonObject.imageOf(): JsonObject? = asObject(this.get("image"))
    private fun JsonObject.imageUrl(): String? = imageOf()?.let { getString(it, "url") }

    /** `subjectType` number → readable type string: 1=Movie, 2=TV, 6=Music. */
    private fun typeName(n: Int): String = when (n) {
        // Callers pass 0 when subjectType is missing or unparseable, which lands in the else
        // branch and yields an empty type.
        1 -> "Movie"
        2 -> "TV"
        6 -> "Music"
        else -> ""
    }

    /** `genre` is a single string separated by ',' or '/', not an array. */
    private fun genreList(s: String): List<String> =
        s.split(',', '/').map { it.trim() }.filter { it.isNotEmpty() }

    /** `filters[].title`, in order. Empty when absent/malformed. */
    fun getFilterTitles(obj: JsonObject): List<String> =
        getArray(obj, "filters")
            ?.mapNotNull { (asObject(it) ?: return@mapNotNull null).let { f -> getString(f, "title") } }
            .orEmpty()

    /**
     * Landscape (wider-than-tall) cover: `width/height >= 1.3`.
     * Portrait/square covers fail this.
     */
    fun isLandscapeCover(dto: SubjectDto): Boolean {
        // A missing width or height means not landscape. For example, 1920×1080 gives about 1.78
        // and passes, while 1000×800 gives 1.25 and fails.
        val w = dto.cover?.width ?: return false
        val h = dto.cover?.height ?: return false
        // The h > 0 check comes first, so a zero height returns false instead of dividing by zero.
        return h > 0 && w.toFloat() / h >= 1.3f
    }

    /** Parses the full home payload into render-layer sections. */
    fun parseHomeSections(e: JsonElement?): List<HomeSection> {
        // Accepts both a payload wrapped in a `data` object and a bare one, because the root
        // itself is used when `data` is not an object.
        val root = asObject(e) ?: return emptyList()
        val data = asObject(root.get("data")) ?: root
        val items = getArray(data, "items") ?: return emptyList()

        val sections = mutableListOf<HomeSection>()
        // This is carried across loop iterations, so a later custom item with tiles replaces
        // earlier ones. It is never reset, so every SPORT_LIVE row after it gets the same tiles.
        var sportTiles: List<SportTile> = emptyList()

        for (raw in items) {
            val item = asObject(raw) ?: continue
            // Upper-casing lets lower-case feed types match. A missing type or any type not listed
            // yields null, and that item is skipped.
            val type = getString(item, "type")?.uppercase()
            val built: HomeSection? = when (type) {
                "BANNER", "HORIZONTAL_BANNER", "UGC_VIDEO_BANNER" -> buildBanner(item)
                "PLAYLIST", "OP_SUBJECTS_MOVIE", "SUBJECT", "SUBJECTS_MOVIE", "EDUCATION_SUBJECT", "PLAY_LIST", "GRID_SUBJECT", "MULTILINE_SUBJECTS_LIST" -> buildPosterRow(item)
                "CUSTOM", "CUSTOM_DATA" -> {
                    // Sport shortcut tiles render no row of their own; they
                    // feed the following SPORT_LIVE row instead.
                    val tiles = buildSportTiles(item)
                    if (tiles.isNotEmpty()) {
                        sportTiles = tiles
                        // Returning null here adds no section for this item; only the captured
                        // tiles carry forward.
                        null
                    } else {
                        // A custom item with no qualifying sport tiles is tried as a wide rail,
                        // then as a promo.
                        buildWideOrPromo(item)
                    }
                }
                "SPORT_POST_LIST" -> buildSportPosts(item)
                "RANKING" -> buildRankingRow(item)
                "APPOINTMENT_LIST" -> buildPosterRow(item)
                "MEMBER_BANNER", "SINGLE_IMAGE" -> buildPromo(item)
                "SPORT_LIVE" -> buildSportLive(item, sportTiles)
                "RANKING_LIST", "RANKING_MOVIE_HORIZONTAL", "RANKING_LIST_MULTI_TAB", "SUBJ_MOVIE_HORIZ", "OP_RANKING" -> buildRankingRow(item)
                "FILTER" -> buildCategoryRow(item)
                else -> null
            }
            if (built != null) {
                sections.add(built)
                // A banner with more than one item is followed by a rail of
                // its first 10 items.
                if (built is HomeSection.Banner && built.items.size > 1) {
                    sections.add(
                        HomeSection.MediaRow(built.items.take(10)),
                    )
                }
            }
        }

        // Wherever the same item id appears in a poster or wide row, its
        // first-seen metadata (year/rating/genres) fills the gaps of that
        // item in the media rows.
        val knownByTitle = HashMap<String, MediaItem>()
        // Only PosterRow and WideRow items seed the lookup, and putIfAbsent keeps the first
        // occurrence in section order. An id seen in two rows therefore takes the earlier row's
        // metadata.
        for (section in sections) {
            val rowItems = when (section) {
                is HomeSection.PosterRow -> section.items
                is HomeSection.WideRow -> section.items
                else -> continue
            }
            for (item in rowItems) {
                knownByTitle.putIfAbsent(item.id, item)
            }
        }
        // With no poster or wide rows there is nothing to borrow from, so the sections are
        // returned as built.
        if (knownByTitle.isEmpty()) return sections
        return sections.map { section ->
            if (section !is HomeSection.MediaRow) return@map section
            section.copy(items = section.items.map { item ->
                val known = knownByTitle[item.id] ?: return@map item
                // An item that already has both a year and genres is left untouched, even when its
                // rating is null. Otherwise each of year, rating and genres is taken from the
                // known item only where this one lacks it.
                if (item.year != null && item.genres.isNotEmpty()) return@map item
                item.copy(
                    year = item.year ?: known.year,
                    rating = item.rating ?: known.rating,
                    genres = item.genres.ifEmpty { known.genres },
                )
            })
        }
    }

    /**
     * Search results: `data.results[]` match groups, each carrying its own
     * `subjects[]`, flattened and deduped by id.
     */
    fun parseSearchResults(e: JsonElement?): List<MediaItem> {
        // Uses the same data-or-root unwrapping as the home parser.
        val root = asObject(e) ?: return emptyList()
        val data = asObject(root.get("data")) ?: root
        return getArray(data, "results")
            ?.flatMap { result ->
                val node = asObject(result) ?: return@flatMap emptyList()
                // A result group that is not an object, or that has no subjects array, contributes
                // nothing. distinctBy then keeps the first item for each id across all groups.
                getArray(node, "subjects")
                    ?.mapNotNull { buildMediaItem(asObject(it) ?: return@mapNotNull null) }
                    .orEmpty()
            }
            .orEmpty()
            .distinctBy { it.id }
    }

    fun buildPosterRow(item: JsonObject): HomeSection.PosterRow? {
        // Entries may be bare subjects or wrapped in `subject`, via parseMediaItem. A row whose
        // entries all fail to parse is dropped.
        val subjects = getArray(item, "subjects")
            ?.mapNotNull { parseMediaItem(it) }
            .orEmpty()
        if (subjects.isEmpty()) return null
        // The row key falls back from opId to title, then to an empty string when both are
        // missing.
        val id = getString(item, "opId") ?: getString(item, "title").orEmpty()
        // Section header is the feed's own `title`; `opId` stays the
        // stable key.
        val title = getString(item, "title")
        return HomeSection.PosterRow(
            id = id,
            title = title,
            chips = getFilterTitles(item),
            items = subjects,
        )
    }

    fun buildPromo(item: JsonObject): HomeSection.Promo? {
        // A promo without a title is dropped entirely, and buildWideOrPromo's fallback then yields
        // null too.
        val vertical = getString(item, "title") ?: return null
        val first = asObject(item.get("customData"))?.let { getArray(it, "items") }
            ?.firstOrNull()?.let(::asObject)
        val page = asObject(item.get("page"))
        val bannersItem = asObject(item.get("banner"))?.let { getArray(it, "banners") }
            ?.firstOrNull()?.let(::asObject)

        // Artwork is taken from the first custom item, then the page, then the first banner. The
        // body only consults the custom item and the page, and is empty when neither has content.
        val imageUrl = first?.imageUrl()
            ?: page?.imageUrl()
            ?: bannersItem?.imageUrl()
        val body = first?.let { getString(it, "content") }
            ?: page?.let { getString(it, "content") }
            .orEmpty()
        return HomeSection.Promo(
            id = getString(item, "opId") ?: vertical,
            title = vertical,
            cta = body,
            imageUrl = imageUrl,
        )
    }

    /** A team needs a non-blank `name`; everything else is optional. */
    fun buildSportTeam(obj: JsonObject?): SportTeam? {
        // A null object or a missing or blank name yields null, and buildSportLive then discards
        // the whole match.
        val name = getString(obj ?: return null, "name") ?: return null
        return SportTeam(
            name = name,
            shortName = getString(obj, "abbreviation"),
            crestUrl = getString(obj, "avatar"),
            score = getString(obj, "score"),
        )
    }

    /**
     * A rail entry is either the subject itself or wraps it in `subject`.
     */
    fun parseMediaItem(e: JsonElement?): MediaItem? {
        val raw = asObject(e) ?: return null
        // A `subject` field that is not an object leaves the entry itself as the source.
        val obj = asObject(raw.get("subject")) ?: raw
        return buildMediaItem(obj)
    }

    /** Typed [SubjectDto] counterpart of [buildMediaItem]. */
    fun mediaItemFromDto(dto: SubjectDto): MediaItem? {
        // Mirrors buildMediaItem but reads typed fields. totalEpisode is always null on this path,
        // and seNum prefers seNum over season, taking each only when positive.
        val id = dto.subjectId ?: return null
        val title = dto.title?.takeIf { it.isNotBlank() } ?: return null
        val cover = dto.cover?.url?.takeIf { it.isNotBlank() }
        // Landscape shot: `stills`, else the trailer's cover.
        val stills = dto.stills?.url?.takeIf { it.isNotBlank() }
            ?: dto.trailer?.cover?.url?.takeIf { it.isNotBlank() }
        return MediaItem(
            id = id,
            title = title,
            type = typeName(dto.subjectType ?: 0),
            year = dto.releaseDate?.take(4)?.toIntOrNull(),
            rating = dto.imdbRatingValue?.toDoubleOrNull(),
            genres = dto.genre?.let(::genreList).orEmpty(),
            posterUrl = cover,
            backdropUrl = stills ?: cover,
            episodeCount = null,
            season = dto.seNum?.takeIf { it > 0 } ?: dto.season?.takeIf { it > 0 },
            language = dto.language?.takeIf { it.length <= 12 },
            description = dto.description?.takeIf { it.isNotBlank() },
            country = dto.countryName?.takeIf { it.isNotBlank() },
            duration = dto.duration?.takeIf { it.isNotBlank() },
            blurHash = dto.cover?.thumbnail?.takeIf { it.length > 15 },
        )
    }

    fun buildMediaItem(obj: JsonObject): MediaItem? {
        // An entry needs both a subjectId and a title, or it yields null and is dropped by every
        // caller's mapNotNull.
        val id = getString(obj, "subjectId") ?: return null
        val title = getString(obj, "title") ?: return null
        val coverObj = asObject(obj.get("cover"))
        val stillsObj = asObject(obj.get("stills"))
        // The cover's url is preferred, with its thumbnail as fallback. That same cover feeds both
        // imageUrl and the backdrop fallback below.
        val cover = coverObj?.let { getString(it, "url") ?: getString(it, "thumbnail") }
        val typeRaw = getString(obj, "subjectType")
        return MediaItem(
            id = id,
            title = title,
            type = typeName(typeRaw?.toIntOrNull() ?: 0),
            year = getString(obj, "releaseDate")?.take(4)?.toIntOrNull(),
            rating = (getString(obj, "imdbRate") ?: getString(obj, "imdbRatingValue"))
                ?.toDoubleOrNull(),
            genres = getString(obj, "genre")?.let(::genreList).orEmpty(),
            // `stills` is the landscape shot; fall back to the cover when
            // absent so a single-field consumer still has something to show.
            posterUrl = cover,
            backdropUrl = (stillsObj?.let { getString(it, "url") } ?: cover),
            // 0/absent counts stay null rather than surfacing a meaningless 0.
            episodeCount = getString(obj, "totalEpisode")?.toIntOrNull()?.takeIf { it > 0 },
            season = getString(obj, "season")?.toIntOrNull()?.takeIf { it > 0 },
            language = getString(obj, "language")?.takeIf { it.length <= 12 },
            description = getString(obj, "description"),
            country = getString(obj, "countryName"),
            duration = getString(obj, "duration"),
            // Only thumbnails longer than 15 characters are kept.
            blurHash = coverObj
                ?.let { getString(it, "thumbnail") }
                ?.takeIf { it.length > 15 },
        )
    }

    /**
     * `BANNER` — `banner.banners[]`, each either a full `subject` or a bare
     * image + content card; at most 8 items.
     */
    private fun buildBanner(item: JsonObject): HomeSection.Banner? {
        // A missing banner object or banners array drops the section, and so does a list where no
        // entry qualifies.
        val banners = asObject(item.get("banner"))?.let { getArray(it, "banners") } ?: return null
        val items = banners
            .mapNotNull { entry ->
                val banner = asObject(entry) ?: return@mapNotNull null
                val subject = asObject(banner.get("subject"))
                // A subject entry that fails buildMediaItem is dropped; the bare-card path is not
                // tried for it.
                if (subject != null) return@mapNotNull buildMediaItem(subject)
                val imageUrl = banner.imageUrl()
                    ?: banner.imageOf()?.let { getString(it, "thumbnail") }
                val content = getString(banner, "content")
                // A bare card needs both artwork and content. The content doubles as title and,
                // when subjectId is absent, as id.
                if (imageUrl == null || content == null) return@mapNotNull null
                MediaItem(
                    id = getString(banner, "subjectId") ?: content,
                    title = content,
                    type = "",
                    posterUrl = imageUrl,
                    backdropUrl = imageUrl,
                )
            }
            .take(8)
        if (items.isEmpty()) return null
        return HomeSection.Banner(items)
    }

    /**
     * Ranking rails: per-tab subject lists from `rankingListData.items[]`;
     * the first tab's items fill the row, falling back to `rankings[]`.
     * Per-tab lists are kept only when they line up one-to-one with the
     * tab titles.
     */
    private fun buildRankingRow(item: JsonObject): HomeSection.PosterRow? {
        val rankingData = asObject(item.get("rankingListData"))
        // Called with the ranking data before any parsing, even when that data is null.
        RowRanking.rankingData(rankingData)
        val tabs = rankingData?.let { getArray(it, "items") }
            ?.mapNotNull { asObject(it) }
            .orEmpty()
        // There is one list per tab object, in tab order, and a tab without subjects gives an
        // empty list.
        val tabItems = tabs.map { tab ->
            getArray(tab, "subjects")?.mapNotNull { parseMediaItem(it) }.orEmpty()
        }
        // The row shows the first tab's items. If there are no tabs, or the first tab is empty,
        // the flat `rankings` array is used instead.
        val items = tabItems.firstOrNull().orEmpty().ifEmpty {
            getArray(item, "rankings")?.mapNotNull { parseMediaItem(it) }.orEmpty()
        }
        if (items.isEmpty()) return null
        // Tab titles fall back to the item's filter titles only when no tab has a title.
        val tabKeys = tabs.mapNotNull { getString(it, "title") }
            .ifEmpty { getFilterTitles(item) }
        val row = HomeSection.PosterRow(
            getString(item, "opId") ?: getString(item, "title").orEmpty(),
            getString(item, "title"),
            tabKeys,
            if (tabItems.size == tabKeys.size) tabItems else emptyList(),
            items,
        )
        RowRanking.rankingRow(row)
        return row
    }

    /**
     * `SPORT_LIVE` — the live scores list (`liveList[]`, one object per
     * match). A match needs both teams and a `matchId`.
     */
    private fun buildSportLive(item: JsonObject, sportTiles: List<SportTile>): HomeSection.SportRow? {
        val liveItems = getArray(item, "liveList")
            ?.mapNotNull { entry ->
                val m = asObject(entry) ?: return@mapNotNull null
                // Both teams are checked before matchId, and any one missing drops only this
                // match.
                val team1 = buildSportTeam(asObject(m.get("team1"))) ?: return@mapNotNull null
                val team2 = buildSportTeam(asObject(m.get("team2"))) ?: return@mapNotNull null
                val league = asObject(m.get("leagueItem"))
                SportMatch(
                    id = getString(m, "matchId") ?: return@mapNotNull null,
                    home = team1,
                    away = team2,
                    league = (league?.let { getString(it, "NameTag") ?: getString(it, "nameTag") }),
                    leagueLogo = league?.imageUrl(),
                    startTimeMs = getString(m, "startTime")?.toLongOrNull() ?: 0L,
                    status = getString(m, "status").orEmpty(),
                    statusLive = getString(m, "statusLive").orEmpty(),
                    hasReplay = getString(m, "hasReplay")?.toBoolean() ?: false,
                    imageUrl = m.imageUrl(),
                )
            }
            .orEmpty()
        if (liveItems.isEmpty()) return null
        return HomeSection.SportRow(
            id = getString(item, "opId") ?: "sport-live",
            title = getString(item, "title"),
            tiles = sportTiles,
            matches = liveItems,
        )
    }

    /**
     * `SPORT_POST_LIST` — editorial sports posts, a bare `postData[]` of
     * `{id, image, content, creator}`. Blank content falls back to the
     * creator's nickname; a post with neither is dropped.
     */
    private fun buildSportPosts(item: JsonObject): HomeSection.PostRow? {
        val posts = getArray(item, "postData")
            ?.mapNotNull { entry ->
                val p = asObject(entry) ?: return@mapNotNull null
                SportPost(
                    id = getString(p, "id") ?: return@mapNotNull null,
                    coverUrl = p.imageUrl(),
                    title = getString(p, "content").orEmpty().trim().ifBlank {
                        asObject(p.get("creator"))?.let { getString(it, "nickname") }.orEmpty()
                    },
                    creator = asObject(p.get("creator"))?.let { getString(it, "nickname") },
                    createdAtMs = getString(p, "createdAt")?.toLongOrNull() ?: 0L,
                    postType = getString(p, "postType")?.toIntOrNull() ?: 0,
                )
            }
            .orEmpty()
            .filter { it.title.isNotBlank() }
        if (posts.isEmpty()) return null
        return HomeSection.PostRow(
            id = getString(item, "opId") ?: "sport-posts",
            title = getString(item, "title"),
            posts = posts,
        )
    }

    /**
     * `FILTER` — a row of category chips. Each entry's `deepLink` may carry
     * inline filter JSON after `filterType=` (country/genre/sort) and a
     * `tabId`; tabs 5 and 8 get mode 2, everything else mode 1.
     */
    private fun buildCategoryRow(item: JsonObject): HomeSection.CategoryRow? {
        val chips = getArray(item, "filters")
            ?.mapNotNull { entry ->
                val f = asObject(entry) ?: return@mapNotNull null
                val title = getString(f, "title") ?: return@mapNotNull null
                val deepLink = getString(f, "deepLink").orEmpty()
                // This takes everything after the first "filterType=" to the end of the link. No
                // marker gives an empty string, which turns into null.
                val filterType = deepLink.substringAfter("filterType=", "").takeIf { it.isNotBlank() }
                // Unparseable filter JSON just leaves the filter fields empty.
                val filterJson = filterType?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
                // For example, "tabId=5" or "tabId=8" sets type to 2, while "tabId=12" or no
                // tabId at all sets it to 1.
                val id = Regex("tabId=(\\d+)").find(deepLink)?.groupValues?.getOrNull(1)?.toIntOrNull()
                Category(
                    name = title,
                    seed = deepLink.ifBlank { title },
                    imageUrl = f.imageUrl(),
                    country = filterJson?.let { getString(it, "country") }?.takeIf { it.isNotBlank() },
                    genre = filterJson?.let { getString(it, "genre") }?.takeIf { it.isNotBlank() },
                    sort = filterJson?.let { getString(it, "sort") }?.takeIf { it.isNotBlank() },
                    type = if (id == 5 || id == 8) 2 else 1,
                )
            }
            .orEmpty()
        if (chips.isEmpty()) return null
        // The row key falls back from opId to title, and a missing title becomes an empty string.
        val id = getString(item, "opId") ?: getString(item, "title").orEmpty()
        val title = getString(item, "title").orEmpty()
        return HomeSection.CategoryRow(id, title, chips)
    }

    /**
     * Sport shortcut tiles from `customData.items[]` whose deep link points
     * into the sport pages (standings excluded), deduped by name.
     */
    private fun buildSportTiles(item: JsonObject): List<SportTile> = asObject(item.get("customData"))?.let { customData ->
            getArray(customData, "items")
                ?.mapNotNull { entry ->
                    val tile = asObject(entry) ?: return@mapNotNull null
                    val deepLink = getString(tile, "deepLink").orEmpty()
                    // For example, a link containing "/sport/season_detail" passes, one with
                    // "/sport/standings" is skipped, and one without "/sport/" is skipped.
                    if (!deepLink.contains("/sport/") || deepLink.contains("/sport/standings")) {
                        return@mapNotNull null
                    }
                    // A tile without non-blank content is dropped, and distinctBy later keeps only
                    // the first tile with each name.
                    val name = getString(tile, "content")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    SportTile(
                        name = name,
                        imageUrl = tile.imageUrl(),
                        league = name.takeIf { deepLink.contains("/sport/season_detail") },
                        accent = tile.imageOf()?.let { getString(it, "averageHueLight") },
                    )
                }
                .orEmpty()
                .distinctBy { it.name }
        }
        .orEmpty()

    /**
     * `customData.items[]` with artwork and content: two or more become a
     * wide rail, otherwise the section falls back to a promo.
     */
    private fun buildWideOrPromo(item: JsonObject): HomeSection? {
        val section = asObject(item.get("customData"))
        val carousel = section
            ?.let { getArray(it, "items") }
            ?.mapNotNull { entry ->
                val tile = asObject(entry) ?: return@mapNotNull null
                // A tile needs an image object with a url and content. Its id falls back to the
                // content when subjectId is missing.
                val image = tile.imageOf() ?: return@mapNotNull null
                val url = getString(image, "url") ?: return@mapNotNull null
                val content = getString(tile, "content") ?: return@mapNotNull null
                MediaItem(
                    id = getString(tile, "subjectId") ?: content,
                    title = content,
                    type = "",
                    posterUrl = url,
                    backdropUrl = url,
                    blurHash = getString(image, "thumbnail"),
                )
            }
            .orEmpty()
        // Two or more usable tiles make a wide rail. With zero or one, the item goes to
        // buildPromo, which still gives null if the item has no title.
        if (carousel.size >= 2) {
            return HomeSection.WideRow(
                id = getString(item, "opId") ?: getString(item, "title").orEmpty(),
                title = getString(item, "title").orEmpty(),
                items = carousel,
            )
        }
        return buildPromo(item)
    }
}
