/*
 * Rewrites requests to two recognized image hosts so the server returns a resized WebP, with the
 * width taken from a fixed tier list based on the requested size. Other hosts, URLs already
 * carrying x-oss-process and GIFs pass through unchanged. A rewritten request also uses the new
 * URL as its memory and disk cache key, so each width tier is cached separately.
 */
package com.nortano.app.data.local

import android.util.Log
import coil.intercept.Interceptor
import coil.request.ImageResult
import coil.size.Dimension

class ResizingImageInterceptor : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val rawUrl = request.data.toString()
        // Matches the host with a case-insensitive substring test on the whole URL string.
        if (!rawUrl.contains("anymovies", ignoreCase = true) && !rawUrl.contains("aoneroom.com", ignoreCase = true)) {
            logDebug("skip (foreign host) $rawUrl")
            return chain.proceed(request)
        }

        // Already a resized OSS URL — don't double up
        if (rawUrl.contains("x-oss-process")) {
            logDebug("skip (already processed) $rawUrl")
            return chain.proceed(request)
        }

        // GIFs are passed through unchanged
        if (rawUrl.contains(".gif", ignoreCase = true)) {
            logDebug("skip (gif) $rawUrl")
            return chain.proceed(request)
        }

        // ── Resolve target width ────────────────────────────────────────────
        val reqW = (chain.size.width as? Dimension.Pixels)?.px ?: 0

        // Bucket to the smallest tier that fits; wider requests use the largest tier
        val w = if (reqW <= 0) {
            allowedWidths[1] // 240 when the width is not given in pixels
        } else {
            // A 300 px request picks 320, and a 2000 px request falls back to 1080.
            allowedWidths.firstOrNull { reqW <= it } ?: allowedWidths.last()
        }

        // ── Append OSS resize + WebP params ─────────────────────────────────
        val separator = if (rawUrl.contains('?')) "&" else "?"
        val newUrl = "$rawUrl${separator}x-oss-process=image/resize,w_$w/format,webp"

        val newRequest = request.newBuilder(request.context).data(newUrl).memoryCacheKey(newUrl).diskCacheKey(newUrl).build()
        logDebug("w_$w  ${rawUrl.takeLast(48)}")
        return chain.proceed(newRequest)
    }

    companion object {
        /** Width tiers for the OSS resize parameter */
        val allowedWidths = intArrayOf(160, 240, 320, 480, 720, 1080)

        /**
         * Logs only when the CdnImage tag is enabled for DEBUG.
         */
        fun logDebug(msg: String) {
            if (Log.isLoggable("CdnImage", Log.DEBUG)) Log.d("CdnImage", msg)
        }
    }
}
