/*
 * Requests the bottom-tab configuration from the API service, passing launchVariant.
 */
package app.feed

import app.auth.ApiClient

internal class AppConfigFetch(private val launchVariant: Int) {
    suspend operator fun invoke() = ApiClient.getApiService().bottomTab("", 1, launchVariant, "1.0")
}
