/*
 * Turns a compact hash string into a small blurred preview bitmap. getBlurHashBitmap checks the
 * length, looks in an LRU cache keyed by hash and height, and otherwise calls decode. decode reads
 * component counts, a scale and per-component colors through decodeBase83, then sums cosine basis
 * functions for each pixel, converting between sRGB and linear light with the two color helpers.
 */
package com.nortano.app.data.local

import android.graphics.Bitmap
import android.graphics.Color
import android.util.LruCache
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow

/** Decodes a BlurHash string into a Bitmap 32 pixels wide, caching the results. */
abstract class BlurHashDecoder {
    companion object {
        /**
         * Holds up to 96 bitmaps; each entry counts as one regardless of bitmap size.
         */
        val cache = LruCache<String, Bitmap>(96)

        fun getBlurHashBitmap(height: Int, hash: String?): Bitmap? {
            if (hash.isNullOrBlank() || hash.length < 6) return null
            // Includes the height in the key, such as "<hash>@32x20", because one hash decodes to
            // a different bitmap for each height.
            val key = "$hash@32x$height"
            cache.get(key)?.let { return it }
            // Decode failures give null and are not cached, so the same hash is tried again next
            // time.
            val bmp = runCatching { decode(height, hash) }.getOrNull()
            if (bmp != null) cache.put(key, bmp)
            return bmp
        }

        fun decode(height: Int, blurHash: String): Bitmap {
            val width = 32
            // The single size character sets the grid: value 21 gives numX = 4 and numY = 3, so
            // the hash must be 4 + 2·12 = 28 characters long.
            val numX = decodeBase83(0, 1, blurHash) % 9 + 1
            val numY = decodeBase83(0, 1, blurHash) / 9 + 1
            if (blurHash.length != 4 + 2 * numX * numY) throw IllegalArgumentException("bad blurhash length")
            val quantizedMax = decodeBase83(1, 2, blurHash)
            // Scale for every component after the first: quantizedMax 82 gives 83 / 166 = 0.5.
            val maxValue = (quantizedMax + 1) / 166f

            val colors = Array(numX * numY) { i ->
                if (i == 0) {
                    // Component 0 comes from characters 2 to 5 as packed 24-bit RGB converted to
                    // linear light. Each later component i uses the two characters starting at 4 +
                    // 2i, so i = 1 reads characters 6 and 7, as three base-19 digits (value / 361,
                    // value / 19 % 19, value % 19) each mapped to -1..1, squared with sign and
                    // scaled by maxValue.
                    val value = decodeBase83(2, 6, blurHash)
                    floatArrayOf(srgbToLinear(((value shr 16) and 255) / 255f), srgbToLinear(((value shr 8) and 255) / 255f), srgbToLinear((value and 255) / 255f))
                } else {
                    val value = decodeBase83(4 + i * 2, 6 + i * 2, blurHash)
                    floatArrayOf(
                        signedSquare((value / 361 - 9) / 9f) * maxValue,
                        signedSquare((value / 19 % 19 - 9) / 9f) * maxValue,
                        signedSquare((value % 19 - 9) / 9f) * maxValue
                    )
                }
            }

            val pixels = IntArray(width * height)
            for (y in 0 until height) for (x in 0 until width) {
                var r = 0f; var g = 0f; var b = 0f
                for (j in 0 until numY) for (i in 0 until numX) {
                    // Width is fixed at 32 while height comes from the caller, and each pixel sums
                    // every component weighted by its horizontal and vertical cosines.
                    val basis = cos(PI * x * i / width) * cos(PI * y * j / height)
                    val c = colors[i + j * numX]
                    r += c[0] * basis.toFloat(); g += c[1] * basis.toFloat(); b += c[2] * basis.toFloat()
                }
                pixels[x + y * width] = Color.rgb(linearToSrgbByte(r), linearToSrgbByte(g), linearToSrgbByte(b))
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }

        /**
         * Reads s[from until to] as a big-endian base-83 number, so "1A" gives 1·83 + 10 = 93. A
         * character outside the alphabet throws, which getBlurHashBitmap turns into null.
         */
        fun decodeBase83(from: Int, to: Int, s: String): Int {
            var v = 0
            for (i in from until to) {
                val digit = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#\$%*+,-./:;=?@[]^_`{|}~"
                    .indexOf(s[i])
                if (digit < 0) throw IllegalArgumentException("bad blurhash char")
                v = v * 83 + digit
            }
            return v
        }

        fun linearToSrgbByte(value: Float): Int {
            val clamped = value.coerceIn(0f, 1f)
            val srgb = if (clamped <= 0.0031308f) {
                clamped * 12.92f
            } else {
                1.055f * clamped.pow(0.41666666f) - 0.055f
            }
            // Clamping first keeps sums outside 0..1 in byte range, and adding 0.5 rounds to the
            // nearest byte.
            return (srgb * 255f + 0.5f).toInt().coerceIn(0, 255)
        }

        /**
         * Squares while keeping the sign: -0.5 gives -0.25 and 0.5 gives 0.25.
         */
        fun signedSquare(value: Float): Float = if (value < 0f) -1f * (-value * -value) else value * value

        fun srgbToLinear(value: Float): Float {
            return if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).pow(2.4f)
        }
    }
}
