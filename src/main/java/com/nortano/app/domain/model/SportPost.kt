package com.nortano.app.domain.model

/** A sports news / post card. */
data class SportPost(
    val id: String,
    val title: String,
    val coverUrl: String? = null,
    val creator: String? = null,
    val createdAtMs: Long = 0L,
    val postType: Int = 0,
)
