/*
 * One class gives its four fields a different meaning for each constructor: a preference string
 * with a one-time read cache, a QR bit-matrix reader, a QR segment-mode encoder, a disk-cache
 * editor, a spatializer check and a store with key sets. Each method casts value, cache and data
 * to what its constructor stored, so calling it on an instance built by another constructor throws
 * ClassCastException. The encoder path runs buildResult, which grows an edge graph through visit
 * and recordCandidate and picks the cheapest end edge. The reader path uses readVersion,
 * readFormatInfo and applyMask, all built on appendBit, and caches their results in cache and
 * data.
 */
package app.support

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.Spatializer
import android.opengl.Matrix
import b3.b0_2
import b3.f0_2
import com.google.android.gms.common.internal.h0_2
import d9.a1_2
import d9.t2_2
import firebase.installations.u_2
import hg.z_2
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import k2.p_2
import t.q_2
import y2.n_2

class QrEncoder {
    /**
     * Every constructor sets this once. It holds a preference key, a bit matrix, a 16-float array,
     * the text to encode, a key-set reference, a Context, a cache entry or a Spatializer.
     */
    val value: Any?
    var cache: Any? = null
    /**
     * Holds the owning store, the preference source, a listener or the disk cache, and for the
     * matrix reader the format result once readFormatInfo has run.
     */
    var data: Any? = null
    /**
     * This flag serves a different role per constructor: preference already loaded, matrix read
     * transposed, editor closed, large key set, or immersive audio reported.
     */
    var closed: Boolean = false

    constructor(store: a1_2, key: String) {
        data = store
        h0_2.e(key)
        value = key
    }

    constructor(matrix: ad.b_2) {
        val dimension = matrix.b
        // QR symbol sizes are 21 plus multiples of 4, so the size must be at least 21 and leave
        // remainder 1 modulo 4 (and 3 keeps the low two bits). For example 25 passes, while 23 and
        // 17 throw.
        if (dimension < 21 || (dimension and 3) != 1) {
            throw wc.f_2.a()
        }
        value = matrix
    }

    constructor() {
        // value and cache are 4x4 matrices in the 16-float layout used by android.opengl.Matrix.
        value = FloatArray(16)
        cache = FloatArray(16)
        data = b0_2()
    }

    constructor(text: String, charset: Charset, flag: Boolean, level: rd.b_2) {
        value = text
        closed = flag
        // cache becomes the encoder set read by visit and buildResult: its a field lists the
        // encoders and its b field is the preferred index.
        cache = ad.f_2(text, charset)
        data = level
    }

    constructor(store: mb.c_2, large: Boolean) {
        data = store
        cache = AtomicReference<Any?>(null)
        closed = large
        // Large stores pass 8192 to ib.d_2 and others pass 1024; the reference's mark starts
        // false.
        val keys = ib.d_2(if (large) 8192 else 1024)
        value = AtomicMarkableReference(keys, false)
    }

    constructor(context: Context, name: String, listener: t2_2, flag: Boolean) {
        value = context
        cache = name
        data = listener
        closed = flag
    }

    constructor(diskCache: DownloadTask, entry: CacheEntry) {
        data = diskCache
        value = entry
        // Holds one written flag per file of the entry, which getItem sets.
        cache = BooleanArray(2)
    }

    constructor(spatializer: Spatializer) {
        value = spatializer
        // closed is true when the spatializer reports any immersive level other than none, which
        // the platform defines as 0.
        closed = spatializer.immersiveAudioLevel != 0
    }

    /**
     * Adds every edge that starts at position i and follows previous. These are one BYTE edge per
     * usable encoder, then KANJI for one character, ALPHANUMERIC for up to two and NUMERIC for up
     * to three, each as far as canEncodeChar accepts the following characters.
     */
    fun visit(version: rd.f_2, edges: Array<Array<Array<td.d_2?>>>, i: Int, previous: td.d_2?) {
        val text = value as String
        val encoderSet = cache as ad.f_2
        val encoders = encoderSet.a
        var length = encoders.size
        var index = encoderSet.b
        // If the preferred encoder b can take this character, only that encoder is tried: b = 2
        // with a match gives length 3 and a single pass with index 2. If it cannot, or b is
        // negative, every encoder from 0 is tried.
        if (index >= 0) {
            val ch = text[i]
            if (encoders[index].canEncode(ch.toString())) {
                length = index + 1
            } else {
                index = 0
            }
        } else {
            index = 0
        }
        while (index < length) {
            val ch = text[i]
            if (encoders[index].canEncode(ch.toString())) {
                val byteMode = rd.d_2.BYTE
                recordCandidate(edges, i, td.d_2(this, byteMode, i, index, 1, previous, version))
            }
            index++
        }
        val kanjiChar = text[i]
        val kanji = rd.d_2.KANJI
        if (canEncodeChar(kanji, kanjiChar)) {
            recordCandidate(edges, i, td.d_2(this, kanji, i, 0, 1, previous, version))
        }
        val textLength = text.length
        val alphanumericChar = text[i]
        val alphanumeric = rd.d_2.ALPHANUMERIC
        if (canEncodeChar(alphanumeric, alphanumericChar)) {
            val next = i + 1
            // Two characters are grouped when a next one exists and also fits, so "AB" at i = 0
            // gives 2 and a final "A" gives 1.
            val count = if (next < textLength && canEncodeChar(alphanumeric, text[next])) 2 else 1
            recordCandidate(edges, i, td.d_2(this, alphanumeric, i, 0, count, previous, version))
        }
        val numericChar = text[i]
        val numeric = rd.d_2.NUMERIC
        if (canEncodeChar(numeric, numericChar)) {
            val next = i + 1
            val count: Int
            // An edge takes up to three digits: "123" gives 3, "12x" gives 2 and a lone digit
            // gives 1. Each index is checked against textLength before it is read.
            if (next < textLength && canEncodeChar(numeric, text[next])) {
                val afterNext = i + 2
                count = if (afterNext < textLength && canEncodeChar(numeric, text[afterNext])) 3 else 2
            } else {
                count = 1
            }
            recordCandidate(edges, i, td.d_2(this, numeric, i, 0, count, previous, version))
        }
    }

    /**
     * Turns the format's channel count into a channel mask, then asks the Spatializer whether
     * audio with that mask can be spatialized under the given attributes. The sample rate is
     * included when it is known.
     */
    fun canSpatialize(attributes: y2.c_2, format: n_2): Boolean {
        val mimeType = format.n
        var channelCount = format.C
        // Channel counts are adjusted for three formats before mapping: 16 for eac3-joc becomes
        // 12, -1 for iamf becomes 6, and 18 or 21 for ac4 become 24.
        if (mimeType == "audio/eac3-joc") {
            if (channelCount == 16) {
                channelCount = 12
            }
        } else if (mimeType == "audio/iamf") {
            if (channelCount == -1) {
                channelCount = 6
            }
        } else if (mimeType == "audio/ac4" && (channelCount == 18 || channelCount == 21)) {
            channelCount = 24
        }
        val channelMask = f0_2.p(channelCount)
        // A zero mask from f0_2.p ends the check with false, and the Spatializer is never asked.
        if (channelMask == 0) {
            return false
        }
        val builder = AudioFormat.Builder().setEncoding(2).setChannelMask(channelMask)
        val sampleRate = format.D
        // -1 marks an unset rate, and the builder then keeps its own default.
        if (sampleRate != -1) {
            builder.setSampleRate(sampleRate)
        }
        return (value as Spatializer).canBeSpatialized(attributes.a().b as AudioAttributes, builder.build())
    }

    /**
     * This runs under the DownloadTask lock, and a second commit throws. If the entry's
     * currentEditor is no longer this editor, completeEdit is skipped, but the editor still
     * becomes closed.
     */
    fun commit(success: Boolean) {
        val diskCache = data as DownloadTask
        synchronized(diskCache) {
            if (closed) {
                throw IllegalStateException("editor is closed")
            }
            if ((value as CacheEntry).currentEditor == this) {
                DownloadTask.completeEdit(diskCache, this, success)
            }
            closed = true
        }
    }

    /**
     * Shifts bits left one place and sets the new low bit when matrix.b reports the module; with
     * closed true the coordinates are swapped. For example bits 0b101 and a reported module give
     * 0b1011.
     */
    fun appendBit(i: Int, j: Int, bits: Int): Int {
        val matrix = value as ad.b_2
        if (if (closed) matrix.b(j, i) else matrix.b(i, j)) {
            return (bits shl 1) or 1
        }
        return bits shl 1
    }

    /**
     * Finds the cheapest mode sequence. edges[p][e][m] keeps the best edge ending at p for encoder
     * e and mode slot m. visit seeds position 0, every position reached below length is then
     * extended, and the lowest-cost edge at length wins, with ties keeping the first one found.
     */
    @Throws(a0.n_2::class)
    fun buildResult(version: rd.f_2): p_2 {
        val text = value as String
        val length = text.length
        val encoderSet = cache as ad.f_2
        val encoders = encoderSet.a
        val edges = Array(length + 1) { Array(encoders.size) { arrayOfNulls<td.d_2>(4) } }
        visit(version, edges, 0, null)
        for (i in 1..length) {
            for (j in encoders.indices) {
                for (k in 0 until 4) {
                    val edge = edges[i][j][k]
                    // The i < length guard stops extension at the end of the text; edges there are
                    // only compared below.
                    if (edge != null && i < length) {
                        visit(version, edges, i, edge)
                    }
                }
            }
        }
        var bestEncoder = -1
        var bestCost = Int.MAX_VALUE
        var bestMode = -1
        for (j in encoders.indices) {
            for (k in 0 until 4) {
                val edge = edges[length][j][k]
                if (edge != null) {
                    val cost = edge.f
                    if (cost < bestCost) {
                        bestEncoder = j
                        bestMode = k
                        bestCost = cost
                    }
                }
            }
        }
        // If no edge reaches the end, no mode covered the text, so this throws with the text in
        // the message.
        if (bestEncoder < 0) {
            throw a0.n_2(u_2.k("Internal error: failed to encode \"", text, "\""))
        }
        return p_2(this, version, edges[length][bestEncoder][bestMode])
    }

    /**
     * Under the DownloadTask lock, marks file index as written and returns the entry's dirty file
     * for it. It throws once the editor is closed.
     */
    fun getItem(index: Int): z_2 {
        val diskCache = data as DownloadTask
        return synchronized(diskCache) {
            if (closed) {
                throw IllegalStateException("editor is closed")
            }
            (cache as BooleanArray)[index] = true
            val path = (value as CacheEntry).dirtyFiles[index]
            val fileSystem = diskCache.fileSystem
            val file = path as z_2
            // Make sure the file exists before handing it out.
            if (!fileSystem.f(file)) {
                m7.f_2.a(fileSystem.k(file))
            }
            file
        }
    }

    fun readFormatInfo(): rd.c_2 {
        val parsed = data as rd.c_2?
        if (parsed != null) {
            return parsed
        }
        var second = 0
        var first = 0
        for (x in 0 until 6) {
            first = appendBit(x, 8, first)
        }
        var bits = appendBit(8, 7, appendBit(8, 8, appendBit(7, 8, first)))
        for (y in 5 downTo 0) {
            bits = appendBit(8, y, bits)
        }
        val dimension = (value as ad.b_2).b
        val stop = dimension - 7
        for (y in dimension - 1 downTo stop) {
            second = appendBit(8, y, second)
        }
        for (x in dimension - 8 until dimension) {
            second = appendBit(x, 8, second)
        }
        var info = rd.c_2.a(bits, second)
        // When rd.c_2.a returns null for the pair as read, both words are tried again XORed with
        // 0x5412.
        if (info == null) {
            info = rd.c_2.a(bits xor 0x5412, second xor 0x5412)
        }
        // data is stored even when both attempts returned null, so the check below throws and data
        // stays null.
        data = info
        if (info == null) {
            throw wc.f_2.a()
        }
        return info
    }

    /**
     * Sizes up to 41 give the version directly, for example 25 gives (25 - 17) / 4 = 2. Larger
     * symbols read an 18-bit block from one copy, then the other copy if the first is not
     * accepted. A candidate counts only if 4 * version + 17 equals the size, and the accepted one
     * is cached in cache.
     */
    fun readVersion(): rd.f_2 {
        val parsed = cache as rd.f_2?
        if (parsed != null) {
            return parsed
        }
        val dimension = (value as ad.b_2).b
        val provisional = (dimension - 17) / 4
        if (provisional <= 6) {
            return rd.f_2.c(provisional)
        }
        val stop = dimension - 11
        var secondBits = 0
        var firstBits = 0
        // First pass reads the block with swapped coordinates, the second one the other copy.
        for (j in 5 downTo 0) {
            for (i in dimension - 9 downTo stop) {
                firstBits = appendBit(i, j, firstBits)
            }
        }
        val first = rd.f_2.b(firstBits)
        if (first != null && first.a * 4 + 17 == dimension) {
            cache = first
            return first
        }
        for (i in 5 downTo 0) {
            for (j in dimension - 9 downTo stop) {
                secondBits = appendBit(i, j, secondBits)
            }
        }
        val second = rd.f_2.b(secondBits)
        if (second == null || second.a * 4 + 17 != dimension) {
            throw wc.f_2.a()
        }
        cache = second
        return second
    }

    /**
     * Does nothing before readFormatInfo has stored a result. After that it picks the mask from
     * q_2.m(8) by the result's b field and calls matrix.a(j, i), with the loop coordinates
     * swapped, on every module u_2.b selects.
     */
    fun applyMask() {
        if (data as rd.c_2? != null) {
            val mask = q_2.m(8)[(data as rd.c_2).b]
            val matrix = value as ad.b_2
            val dimension = matrix.b
            for (i in 0 until dimension) {
                for (j in 0 until dimension) {
                    if (u_2.b(mask, i, j)) {
                        matrix.a(j, i)
                    }
                }
            }
        }
    }

    /**
     * The preference is read only on the first call and cache is served after that, so later
     * writes to the key by other code are not seen. A missing key yields null.
     */
    fun getStoredString(): String? {
        if (!closed) {
            closed = true
            cache = (data as a1_2).E().getString(value as String, null)
        }
        return cache as String?
    }

    /**
     * apply writes in the background; setting cache right away keeps getStoredString returning the
     * new value.
     */
    fun setStoredString(str: String?) {
        val editor: SharedPreferences.Editor = (data as a1_2).E().edit()
        editor.putString(value as String, str)
        editor.apply()
        cache = str
    }

    companion object {
        /**
         * Each target position and encoder keep one edge per mode slot: ordinal 6 goes to slot 0,
         * 2 to slot 1, 1 to slot 2 and 4 to slot 3. An edge replaces the kept one only if it is
         * strictly cheaper, and any other ordinal throws.
         */
        @JvmStatic
        fun recordCandidate(edges: Array<Array<Array<td.d_2?>>>, i: Int, edge: td.d_2) {
            val slots = edges[i + edge.d][edge.c]
            val mode = edge.a
            val ordinal = mode.ordinal
            var slot = 2
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 4) {
                        if (ordinal != 6) {
                            throw IllegalStateException("Illegal mode $mode")
                        }
                        slot = 0
                    } else {
                        slot = 3
                    }
                } else {
                    slot = 1
                }
            }
            val existing = slots[slot]
            if (existing != null && existing.f <= edge.f) {
                return
            }
            slots[slot] = edge
        }

        /**
         * Ordinal 1 accepts only '0' to '9'. Ordinal 2 accepts characters below '`' whose entry in
         * td.b_2.a is not -1. Ordinal 4 accepts every character, ordinal 6 defers to td.b_2.b, and
         * any other ordinal returns false.
         */
        @JvmStatic
        fun canEncodeChar(mode: rd.d_2, c: Char): Boolean {
            val ordinal = mode.ordinal
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 4) {
                        if (ordinal != 6) {
                            return false
                        }
                        return td.b_2.b(c.toString())
                    }
                } else {
                    val table = td.b_2.a
                    if ((if (c < '`') table[c.code] else -1) == -1) {
                        return false
                    }
                }
            } else if (c < '0' || c > '9') {
                return false
            }
            return true
        }

        /**
         * Builds a rotation about the Y axis from source elements 8 and 10, normalized so that sin
         * and cos come from a unit vector. For example 3 and 4 give sin 0.6 and cos 0.8. If both
         * elements are 0, the entries become NaN.
         */
        @JvmStatic
        fun extractYawRotation(out: FloatArray, source: FloatArray) {
            Matrix.setIdentityM(out, 0)
            val z = source[10]
            val x = source[8]
            val norm = Math.sqrt((x * x + z * z).toDouble()).toFloat()
            val cos = source[10] / norm
            out[0] = cos
            val sin = source[8]
            out[2] = sin / norm
            out[8] = -sin / norm
            out[10] = cos
        }

        /**
         * A q_2.j result of 0 gives version 9, 1 gives 26, and any other value gives 40.
         */
        @JvmStatic
        fun largestVersionFor(sizeClass: Int): rd.f_2 {
            val ordinal = q_2.j(sizeClass)
            if (ordinal != 0) {
                if (ordinal != 1) {
                    return rd.f_2.c(40)
                }
                return rd.f_2.c(26)
            }
            return rd.f_2.c(9)
        }
    }
}
