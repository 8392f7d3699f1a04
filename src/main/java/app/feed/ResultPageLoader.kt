/*
 * Fetches one 50-item page of the collection download list for the given loader value.
 */
package app.feed

import app.auth.ApiClient
import com.google.gson.JsonObject
import com.nortano.app.data.remote.dto.BaseDto

class ResultPageLoader(private val loader: String) {

    suspend fun load(page: Int): BaseDto<JsonObject> {
        return ApiClient.getApiService().collectionDownloadList("", loader, page, 50)
    }
}
