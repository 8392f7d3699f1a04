/*
 * Category record where name and seed are required and the image, country, genre and sort filters
 * are optional.
 */
package com.nortano.app.domain.model

data class Category(
    val name: String,
    val seed: String,
    val imageUrl: String? = null,
    val country: String? = null,
    val genre: String? = null,
    val sort: String? = null,
    val type: Int = 1
)
