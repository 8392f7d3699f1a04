/*
 * Builds the one Retrofit SubjectApi used by every remote call. BASE_URL is the only place the
 * backend host is named. The system property sellania.backend (e.g. http://127.0.0.1:8080, the
 * stand-in server in stubs/) points it and the other hosts the code names (host) at that server.
 * Each request carries AppInfo.clientInfo and, when the session store holds a valid guest token,
 * that token.
 */
package app.auth

import com.nortano.app.data.local.PrefsStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val BASE_URL = "https://api.nortano.example/"

    // Set by NortaNoApp to the "session" preferences store.
    @Volatile
    var session: PrefsStore? = null

    // Read where a base URL is built, so a process started with the setting uses it throughout.
    @JvmStatic
    fun host(url: String): String =
        System.getProperty("sellania.backend")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url

    private val apis = java.util.concurrent.ConcurrentHashMap<String, SubjectApi>()

    private fun build(baseUrl: String): SubjectApi {
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            AppInfo.clientInfo?.let { request.header("X-Client-Info", it) }
            val store = session
            if (store != null && store.hasValidGuestToken()) {
                request.header("Authorization", "Bearer " + store.prefs.getString("guest_token", ""))
            }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder().baseUrl(baseUrl).client(http)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(SubjectApi::class.java)
    }

    fun getApiService(): SubjectApi = apis.getOrPut(host(BASE_URL)) { build(host(BASE_URL)) }

    // Throws while NortaNoApp has not set the session store yet.
    fun ensureInitialized() {
        checkNotNull(session) { "ApiClient used before the session store was set" }
        getApiService()
    }

    // Throws when there is no guest token with more than a day left.
    suspend fun ensureLoggedIn() {
        ensureInitialized()
        check(session!!.hasValidGuestToken()) { "No valid session token" }
    }
}
