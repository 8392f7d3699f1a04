/*
 * Tries each update URL in turn and turns the first usable JSON reply into an update result. The
 * result separates "no update" from "servers unreachable".
 */
package com.nortano.app.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun fetchUpdateInfo(): UpdateInfoResult = withContext(Dispatchers.IO) {
    // Set when a URL fails in a way another URL might not. If every URL is used up, the result is
    // then Unreachable instead of NoUpdate.
    var sawTransientFailure = false
    UPDATE_URLS.forEach { urlStr ->
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "MovieBay/1.2.23")
                instanceFollowRedirects = true
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                // A 404 ends the whole search with NoUpdate. Other non-200 codes move on to the
                // next URL.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) return@withContext UpdateInfoResult.NoUpdate
                sawTransientFailure = true
                return@forEach
            }
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val latest = json.optString("versionName").removePrefix("v").trim()
            val versionCode = json.optInt("versionCode", 0)
            val apkUrl = json.optString("apkUrl").trim()
            // A reply with no version name, or with a non-https APK URL, counts as a failure, and
            // the next URL is tried.
            if (latest.isEmpty() || !apkUrl.startsWith("https://")) {
                conn.disconnect()
                sawTransientFailure = true
                return@forEach
            }
            // A positive versionCode decides alone: 27 or more means an update, while 26 does not.
            // With 0, the version name is compared instead.
            val hasUpdate = if (versionCode > 0) versionCode > 26 else isUpdateAvailable(latest)
            if (!hasUpdate) {
                conn.disconnect()
                return@withContext UpdateInfoResult.NoUpdate
            }
            // Only a well-formed SHA-256 hex digest is kept
            val rawSha = json.optString("sha256").trim().lowercase()
            val sha = rawSha.takeIf { it.length == 64 && it.all { c -> c in "0123456789abcdef" } }
            // A missing size stays 0, and a negative size is clamped to 0.
            val size = json.optLong("sizeBytes", 0L).coerceAtLeast(0L)
            conn.disconnect()
            return@withContext Available(UpdateInfo(latest, apkUrl, sha, size))
        } catch (e: Exception) {
            conn?.disconnect()
            sawTransientFailure = true
        } catch (e: Throwable) {
            conn?.disconnect()
            throw e
        }
    }
    // An empty URL list reaches here with no failure recorded, and so yields NoUpdate.
    if (sawTransientFailure) UpdateInfoResult.Unreachable else UpdateInfoResult.NoUpdate
}
