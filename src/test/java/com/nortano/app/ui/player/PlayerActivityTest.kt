package com.nortano.app.ui.player

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import app.playback.EpisodesSheet
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.data.local.PrefsStore
import com.sellania.movies.tv.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/** The full-screen player on media3 ExoPlayer, playing what the stand-in backend on 127.0.0.1 serves. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val backend = StubBackend()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun start(intent: Intent): ActivityController<PlayerActivity> = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    private fun title(id: String, type: String, season: Int = 0, episode: Int = 0) = start(PlayerActivity.newIntent(ctx, id, "T$id", season, episode, 0L, null, type))
    private fun ready(a: PlayerActivity) = backend.until("ready") { a.player?.playbackState == Player.STATE_READY }
    private fun click(a: PlayerActivity, id: Int) { a.findViewById<View>(id)!!.performClick(); main.idle() }

    @Test
    fun aMoviePlaysTheFreeTierStreamWithEnglishCaptionsAndLeavesItsPositionInHistory() {
        val c = title("1001", "Movie"); val a = c.get()
        ready(a)
        assertTrue("GET /media/1001-360.mp4" in backend.server.served)
        assertEquals("360P", a.binding.quality.text.toString())
        assertEquals(listOf("en", "fr"), a.subtitleTracks.map { it.language })
        assertEquals(0, a.selectedSubtitleIndex)
        backend.until("captions") { "GET /captions/1001.en.srt" in backend.server.served }
        a.player!!.pause(); a.player!!.seekTo(700L); main.idle()
        c.pause()
        val entry = LocalListStore.history.getInstance(a).loadEntries().single()
        assertEquals(listOf("1001", "T1001", "MOVIE"), listOf(entry.subjectId, entry.title, entry.type))
        assertEquals(700L to 1500L, entry.positionMs to entry.durationMs)
    }

    @Test
    fun aDownloadedFilePlaysWithItsSidecarSubtitleWhichStaysOffWhenSubtitlesAreOff() {
        val video = File(ctx.filesDir, "movie.mp4").apply { writeBytes(URL(backend.server.url() + "/media/local.mp4").readBytes()) }
        File(ctx.filesDir, "movie.en.srt").writeText("1\n00:00:00,000 --> 00:00:01,000\nHello\n")
        PrefsStore.get(ctx).prefs.edit().putBoolean("subtitles_enabled", false).commit()
        val a = start(PlayerActivity.buildIntent(ctx, Uri.fromFile(video).toString(), "Movie", "720P", null)).get()
        backend.until("loaded") { (a.player?.playbackState ?: 0) >= Player.STATE_READY }
        assertEquals("720P", a.binding.quality.text.toString())
        assertEquals(video, a.videoFile)
        assertEquals(listOf("en" to "EN"), a.subtitleTracks.map { it.language to it.label })
        assertEquals(-1, a.selectedSubtitleIndex)
        assertTrue(C.TRACK_TYPE_TEXT in a.player!!.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun aDownloadedFileGetsItsTitlesEnglishSubtitleSavedBesideIt() {
        val video = File(ctx.filesDir, "orbit.mp4").apply { writeBytes(URL(backend.server.url() + "/media/local.mp4").readBytes()) }
        val a = start(PlayerActivity.buildIntent(ctx, Uri.fromFile(video).toString(), "The Quiet Orbit", "720P", "1004-720")).get()
        val saved = File(ctx.filesDir, "orbit.en.srt")
        backend.until("subtitle saved") { saved.exists() && saved.length() > 0 }
        assertTrue("The Quiet Orbit" in saved.readText())
        assertEquals(listOf("en", "fr"), a.subtitleTracks.map { it.language })
        assertTrue(a.hasSubtitleCached("en"))
    }

    @Test
    fun doubleTapsOnThePictureSeekForwardAndBack() {
        val a = title("1006", "Movie").get()
        ready(a); a.player!!.pause(); main.idle()
        val v = a.binding.playerView; val at = IntArray(2).also { v.getLocationOnScreen(it) }
        fun tap(action: Int, x: Float, t: Long) = a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, at[0] + x, at[1] + v.height * 0.3f, 0))
        fun doubleTap(x: Float, t: Long) { tap(0, x, t); tap(1, x, t + 30); tap(0, x, t + 120); tap(1, x, t + 150); main.idle() }
        doubleTap(v.width * 0.9f, 1000L)
        assertEquals(a.player!!.duration.toDouble(), a.player!!.currentPosition.toDouble(), 1.0)
        doubleTap(v.width * 0.1f, 3000L)
        assertEquals(0L, a.player!!.currentPosition)
    }

    @Test
    fun theSubtitlePickerSwitchesCaptionsOffAndToAnotherLanguage() {
        val a = title("1001", "Movie").get()
        ready(a)
        backend.until("text tracks") { a.player!!.currentTracks.groups.count { it.type == C.TRACK_TYPE_TEXT } == 2 }
        click(a, R.id.cc)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(3, picker.listView.adapter.count)
        shadowOf(picker).clickOnItem(2); main.idle()
        assertEquals("fr", a.player!!.trackSelectionParameters.overrides.keys.single().getFormat(0).language)
        click(a, R.id.cc)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); main.idle()
        assertTrue(C.TRACK_TYPE_TEXT in a.player!!.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun theLanguagesButtonSwitchesToAnotherAudioVersionOfTheTitle() {
        val a = title("1001", "Movie").get()
        ready(a)
        backend.until("versions") { "GET /api/v1/onstream-client/media-resources" in backend.server.served }
        main.idle()
        click(a, R.id.vtAudio)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val rows = picker.listView.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
        assertEquals("Hindi", rows.last())
        shadowOf(picker).clickOnItem(rows.size - 1)
        backend.until("other version playing") { "GET /media/1003-360.mp4" in backend.server.served && a.player?.playbackState == Player.STATE_READY }
    }

    @Test
    fun verticalDragsSetBrightnessOnTheLeftAndTheBoostedVolumeOnTheRight() {
        val a = title("1005", "Movie").get()
        ready(a); a.player!!.pause(); main.idle()
        val v = a.binding.playerView; val at = IntArray(2).also { v.getLocationOnScreen(it) }
        fun drag(x: Float, t: Long) = listOf(0 to 0.5f, 2 to 0.4f, 2 to 0.2f, 2 to 0f, 1 to 0f).forEachIndexed { i, (action, y) ->
            a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 40L, action, at[0] + x, at[1] + v.height * y, 0)) }
        val before = a.volumeController.volumeLevel
        drag(v.width * 0.9f, 1000L); main.idle()
        assertEquals(minOf(200, before + 60), a.volumeController.volumeLevel)
        drag(v.width * 0.1f, 3000L); main.idle()
        assertEquals(1f, a.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun theControlsPlayPauseSeekLockAndGoBackWithThePosition() {
        val a = title("1002", "Movie").get()
        ready(a); a.player!!.pause(); main.idle()
        click(a, R.id.playSmall); assertTrue(a.player!!.playWhenReady)
        click(a, R.id.playSmall); assertFalse(a.player!!.playWhenReady)
        click(a, R.id.forward); assertEquals(1500.0, a.player!!.currentPosition.toDouble(), 1.0)
        click(a, R.id.rewind); assertEquals(0L, a.player!!.currentPosition)
        click(a, R.id.lock); assertTrue(a.locked)
        click(a, R.id.lockedBadge); assertFalse(a.locked)
        click(a, R.id.fit); assertEquals(3, a.binding.playerView.resizeMode)
        click(a, R.id.back)
        assertTrue(a.isFinishing)
        assertEquals(0L, shadowOf(a).resultIntent.getLongExtra("position_ms", -1L))
    }

    @Test
    fun theQualityMenuOffersAutoAndTheSourcesUnderTheFreeCapAndKeepsTheChoice() {
        val a = title("1003", "Movie").get()
        ready(a)
        click(a, R.id.quality)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf(a.getString(R.string.quality_auto), "360P · 143MB"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(menu.getItem(1))
        assertEquals(1, PrefsStore.get(a).qualityMode())
        backend.until("reloaded") { !a.busy && a.player?.playbackState == Player.STATE_READY }
        assertEquals(2, a.currentIndex)
    }

    @Test
    fun anEndedEpisodeShowsTheNextEpisodeCardAndPlaysItAfterTheCountdown() {
        val a = title("2002", "TV", 1, 1).get()
        assertEquals(View.VISIBLE, a.binding.episodeChip.visibility)
        backend.until("next episode known") { a.pendingEpisode == 2 }
        backend.until("ended") { a.player?.playbackState == Player.STATE_ENDED }
        assertEquals(View.VISIBLE, a.binding.nextEpisodeCard.visibility)
        assertEquals("S01 E02", a.binding.nextEpisodeLabel.text.toString())
        assertEquals(a.getString(R.string.player_playing_next, 5), a.binding.nextEpisodeCountdown.text.toString())
        main.idleFor(Duration.ofSeconds(5))
        backend.until("episode 2") { a.episode == 2 && a.player?.playbackState == Player.STATE_READY }
        assertEquals(View.GONE, a.binding.nextEpisodeCard.visibility)
        click(a, R.id.episodeChip)
        assertTrue(a.supportFragmentManager.findFragmentByTag("EpisodesSheet") is EpisodesSheet)
    }

    @Test
    fun aStreamTheServerDoesNotHaveEndsInAnErrorToast() {
        val a = start(PlayerActivity.buildIntent(ctx, backend.server.url() + "/nothing.mp4", "Gone", "360P", null)).get()
        backend.until("error") { a.player?.playerError != null }
        assertEquals(a.getString(R.string.player_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theVolumeGoesTo200PercentWithTheBoostInTheAudioChainAndIsKept() {
        val a = title("1004", "Movie").get()
        a.applyVolume(160)
        assertEquals(2.2f, a.volumeController.volumeProcessor!!.gain, 0.001f)
        assertEquals(160, PrefsStore.get(a).prefs.getInt("volume_level", 0))
        assertEquals(View.VISIBLE, a.binding.volumeHud.visibility)
        assertEquals(a.getString(R.string.player_volume_value, 160), a.binding.volumeText.text.toString())
        a.applyVolume(50)
        assertEquals(1f, a.volumeController.volumeProcessor!!.gain, 0f)
    }

    @Test
    fun pictureInPictureTogglesPlaybackFromItsActionAndTvKeysSeek() {
        val a = title("1005", "Movie").get()
        ready(a); a.player!!.pause(); main.idle()
        a.onPictureInPictureModeChanged(true, Configuration())
        assertFalse(a.binding.playerView.useController)
        a.sendBroadcast(Intent("com.sellania.mobile.PIP_PLAY_PAUSE").setPackage(a.packageName)); main.idle()
        assertTrue(a.player!!.playWhenReady)
        a.onPictureInPictureModeChanged(false, Configuration())
        a.player!!.pause()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)); main.idle()
        assertEquals(500L, a.player!!.currentPosition)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND)); main.idle()
        assertEquals(0L, a.player!!.currentPosition)
    }
}
