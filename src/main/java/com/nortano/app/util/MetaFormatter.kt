package com.nortano.app.util

import com.nortano.app.domain.model.MediaItem

/** Score and meta lines of search rows. */
object MetaFormatter {
    fun scoreText(item: MediaItem): String = item.rating?.let { "★ $it" } ?: ""

    fun metaText(item: MediaItem): String =
        listOfNotNull(item.year?.toString(), item.country?.takeIf { it.isNotBlank() }, item.genres.firstOrNull())
            .joinToString("  ·  ")
}
