/*
 * Issues one load call through the API client's service.
 */
package app.feed

import app.auth.ApiClient

object CacheWarmer {

    suspend fun warm() = ApiClient.getApiService().bottomTab("")
}
