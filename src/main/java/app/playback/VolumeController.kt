/*
 * Keeps a 0–200 volume level in step with the system music stream. Up to 100 the level maps onto
 * the stream's index range; above 100 the stream stays at maximum and a gain on the attached
 * VolumeAudioProcessor adds the rest. startObserving registers a settings observer and seeds the
 * level, setVolume persists and applies a level, and applyVolumeGain recomputes the gain. attach
 * may come before or after observing, since each path reapplies the gain once a processor exists.
 */
package app.playback

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.edit
import com.nortano.app.data.local.PrefsStore
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.roundToInt

/**
 * Owns player volume: stream-volume observation, the persisted volume level, and loudness
 * amplification above 100%.
 */
class VolumeController(context: Context) {
    val context: Context = context.applicationContext
    val audioManager: AudioManager =
        this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val prefs: PrefsStore = PrefsStore.get(this.context)
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Starts at -1 until observing begins, and setVolume then records each stream index it
     * targets.
     */
    var lastStreamVolume: Int = -1
    var volumeLevel: Int = 100
    var volumeProcessor: VolumeAudioProcessor? = null
    var player: ExoPlayer? = null
    var observing: Boolean = false
    var onVolumeChanged: ((Int) -> Unit)? = null
    val volumeObserver: StreamVolumeObserver = StreamVolumeObserver(this, handler)

    fun attach(newPlayer: ExoPlayer, processor: VolumeAudioProcessor) {
        player = newPlayer
        volumeProcessor = processor
        applyVolumeGain()
        onVolumeChanged?.invoke(volumeLevel)
    }

    fun startObserving() {
        if (observing) return
        observing = true
        lastStreamVolume = streamVolume
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, true, volumeObserver,
        )
        // A saved boost above 100 is kept only while the stream is already at maximum. Otherwise
        // the level is rebuilt from the stream, e.g. 10 of 15 gives 67, and setVolume overwrites
        // the saved value.
        val requested = prefs.prefs.getInt("volume_level", 100).coerceIn(0, 200)
        if (requested > 100 &&
            streamVolume >= maxStreamVolume
        ) {
            volumeLevel = requested
            applyVolumeGain()
            onVolumeChanged?.invoke(volumeLevel)
        } else {
            val percent = (streamVolume * 100f / maxStreamVolume.toFloat())
                .roundToInt()
                .coerceIn(0, 100)
            setVolume(percent)
        }
    }

    fun stopObserving() {
        if (!observing) return
        observing = false
        context.contentResolver.unregisterContentObserver(volumeObserver)
    }

    val streamVolume: Int
        get() = runCatching { audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) }
            .getOrDefault(0)

    /**
     * Never below 1, so the percent division in startObserving cannot divide by zero.
     */
    val maxStreamVolume: Int
        get() = runCatching { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
            .getOrDefault(1)
            .coerceAtLeast(1)

    fun setVolume(percent: Int) {
        val clamped = percent.coerceIn(0, 200)
        volumeLevel = clamped

        val prefs = this.prefs.prefs
        prefs.edit { putInt("volume_level", clamped) }

        // On a fixed-volume device the stream is left alone and only the gain changes.
        if (!audioManager.isVolumeFixed) {
            // For a level of 50 with a maximum of 15, the result 7.5 rounds to index 8.
            val target = if (clamped <= 100) {
                (clamped / 100f * maxStreamVolume).roundToInt().coerceIn(0, maxStreamVolume)
            } else {
                maxStreamVolume
            }
            if (target != streamVolume) {
                runCatching { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
            }
            lastStreamVolume = target
        }

        applyVolumeGain()
        onVolumeChanged?.invoke(volumeLevel)
    }

    fun applyVolumeGain() {
        val processor = volumeProcessor ?: return

        val gain = if (audioManager.isVolumeFixed) {
            // A fixed-volume stream gets the whole level as gain.
            volumeLevel / 100f
        } else if (volumeLevel <= 100) {
            1f
        } else {
            (volumeLevel * 2f / 100f - 1f).coerceAtMost(3f)
        }
        processor.gain = gain.coerceIn(0f, 3f)
    }
}
