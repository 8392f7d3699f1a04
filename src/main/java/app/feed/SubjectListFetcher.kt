/*
 * Sends one paged subject-list request: fetch puts every constructor value into a
 * SubjectListRequest, sending subjectType as the subject kind, and passes an empty string as the
 * first argument. FeedRepository.loadSubjectItems passes its values in this order.
 */
package app.feed

import app.auth.ApiClient
import com.nortano.app.data.remote.dto.SubjectListRequest

class SubjectListFetcher(
    private val subjectType: Int,
    private val sort: String,
    private val genre: String,
    private val country: String,
    private val page: Int,
    private val perPage: Int,
) {
    suspend fun fetch() = ApiClient.getApiService()
        .subjectList("", SubjectListRequest(
            subjectType = subjectType,
            sort = sort,
            genre = genre,
            country = country,
            page = page,
            perPage = perPage,
        ))
}
