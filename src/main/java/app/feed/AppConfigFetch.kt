/*
 * Requests the tab-operating configuration for the tab launchVariant from the API service.
 */
package app.feed

import app.auth.ApiClient

internal class AppConfigFetch(private val launchVariant: Int) {
    suspend operator fun invoke() = ApiClient.getApiService().tabOperating("", 1, launchVariant, "1.0")
}
