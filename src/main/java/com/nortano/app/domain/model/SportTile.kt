package com.nortano.app.domain.model

/** A sports tile with its image, league and accent. */
data class SportTile(
    val name: String,
    val imageUrl: String? = null,
    val league: String? = null,
    val accent: String? = null,
)
