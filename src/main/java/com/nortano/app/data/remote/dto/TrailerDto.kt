package com.nortano.app.data.remote.dto

/**
 * 预告片数据
 */
data class TrailerDto(
    val cover: ImageDto? = null
)
