/*
 * Probes a single URL with a GET request and can store that URL in a preferences DataStore.
 * Neither method calls the other, so the caller decides how a check and a save are ordered.
 */
package app.feed

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.prefs.PreferenceKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class UrlReachabilityCheck(
    private val url: String
) {
    // True when a GET to the url answers with a 2xx status; any failure counts as unreachable
    suspend fun check(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            // The connect and read limits are 5000 ms each, so one probe can wait about ten
            // seconds in total.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            try {
                // Reading responseCode sends the request. A 301 or a 404 gives false, and a
                // malformed URL or a timeout throws, which getOrDefault turns into false.
                val responseCode = connection.responseCode
                responseCode in 200..299
            } finally {
                // Runs even when reading the code throws, so the connection is released before
                // runCatching catches the failure.
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    suspend fun save(dataStore: DataStore<Preferences>) {
        // Replaces any value already stored under SAVED_URL.
        dataStore.edit { preferences ->
            preferences[PreferenceKeys.SAVED_URL] = url
        }
    }

}
