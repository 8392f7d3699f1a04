/*
 * Exercises the detail screen's inline media3 player: start, pause, seek, volume boost and replay
 * for a movie, the backdrop hand-off, subtitle picking, up-next for series episodes, handing the
 * same ExoPlayer to PlayerActivity and back, and resuming from history. Playback runs
 * asynchronously against the backend rule, so each step waits through backend.until on the
 * player's state, while main-looper idling advances timers such as the up-next countdown. The
 * fragment and the full-screen activity share one player instance and its volume processor, which
 * the handover test checks by identity.
 */
package com.nortano.app.ui.detail

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import detail.DetailArgsBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The detail screen's inline player on media3 ExoPlayer, against the stand-in backend on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class InlinePlayerTest {
    @get:Rule val backend = StubBackend()
    private val main get() = shadowOf(Looper.getMainLooper())

    /**
     * Like the detail screen test's open, but it also returns the activity, which the full-screen
     * test needs to read started activities.
     */
    private fun open(item: MediaItem): Pair<MainActivity, DetailFragment> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController.navigate(R.id.detail, DetailArgsBuilder.argsFor(item))
        var f: DetailFragment? = null
        backend.until("detail") { f = a.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.filterIsInstance<DetailFragment>().firstOrNull(); f?.binding != null }
        return a to f!!
    }

    /**
     * Waits until the fragment's player reports STATE_READY; a null player keeps the wait going.
     */
    private fun started(f: DetailFragment) = backend.until("inline ready") { f.mediaPlayer?.playbackState == Player.STATE_READY }

    @Test
    fun theInlinePlayerStartsPausesSeeksBoostsAndReplaysAMovie() {
        val (_, f) = open(MediaItem("1001", "Iron Harbor", "Movie"))
        val b = f.binding!!
        started(f)
        // The inline player requests the 360 variant of the title's media.
        assertTrue("GET /media/1001-360.mp4" in backend.server.served)
        assertSame(f.mediaPlayer, b.inlinePlayer.player)
        b.inlinePlaySmall.performClick(); assertFalse(f.mediaPlayer!!.playWhenReady)
        // Setting progress alone does not seek; the stop-tracking callback does, and progress 500
        // is expected to land at 750 ms.
        b.inlineSeek.progress = 500; shadowOf(b.inlineSeek).onSeekBarChangeListener.onStopTrackingTouch(b.inlineSeek)
        assertEquals(750L, f.mediaPlayer!!.currentPosition)
        b.inlineVolume.performClick(); main.idle()
        // Breadth-first walk: each step replaces the current level with all children of its group
        // views and stops when a level is empty; flatten then yields every view in the dialog, so
        // the first SeekBar found is the volume bar.
        val bar = generateSequence(listOf(ShadowDialog.getLatestDialog().window!!.decorView)) { l -> l.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<SeekBar>().first()
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 160, true)
        // Moving the bar to 160 is expected to set gain 2.2 and tint the volume button with the
        // boost colour.
        assertEquals(2.2f, f.volume.volumeProcessor!!.gain, 0.001f)
        assertEquals(ContextCompat.getColor(f.requireContext(), R.color.volume_boost), b.inlineVolume.imageTintList!!.defaultColor)
        // A second click resumes playback, which then runs to its end.
        b.inlinePlaySmall.performClick(); assertTrue(f.mediaPlayer!!.playWhenReady)
        backend.until("ended") { f.mediaPlayer?.playbackState == Player.STATE_ENDED }
        // Replay appears only once the player has ended; clicking it hides it and playback starts
        // again.
        assertEquals(View.VISIBLE, b.inlineReplay.visibility)
        b.inlineReplay.performClick()
        assertEquals(View.GONE, b.inlineReplay.visibility)
        started(f)
    }

    @Test
    fun theBackdropShowsUntilTheInlinePlayerAppearsAndPlaysByItself() {
        val (_, f) = open(MediaItem("1004", "The Quiet Orbit", "Movie"))
        val b = f.binding!!
        // isShown requires the view and all its ancestors to be visible, so this checks that the
        // backdrop covers the player until it is ready.
        assertTrue(b.backdrop.isShown && !b.inlinePlayer.isShown)
        started(f)
        assertTrue(b.inlinePlayer.isShown && f.mediaPlayer!!.playWhenReady)
    }

    @Test
    fun theSubtitlesButtonListsTheTitlesCaptionsAndShowsThePickedOne() {
        val (_, f) = open(MediaItem("1005", "Village Gold", "Movie"))
        started(f); f.mediaPlayer!!.pause()
        // Waits until the player exposes two text track groups.
        backend.until("text tracks") { f.mediaPlayer!!.currentTracks.groups.count { it.type == C.TRACK_TYPE_TEXT } == 2 }
        f.requireView().findViewById<View>(R.id.vtResourceSubtitles)!!.performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // The picker lists Off first, then one entry per caption track; checked position 1 means
        // English is selected by default.
        assertEquals(listOf("Off", "English", "French"), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        assertEquals(1, picker.listView.checkedItemPosition)
        shadowOf(picker).clickOnItem(2)
        // The player applies the selection asynchronously, so the test waits until the single
        // selected text group has language "fr".
        backend.until("french shown") { f.mediaPlayer!!.currentTracks.groups.singleOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.getTrackFormat(0)?.language == "fr" }
    }

    @Test
    fun theLastEpisodeOfASeasonEndsWithReplayAndNoUpNext() {
        val (_, f) = open(MediaItem("2001", "Seoul Hearts", "TV"))
        val b = f.binding!!
        // Waits until up-next is visible and the episode strip has bound the holder at adapter
        // position 3.
        backend.until("up next offered") { b.inlineUpNext.isShown && b.episodeStrip.findViewHolderForAdapterPosition(3) != null }
        b.episodeStrip.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // With this data, playing episode 3 to its end offers replay and no up-next.
        backend.until("episode 3 ended") { f.playingEpisode == 3 && f.mediaPlayer?.playbackState == Player.STATE_ENDED }
        assertEquals(View.GONE to View.VISIBLE, b.inlineUpNext.visibility to b.inlineReplay.visibility)
    }

    @Test
    fun anEndedEpisodeShowsUpNextAndPlaysTheNextEpisodeAfterFiveSeconds() {
        val (_, f) = open(MediaItem("2001", "Seoul Hearts", "TV"))
        val b = f.binding!!
        // episodeNumber 2 means the next episode is known before playback ends.
        backend.until("next episode known") { f.episodeNumber == 2 }
        backend.until("ended") { f.mediaPlayer?.playbackState == Player.STATE_ENDED }
        assertEquals(View.VISIBLE, b.inlineUpNext.visibility)
        assertEquals("S01 E02", b.inlineUpNextEpisode.text.toString())
        // The label counts down from 5; idling 5 s of main-looper time lets the countdown finish
        // and start episode 2.
        assertEquals(f.getString(R.string.player_playing_next, 5), b.inlineUpNextLabel.text.toString())
        main.idleFor(Duration.ofSeconds(5))
        backend.until("episode 2") { f.playingEpisode == 2 && f.mediaPlayer?.playbackState == Player.STATE_READY }
    }

    @Test
    fun fullScreenTakesOverTheSamePlayerAndHandsItBackWithThePositionInHistory() {
        val (a, f) = open(MediaItem("1002", "Lagos After Dark", "Movie"))
        val b = f.binding!!
        started(f)
        val exo = f.mediaPlayer!!
        b.inlineFullscreen.performClick()
        // The full-screen view is started for a result, with PlayerActivity as the component.
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(PlayerActivity::class.java.name, sent.component!!.className)
        // Building the activity from the captured intent lets it attach to the fragment's existing
        // player instead of creating another one.
        val full = Robolectric.buildActivity(PlayerActivity::class.java, sent).setup()
        assertSame(exo, full.get().player)
        assertSame(exo, full.get().binding.playerView.player)
        assertSame(f.volume.volumeProcessor, full.get().volumeController.volumeProcessor)
        // While full screen holds the player, the inline view has none.
        assertNull(b.inlinePlayer.player)
        // Pausing before the seek fixes the position at 600 ms, which history must record.
        exo.pause(); exo.seekTo(600L)
        // Finishing and driving the lifecycle to destroy returns the player to the fragment, which
        // reattaches it to the inline view.
        full.get().finish(); full.pause().stop().destroy()
        assertSame(exo, f.mediaPlayer)
        assertSame(exo, b.inlinePlayer.player)
        val entry = com.nortano.app.data.local.LocalListStore.history.getInstance(a).loadEntries().single()
        assertEquals("1002" to 600L, entry.subjectId to entry.positionMs)
    }

    @Test
    fun playOnTheDetailScreenResumesWhereHistoryLeftOff() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        // Plays the title full screen first, with no detail fragment open, so that history gets a
        // saved position.
        val full = Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.newIntent(ctx, "1003", "Monsoon Wedding Bells", 0, 0, 0L, null, "Movie")).setup()
        backend.until("full loaded") { (full.get().player?.playbackState ?: 0) >= Player.STATE_READY }
        full.get().player!!.pause(); full.get().player!!.seekTo(900L)
        full.pause().stop().destroy()
        val (_, f) = open(MediaItem("1003", "Monsoon Wedding Bells", "Movie"))
        backend.until("inline player") { f.mediaPlayer != null }
        // The range allows for playback moving past 900 ms after the resume.
        assertTrue(f.mediaPlayer!!.currentPosition in 900L..1500L)
    }
}
