/*
 * Scales every audio sample by gain inside a Media3 processing chain. onConfigure stores the input
 * encoding in channelCount. queueInput picks the float or 16-bit path from that stored value and
 * writes clipped, scaled samples into an output buffer of the same byte size.
 */
package app.playback

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

// Minimal in-process volume: scales samples. PCM16 and FLOAT input.
class VolumeAudioProcessor : BaseAudioProcessor() {
    /**
     * Volatile so another thread can change gain; queueInput copies it once per buffer.
     */
    @Volatile var gain = 1f
    var channelCount = 0
    override fun onConfigure(input: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Returning NOT_SET leaves the processor inactive, so other encodings pass through
        // unscaled.
        channelCount = input.encoding
        // Only 16-bit PCM (2) and float PCM (4) are handled.
        return if (input.encoding == 2 || input.encoding == 4) input else AudioProcessor.AudioFormat.NOT_SET
    }
    override fun queueInput(input: ByteBuffer) {
        if (!input.hasRemaining()) return
        val out = replaceOutputBuffer(input.remaining())
        val g = gain
        if (channelCount == 4) {
            val fin = input.order(ByteOrder.nativeOrder()).asFloatBuffer()
            while (fin.hasRemaining()) {
                out.putFloat((fin.get() * g).coerceIn(-1f, 1f))
            }
        } else {
            val inBuf = input.order(ByteOrder.nativeOrder()).asShortBuffer()
            while (inBuf.hasRemaining()) {
                // Results are rounded and clamped to the 16-bit range: sample 20000 at gain 2
                // gives 40000, which is stored as 32767.
                val s = (inBuf.get() * g).roundToInt()
                out.putShort(s.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            }
        }
        // Marking the input fully consumed and flipping the output makes the scaled bytes readable
        // downstream.
        input.position(input.limit())
        out.flip()
    }
}
