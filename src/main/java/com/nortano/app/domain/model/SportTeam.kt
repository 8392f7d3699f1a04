package com.nortano.app.domain.model

/** A team with its crest and score. */
data class SportTeam(
    val name: String,
    val shortName: String? = null,
    val crestUrl: String? = null,
    val score: String? = null,
)
