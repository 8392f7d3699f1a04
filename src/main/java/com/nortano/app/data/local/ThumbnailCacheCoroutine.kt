/*
 * Loads a video thumbnail on the IO dispatcher and caches it. Builds DataStore edit lambdas that
 * set or clear one preference and then hand the preferences to a target.
 */
package com.nortano.app.data.local

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Size
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.PreferenceTarget

suspend fun loadThumbnail(key: String, context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
    var thumb: Bitmap? = try {
        // The 240x240 system thumbnail is tried first. Any failure yields null rather than an
        // exception.
        context.contentResolver.loadThumbnail(uri, Size(240, 240), null)
    } catch (e: Throwable) {
        null
    }
    // Fall back to the first video frame when no system thumbnail is available
    if (thumb == null) {
        thumb = try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                retriever.getFrameAtTime(0)
            } finally {
                // A release failure is ignored so it cannot discard a frame that was already read.
                try {
                    retriever.release()
                } catch (e: Throwable) {
                }
            }
        } catch (e: Throwable) {
            null
        }
    }
    // Only a non-null bitmap is cached under key. The bitmap, or null, is returned.
    thumb?.also { MemoryCache.cache.put(key, it) }
}

fun <T> updatePreference(
    key: Preferences.Key<T>,
    value: T?,
    target: PreferenceTarget
): suspend (MutablePreferences) -> Unit = { prefs ->
    if (value != null) {
        // A null value removes the key instead. In both cases target.apply then receives the
        // edited prefs.
        prefs[key] = value
    } else {
        prefs.remove(key)
    }
    target.apply(prefs)
}
