/*
 * Sends one paged subject-list request: fetch puts every constructor value into a
 * SubjectListRequest, sending categoryId as subjectType, and passes an empty string as the first
 * argument.
 */
package app.feed

import app.auth.ApiClient
import com.nortano.app.data.remote.dto.SubjectListRequest

class SubjectListFetcher(
    private val categoryId: Int,
    private val category: String,
    private val sort: String,
    private val query: String,
    private val pageSize: Int,
    private val page: Int,
) {
    suspend fun fetch(): Any = ApiClient.getApiService()
        .fetchSubjectList("", SubjectListRequest(
            subjectType = categoryId,
            category = category,
            sort = sort,
            query = query,
            page = page,
            pageSize = pageSize,
        ))
}
