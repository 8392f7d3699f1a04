/*
 * Dispatches one remote service request chosen by caseIndex, always passing an empty first
 * argument and resourceId, and returns the raw response untyped. Indices 0 to 6 map to fixed
 * endpoints; any other value, including negative ones, calls firstBySubject.
 */
package app.feed

import app.auth.ApiClient
import com.google.gson.JsonObject
import com.nortano.app.data.remote.dto.BaseDto

internal class UgcApiCall(private val caseIndex: Int, private val resourceId: String) {
    suspend fun execute(): BaseDto<JsonObject> = when (caseIndex) {
        0 -> ApiClient.getApiService().extCaptions("", resourceId)
        1 -> ApiClient.getApiService().subjectDetail("", resourceId)
        2 -> ApiClient.getApiService().resource("", resourceId, 1, 20, 1, 0, 0, 0, 0, 0, 0)
        3 -> ApiClient.getApiService().collectionResolution("", resourceId)
        4 -> ApiClient.getApiService().seasonInfo("", resourceId)
        5 -> ApiClient.getApiService().matchDetail("", resourceId)
        6 -> ApiClient.getApiService().postGet("", resourceId)
        else -> ApiClient.getApiService().firstBySubject("", resourceId)
    }
}
