package com.nortano.app.data.remote.dto

/**
 * 分页列表数据
 */
data class SubjectListDto(
    val pager: PagerDto? = null,
    val items: List<SubjectDto>? = null
)
