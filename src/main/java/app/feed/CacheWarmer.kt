/*
 * Issues one load call through the API client's service.
 */
package app.feed

object CacheWarmer {

    suspend fun warm() = ApiClient.service().load("")
}
