package com.nortano.app.data.remote.dto

/**
 * 影视条目数据
 */
data class SubjectDto(
    val subjectId: String? = null,
    val subjectType: Int? = null,
    val title: String? = null,
    val description: String? = null,
    val releaseDate: String? = null,
    val duration: String? = null,
    val genre: String? = null,
    val cover: ImageDto? = null,
    val stills: ImageDto? = null,
    val trailer: TrailerDto? = null,
    val imdbRatingValue: String? = null,
    val language: String? = null,
    val countryName: String? = null,
    val season: Int? = null,
    val seNum: Int? = null,
    val corner: String? = null
)
