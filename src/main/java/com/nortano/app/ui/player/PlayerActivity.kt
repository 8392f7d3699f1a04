/*
 * Full-screen player: plays a title's stream (resolved per season and episode) or a local file on
 * a media3 ExoPlayer, with the overlay controls, gestures, volume boost and up-next card wired to
 * the app.playback helpers.
 */
package com.nortano.app.ui.player

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.downloads.ResumeSeekJob
import app.downloads2.ActionMenuListener
import app.feed.Caption
import app.feed.FeedRepository
import app.feed.StreamListLoader
import app.feed.StreamSource
import app.playback.AudioTrackOption
import app.playback.PlayerControlsClickListener
import app.playback.PlayerGestureListener
import app.playback.PlayerListener
import app.playback.SourceLoader
import app.playback.SourceSelector
import app.playback.TrackMenuClickListener
import app.playback.VolumeAudioProcessor
import app.playback.VolumeController
import app.playback.fileDownloadCoroutine
import app.runnables.CaseRunnable
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.domain.model.HistoryEntry
import com.sellania.mobile.Bridge
import com.sellania.mobile.CinemaControls
import com.sellania.mobile.Pip
import com.sellania.mobile.PlayerAds
import com.sellania.mobile.PlayerChrome
import com.sellania.mobile.PlayerInteraction
import com.sellania.mobile.SharedCinema
import com.sellania.mobile.TvEdition
import com.sellania.movies.tv.R
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Plays one title at a time on at most one ExoPlayer. The player is either built here with a
 * VolumeAudioProcessor or supplied by SharedCinema.attach. Streams are resolved per season and
 * episode by loadEpisode and started by startPlayback. The history position is saved on every
 * pause.
 */
class PlayerActivity : AppCompatActivity() {
    lateinit var binding: ActivityPlayerBinding
    /**
     * Null until a player is built or attached, and again after release in onDestroy. The methods
     * here that need it return early or fall back when it is null.
     */
    @JvmField var player: ExoPlayer? = null
    lateinit var volumeController: VolumeController
    val volume: VolumeController get() = volumeController
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The up-next card's pending task on mainHandler; applyPendingEpisode cancels and clears it.
     */
    @JvmField var hideOverlayTask: Runnable? = null
    /**
     * pendingEpisode above 0 marks a queued next episode. applyPendingEpisode loads it with
     * pendingSeason and resets it to 0.
     */
    @JvmField var pendingSeason = 0
    @JvmField var pendingEpisode = 0
    @JvmField var hideEpisodeInfo = false
    /**
     * Index into RESIZE_MODES; the starting value 0 is fit.
     */
    @JvmField var resizeModeIndex = 0
    /**
     * Starts at the 1× entry, which is index 2.
     */
    @JvmField var speedIndex = SPEED_STEPS.indexOf(1f)
    @JvmField var subjectId: String? = null
    @JvmField var subjectType: String? = null
    @JvmField var season = 0
    @JvmField var episode = 0
    /**
     * Sources of the current episode; currentIndex points at the one playing.
     */
    @JvmField var episodes: List<StreamSource> = emptyList()
    @JvmField var currentIndex = 0
    @JvmField var subtitleTracks: List<Caption> = emptyList()
    @JvmField var selectedSubtitleIndex = -1
    @JvmField var videoFile: File? = null
    @JvmField var touchStartY = 0f
    @JvmField var startVolume = 0
    @JvmField var dimLevel = 0f
    @JvmField var isBrightnessGesture = false
    @JvmField var isSwiping = false
    @JvmField var overlayHidden = false
    @JvmField var locked = false
    /**
     * True while loadEpisode's stream lookup is in flight.
     */
    @JvmField var busy = false
    @JvmField val repository = FeedRepository()
    /**
     * The client is created only on first access.
     */
    val lazyState: Lazy<OkHttpClient> = lazy { OkHttpClient() }
    /** Start position for the first load only. */
    private var startPositionMs = 0L
    /**
     * Posted by showVolumeHud 1.2 s after each change, with any earlier post cancelled first.
     */
    private val hideHud = CaseRunnable(this, 11)

    val qualityView: TextView? get() = binding.quality

    companion object {
        /**
         * resizeModeIndex picks from this list, in the order fit, fill, zoom.
         */
        @JvmField val RESIZE_MODES = listOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        )
        @JvmField val SPEED_STEPS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

        /**
         * onCreate reads these extras back. Without a uri extra, the streams are resolved from
         * subject_id, season and episode.
         */
        @JvmStatic
        fun newIntent(
            ctx: Context, id: String, title: String?, season: Int, episode: Int, positionMs: Long,
            posterUrl: String?, type: String?,
        ): Intent = Intent(ctx, PlayerActivity::class.java)
            .putExtra("subject_id", id).putExtra("title", title).putExtra("season", season)
            .putExtra("episode", episode).putExtra("position_ms", positionMs)
            .putExtra("poster_url", posterUrl).putExtra("media_type", type)

        /** Plays a downloaded or local file, given as a uri string. */
        @JvmStatic
        fun buildIntent(ctx: Context, url: String, title: String?, quality: String?, resourceId: String?): Intent =
            Intent(ctx, PlayerActivity::class.java).putExtra("uri", url).putExtra("title", title)
                .putExtra("quality", quality).putExtra("resource_id", resourceId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        subjectId = intent.getStringExtra("subject_id")
        subjectType = intent.getStringExtra("media_type")
        season = intent.getIntExtra("season", 0)
        episode = intent.getIntExtra("episode", 0)
        startPositionMs = intent.getLongExtra("position_ms", 0L)
        binding.title.text = intent.getStringExtra("title")
        // The episode chip shows only for the type "TV", matched case-insensitively.
        binding.episodeChip.visibility = if ("TV".equals(subjectType, true)) View.VISIBLE else View.GONE
        volumeController = VolumeController(this)
        // Each level change redraws the HUD on a 0–200 scale. The cinema volume display is skipped
        // while a swipe is in progress.
        volumeController.onVolumeChanged = { level ->
            binding.volumeIcon.setImageResource(R.drawable.ic_player_volume)
            binding.volumeProgress.max = 200
            binding.volumeProgress.progress = level
            binding.volumeText.text = getString(R.string.player_volume_value, level)
            if (!isSwiping) PlayerInteraction.showCinemaVolume(this)
        }
        // If SharedCinema supplies a player, none is built here and volumeController is never
        // attached to a processor.
        if (!SharedCinema.attach(this)) {
            val processor = VolumeAudioProcessor()
            // The overridden audio sink puts this processor in the audio path, so the controller
            // attached below can act on it.
            val renderers = object : DefaultRenderersFactory(this) {
                override fun buildAudioSink(context: Context, floatOutput: Boolean, playbackParams: Boolean) =
                    DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(processor)).build()
            }
            val exo = ExoPlayer.Builder(this, renderers).build()
            player = exo
            binding.playerView.player = exo
            exo.addListener(PlayerListener(this))
            volumeController.attach(exo, processor)
        }
        // Each control id maps to a code that PlayerControlsClickListener receives. findViewById
        // with !! throws if any of these ids is missing from the layout.
        val clicks = mapOf(
            R.id.back to 0, R.id.episodeChip to 1, R.id.quality to 2, R.id.cc to 3, R.id.settings to 4,
            R.id.lockedBadge to 5, R.id.rewind to 6, R.id.upNext to 7, R.id.nextEpisodeDismiss to 8,
            R.id.forward to 9, R.id.playSmall to 10, R.id.fit to 11, R.id.speed to 12, R.id.lock to 13,
            R.id.volumeButton to 14,
        )
        for ((id, code) in clicks) findViewById<View>(id)!!.setOnClickListener(PlayerControlsClickListener(this, code))
        binding.playerView.setOnTouchListener(PlayerGestureListener(this, ViewConfiguration.get(this).scaledTouchSlop))
        // The overlay follows the controller's visibility but stays hidden while overlayHidden is
        // set.
        binding.playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
            binding.overlayView.visibility = if (v == View.VISIBLE && !overlayHidden) View.VISIBLE else View.GONE
        })
        // A pick from the episodes sheet reloads at source index 0. Keys missing from the result
        // keep the current season and episode.
        supportFragmentManager.setFragmentResultListener("episodes", this) { _, result ->
            loadEpisode(0, subjectType, result.getInt("season", season), result.getInt("episode", episode))
        }
        updateResizeMode()
        PlayerChrome.bind(this)
        Pip.attach(this)
        // When this returns true, onCreate stops before any source is loaded.
        if (SharedCinema.suppressInitialResolve(this)) return
        val uri = intent.getStringExtra("uri")
        if (uri != null) {
            binding.quality.text = intent.getStringExtra("quality")
            // The height is the digits of the quality label: "1080p" gives 1080. A null label, or
            // one with no digits, gives 0.
            val height = intent.getStringExtra("quality")?.filter { it.isDigit() }?.toIntOrNull() ?: 0
            val source = StreamSource(uri, height, format = null, resourceId = intent.getStringExtra("resource_id"))
            episodes = listOf(source)
            // A local file becomes a one-entry episodes list, played from the intent's start
            // position.
            startPlayback(source, startPositionMs)
        } else {
            loadEpisode(0, subjectType, season, episode)
        }
    }

    /** Resolves the streams of one season/episode and plays the source at index (or the preferred one). */
    fun loadEpisode(index: Int, type: String?, season: Int, episode: Int) {
        // Without a subject id there is nothing to resolve, so the call does nothing.
        val id = subjectId ?: return
        subjectType = type
        this.season = season
        this.episode = episode
        busy = true
        lifecycleScope.launch {
            // Any failure of the lookup becomes an empty list, which ends in the error toast
            // below.
            val list = runCatching { StreamListLoader(season, episode, repository, id).load() }.getOrDefault(emptyList())
            busy = false
            // The lookup may outlast the screen; an activity that is closing gets no new source.
            if (isFinishing || isDestroyed) return@launch
            episodes = list
            val store = PrefsStore.get(this@PlayerActivity)
            // Quality mode 0 picks by the preferred quality; any other mode uses the caller's
            // index. An out-of-range pick falls back to the first source.
            val pick = if (store.qualityMode() == 0) SourceSelector.pickSource(store.preferredQuality(), list) else index
            val stream = list.getOrNull(pick) ?: list.firstOrNull()
            if (stream == null) {
                android.widget.Toast.makeText(this@PlayerActivity, R.string.player_error, android.widget.Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Found again with indexOf, so currentIndex is correct even after the fallback.
            currentIndex = list.indexOf(stream)
            // The intent's start position is used once, so later episodes start from 0.
            val position = startPositionMs
            startPositionMs = 0L
            startPlayback(stream, position)
            if ("TV".equals(type, true)) ResumeSeekJob(this@PlayerActivity, season, id, episode, 1).run()
        }
    }

    fun startPlayback(stream: StreamSource, positionMs: Long) {
        val exo = player ?: return
        binding.quality.text = stream.qualityLabel
        // Loading runs in a coroutine, so this returns before the source is prepared.
        lifecycleScope.launch { SourceLoader(stream, this@PlayerActivity, exo, positionMs).load() }
    }

    fun setLocked(value: Boolean) {
        CinemaControls.setLocked(this, value)
        binding.overlayView.visibility = if (value) View.GONE else View.VISIBLE
    }

    fun seekBy(deltaMs: Long) {
        val exo = player ?: return
        val duration = exo.duration
        // Clamped to 0..duration, and the upper bound is skipped while the duration is unknown
        // (not positive). At 5 s, a -10 s seek lands on 0.
        var target = (exo.currentPosition + deltaMs).coerceAtLeast(0L)
        if (duration > 0) target = target.coerceAtMost(duration)
        exo.seekTo(target)
        binding.controls.show()
    }

    fun applyPendingEpisode() {
        // The card is cancelled and hidden even when no episode is queued.
        hideOverlayTask?.let { mainHandler.removeCallbacks(it) }
        hideOverlayTask = null
        binding.nextEpisodeCard.visibility = View.GONE
        if (pendingEpisode <= 0) return
        val next = pendingEpisode
        // Cleared before loading so a repeated call cannot load the same episode twice.
        pendingEpisode = 0
        loadEpisode(0, subjectType, pendingSeason, next)
    }

    fun updateResizeMode() {
        binding.playerView.resizeMode = RESIZE_MODES[resizeModeIndex]
    }

    fun updateSpeed() {
        val speed = SPEED_STEPS[speedIndex]
        player?.setPlaybackSpeed(speed)
        // Whole speeds drop the decimals: 1f shows "1×", while 1.25f shows "1.25×".
        binding.speed.text = (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()) + "\u00d7"
    }

    fun showSubtitleMenu() {
        val exo = player ?: return
        val menu = PopupMenu(this, binding.cc)
        // Item 0 turns subtitles off; track i gets item id i + 1. A track with no label is listed
        // by its language.
        menu.menu.add(0, 0, 0, R.string.player_subs_off)
        subtitleTracks.forEachIndexed { i, c -> menu.menu.add(0, i + 1, i + 1, c.label ?: c.language) }
        menu.setOnMenuItemClickListener(ActionMenuListener(6, this, exo))
        menu.show()
    }

    fun showAudioMenu(tracks: List<AudioTrackOption>) {
        val exo = player ?: return
        val menu = PopupMenu(this, binding.trackButton)
        tracks.forEachIndexed { i, t ->
            menu.menu.add(0, i, i, t.label).apply { isCheckable = true; isChecked = t.group.isTrackSelected(t.index) }
        }
        menu.setOnMenuItemClickListener(TrackMenuClickListener(tracks, exo, this))
        menu.show()
    }

    fun finishWithResult() {
        // DetailFragment's result callback resumes inline only when position_ms is above 0.
        // Without a player, the position sent is 0.
        setResult(RESULT_OK, Intent().putExtra("position_ms", player?.currentPosition ?: 0L)
            .putExtra("season", season).putExtra("episode", episode))
        finish()
    }

    fun qualityAnchor(): View? = binding.quality

    fun showVolumeHud() {
        binding.volumeHud.visibility = View.VISIBLE
        mainHandler.removeCallbacks(hideHud)
        // Removing first restarts the 1.2 s timer, so rapid changes keep the HUD visible.
        mainHandler.postDelayed(hideHud, 1200L)
    }

    fun applyVolume(level: Int) {
        volumeController.setVolume(level)
        showVolumeHud()
    }

    fun findViewByName(name: String): View? {
        // getIdentifier returns 0 for an unknown name, which is mapped to null here.
        val id = resources.getIdentifier(name, "id", packageName)
        return if (id == 0) null else findViewById(id)
    }

    /**
     * For movie.mp4 and "en", this gives movie.en.srt in the same folder.
     */
    private fun subtitleFile(video: File, language: String) = File(video.parentFile, "${video.nameWithoutExtension}.$language.srt")

    /**
     * False when no video file is set.
     */
    fun hasSubtitleCached(language: String): Boolean = videoFile?.let { subtitleFile(it, language).exists() } == true

    /** Saves the caption next to the video as <name>.<lang>.srt; silent skips the toast. */
    fun fetchSubtitle(caption: Caption, video: File, silent: Boolean) {
        // Runs on Dispatchers.IO because the caption is written to disk.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            fileDownloadCoroutine(silent, caption, this@PlayerActivity, subtitleFile(video, caption.language))
        }
    }

    /**
     * PlayerInteraction sees every touch first; when it returns true, the normal dispatch is
     * skipped.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        PlayerInteraction.dispatch(this, ev) || super.dispatchTouchEvent(ev)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        TvEdition.playerKey(this, event) || super.dispatchKeyEvent(event)

    override fun onResume() {
        super.onResume()
        Bridge.resume(this)
        // Observing starts here and stops in onStop, not onPause, so changes still arrive while
        // the screen is paused but visible, as in picture-in-picture.
        volumeController.startObserving()
    }

    /** Writes the title's watch position to the history store, which History and the detail screen's resume read. */
    fun saveHistory() {
        val id = subjectId ?: return
        val exo = player ?: return
        // The type is stored as "TV" or "MOVIE". The duration is clamped to 0 because ExoPlayer
        // reports an unknown duration as negative.
        LocalListStore.history.getInstance(this).upsertEntry(HistoryEntry(id, intent.getStringExtra("title") ?: "",
            intent.getStringExtra("poster_url"), if ("TV".equals(subjectType, true)) "TV" else "MOVIE", season, episode,
            exo.currentPosition, exo.duration.coerceAtLeast(0L)))
    }

    override fun onPause() {
        super.onPause()
        Bridge.pause(this)
        // History is saved on every pause. Playback pauses only outside picture-in-picture and
        // when SharedCinema does not ask to keep playing.
        saveHistory()
        if (!isInPictureInPictureMode && !SharedCinema.shouldKeepPlayingOnPause(this)) player?.pause()
    }

    override fun onStop() {
        volumeController.stopObserving()
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        Pip.leaving(this)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Pip.modeChanged(this, isInPictureInPictureMode)
        PlayerAds.pictureMode(this, isInPictureInPictureMode)
    }

    override fun onDestroy() {
        // Drops every callback and message still pending on mainHandler before teardown.
        mainHandler.removeCallbacksAndMessages(null)
        PlayerInteraction.release(this)
        Bridge.closed(this)
        // A player that SharedCinema.restore takes back is neither detached nor released here.
        if (!SharedCinema.restore(this)) {
            binding.playerView.player = null
            player?.release()
            player = null
        }
        super.onDestroy()
    }
}
