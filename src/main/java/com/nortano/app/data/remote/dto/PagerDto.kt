/*
 * Paging state: whether more results exist, the next page value, and the total count.
 */
package com.nortano.app.data.remote.dto

data class PagerDto(
    val hasMore: Boolean? = null,
    val nextPage: String? = null,
    val totalCount: Long? = null
)
