/*
 * Holds one catalogue entry's fields and builds three display strings from whichever optional
 * fields are set, skipping absent ones so no stray separators appear.
 */
package com.nortano.app.domain.model

import java.io.Serializable

data class MediaItem(
    val id: String,
    val title: String,
    val type: String,
    val year: Int? = null,
    val rating: Double? = null,
    val genres: List<String> = emptyList(),
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val episodeCount: Int? = null,
    val season: Int? = null,
    val language: String? = null,
    val description: String? = null,
    val country: String? = null,
    val duration: String? = null,
    val blurHash: String? = null
) : Serializable {
    fun getBannerMeta(): String {
        val items = buildList {
            if (type.isNotBlank()) add(type)
            if (year != null) add(year.toString())
            // A positive episode count wins over season; a zero or null count falls back to the
            // season, e.g. episodeCount 0 with season 2 gives "Season 2".
            if (episodeCount != null && episodeCount > 0) add("$episodeCount episodes")
            else if (season != null) add("Season $season")
        }
        return items.joinToString(" · ")
    }

    fun getCardMeta(): String {
        val items = buildList {
            if (year != null) add(year.toString())
            genres.firstOrNull()?.let { add(it) }
        }
        val joined = items.joinToString(" | ")
        // The leading " | " lets callers append this after other text; with no year and no genre
        // the result is empty rather than a bare separator.
        return if (joined.isBlank()) "" else " | $joined"
    }

    fun getSubtitle(): String {
        val items = buildList {
            if (year != null) add(year.toString())
            if (genres.isNotEmpty()) add(genres.take(2).joinToString(", "))
        }
        return items.joinToString(" · ")
    }
}
