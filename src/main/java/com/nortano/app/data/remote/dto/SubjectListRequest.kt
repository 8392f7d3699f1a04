package com.nortano.app.data.remote.dto

/**
 * 分类列表请求参数
 */
data class SubjectListRequest(
    val subjectType: Int? = null,
    val tabId: Int? = null,
    val sort: String = "RECOMMEND",
    val genre: String = "ALL",
    val country: String = "ALL",
    val year: String = "ALL",
    val language: String = "ALL",
    val page: Int = 1,
    val perPage: Int = 20
)
