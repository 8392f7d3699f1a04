/*
 * Client identity sent with every API call: the package id and the client-info JSON that
 * NortaNoApp builds once at start-up.
 */
package app.auth

object AppInfo {
    const val appId = "com.sellania.movies.tv"

    @Volatile
    var clientInfo: String? = null
}
