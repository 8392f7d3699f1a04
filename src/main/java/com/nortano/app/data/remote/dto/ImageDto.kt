/*
 * Holds an image's url, thumbnail and pixel size, all optional.
 */
package com.nortano.app.data.remote.dto

data class ImageDto(
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: String? = null
)
