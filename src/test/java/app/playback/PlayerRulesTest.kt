/*
 * Checks the player's rules apart from real playback. SourceSelector.pickSource returns the index
 * of the source to play for a target height, and PremiumAccess.showSource hides sources above
 * 480p. PlayerControlsClickListener steps speed and resize mode through cyclic lists on a live
 * PlayerActivity. VolumeController turns a volume level into the gain that VolumeAudioProcessor
 * applies to 16-bit PCM.
 */
package app.playback

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.ui.AspectRatioFrameLayout
import app.feed.StreamSource
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.PremiumAccess
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The player's rules: source choice with the free tier's 480p cap, speed and resize steps, volume boost gain. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @get:Rule val backend = StubBackend()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Each source carries only its height and a local URL built from it; format is left null.
     */
    private fun sources(vararg h: Int) = h.map { StreamSource("http://127.0.0.1/$it.mp4", it, format = null) }

    @Test
    fun theFreeTierPlaysTheTallestSourceUnder480pAndTheSelectorsOwnRulesDecideTheRest() {
        // With target 0, the 480 source at index 2 wins, the tallest at or under the cap. A 360
        // target picks index 3, and even a 720 target gets the 480 source at index 1.
        assertEquals(2, SourceSelector.pickSource(0, sources(1080, 720, 480, 360)))
        assertEquals(3, SourceSelector.pickSource(360, sources(1080, 720, 480, 360)))
        assertEquals(1, SourceSelector.pickSource(720, sources(1080, 480)))
        // showSource agrees with the cap: the 720 source is hidden and the 480 one is shown.
        assertEquals(listOf(false, true), sources(720, 480).map { PremiumAccess.showSource(it) })
        // Nothing under the cap while the entitlement is unknown: tallest up to 720, else shortest; a target picks the nearest.
        assertEquals(1, SourceSelector.pickSource(0, sources(1080, 720)))
        assertEquals(0, SourceSelector.pickSource(0, sources(1080, 2160)))
        // With target 1000 and sources 720 and 1080, 1080 is 80 away and 720 is 280 away, so index
        // 1 is picked.
        assertEquals(1, SourceSelector.pickSource(1000, sources(720, 1080)))
    }

    @Test
    fun speedAndResizeStepThroughTheirListsAndWrapAround() {
        val a = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.newIntent(ctx, "1001", "Iron Harbor", 0, 0, 0L, null, "Movie")).setup().get()
        // Each click of a listener built with 12 advances the speed one step from the starting 1×;
        // six clicks come back round to 1×.
        val speeds = (1..6).map { PlayerControlsClickListener(a, 12).onClick(null); a.player!!.playbackParameters.speed }
        assertEquals(listOf(1.25f, 1.5f, 2f, 0.5f, 0.75f, 1f), speeds)
        assertEquals("1\u00d7", a.binding.speed.text.toString())
        // Three clicks of the listener built with 11 pass through fill and zoom and back to fit.
        val modes = (1..3).map { PlayerControlsClickListener(a, 11).onClick(null); a.binding.playerView.resizeMode }
        assertEquals(listOf(AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT), modes)
    }

    @Test
    fun theBoostGainGrowsAbove100PercentUpTo3xAndClipsSamples() {
        val vc = VolumeController(ctx); val p = VolumeAudioProcessor(); vc.volumeProcessor = p
        // Levels up to 100 keep gain 1.0. Above 100, gain = 1 + (level − 100) / 50, so 120 gives
        // 1.4, 150 gives 2.0 and 200 gives 3.0.
        assertEquals(listOf(100, 100, 140, 200, 300), listOf(50, 100, 120, 150, 200).map { vc.setVolume(it); Math.round(p.gain * 100) })
        // 250 is clamped to the top level, 200.
        vc.setVolume(250); assertEquals(200, vc.volumeLevel)
        p.gain = 2f
        // Calling configure and then flush makes the processor ready to take 16-bit mono input.
        p.configure(AudioProcessor.AudioFormat(8000, 1, C.ENCODING_PCM_16BIT)); p.flush()
        assertTrue(p.isActive)
        p.queueInput(ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).putShort(20000).putShort(-100).flip() as ByteBuffer)
        val out = p.output.order(ByteOrder.nativeOrder())
        // At gain 2, 20000 would become 40000, beyond the 16-bit range, so it clips to 32767; −100
        // becomes −200.
        assertEquals(listOf<Short>(32767, -200), listOf(out.short, out.short))
        // A 24-bit format leaves a new processor inactive.
        assertFalse(VolumeAudioProcessor().apply { configure(AudioProcessor.AudioFormat(8000, 1, C.ENCODING_PCM_24BIT)) }.isActive)
    }
}
