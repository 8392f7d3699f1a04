package com.nortano.app.data.local

import android.content.Context
import androidx.core.content.edit

val EMPTY_LIST: List<Int> = emptyList()

/** Update-JSON addresses tried in order: the release the app's backend publishes. */
val UPDATE_URLS: List<String> get() = listOf(app.auth.ApiClient.host(app.auth.ApiClient.BASE_URL + "api/v1/app/latest.json"))

/** True when [latest] is a higher dotted version than the installed one; missing parts count as 0. */
fun isUpdateAvailable(latest: String): Boolean {
    val latestParts = parseVersionParts(latest)
    val currentParts = parseVersionParts("1.2.23")
    val len = maxOf(latestParts.size, currentParts.size)
    for (i in 0 until len) {
        val a = latestParts.getOrElse(i) { 0 }
        val b = currentParts.getOrElse(i) { 0 }
        if (a != b) return a > b
    }
    return false
}

fun parseVersionParts(version: String): List<Int> {
    return version.trim().removePrefix("v")
        .split(".")
        .mapNotNull { it.toIntOrNull() }
}

fun recordUpdateCheckTime(context: Context) {
    PrefsStore.getInstance(context).prefs.edit {
        putLong("last_update_check", System.currentTimeMillis())
    }
}
