/*
 * Records a saved entry; type defaults to "MOVIE" and addedAtMs to 0.
 */
package com.nortano.app.domain.model

data class SavedItem(
    val id: String,
    val title: String,
    val posterUrl: String? = null,
    val type: String = "MOVIE",
    val year: Int? = null,
    val genres: List<String> = emptyList(),
    val addedAtMs: Long = 0L
)
