/*
 * Fetches one 50-item page of the collection download list for the given loader value.
 */
package app.feed

import app.auth.ApiClient

class ResultPageLoader(private val loader: String) {

    suspend fun load(page: Int): Any? {
        return ApiClient.getApiService().collectionDownloadList("", loader, page, 50)
    }
}
