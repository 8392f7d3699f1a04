/*
 * Shows one title's detail screen: a backdrop with metadata and action pills, a source or episode
 * list, a grid of similar titles, and an inline player that can go fullscreen or
 * Picture-in-Picture. onCreateView builds the view binding by hand, and onViewCreated fills the
 * static parts. It then starts lifecycle-scoped coroutines that load sources, episodes and similar
 * titles, while a pulsing skeleton stands in for them. startPlayback picks a season, episode and
 * position from the arguments or the watch history, and either toggles the current player or
 * releases it and starts a new one. The lifecycle callbacks keep the volume controller, handler
 * callbacks, animator and player in step with the view's lifetime.
 */
package com.nortano.app.ui.detail

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import callbacks.ResultCallback
import coil.load
import com.nortano.app.data.local.loadEpisodes
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.data.local.MultiTaskContinuation
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.MediaItem
import com.sellania.mobile.AdPlacements
import com.sellania.mobile.Bridge
import com.sellania.mobile.ResourcePage
import com.sellania.movies.tv.R
import databinding.DetailFragmentBinding
import app.downloads.DetailCallbacks
import app.downloads.DetailClickListener
import app.downloads.DetailLambdaHandler
import app.downloads.DetailSeekBarListener
import app.downloads.DetailSupplier
import app.downloads.EpisodeListAdapter
import app.downloads.PlaybackLoader
import app.home.PosterAdapter
import app.feed.DownloadResource
import app.feed.FeedRepository
import app.feed.FeedTabLoader
import app.feed.SeasonEntry
import app.feed.UgcVideo
import app.downloads.LoadEpisodesJob
import feed.ResourceSyncCoroutine
import insets.InsetsListener
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import app.playback.VolumeController
import app.downloads.DownloadSheet
import sorting.ResourceComparator
import tasks.PendingTask
import timers.CountdownRunnable
import util.SizeEstimator

/**
 * Also serves as its own DetailCallbacks, and passes itself into the helper listeners, loaders and
 * coroutines so they can reach the fields and methods below.
 */
class DetailFragment : Fragment(), DetailCallbacks {

    /**
     * Set only between onCreateView and the end of onDestroyView; every binding!! use depends on
     * being called inside that window.
     */
    var binding: DetailFragmentBinding? = null
    /**
     * The inline player instance; null before the first playback, after a switch of episode, and
     * after onDestroyView releases it.
     */
    var mediaPlayer: ExoPlayer? = null
    /**
     * Assigned in onViewCreated, so lifecycle callbacks that may run without a view check
     * isInitialized before using it.
     */
    lateinit var volume: VolumeController
    var playbackLoaded = false
    /**
     * The skeleton pulse started in onViewCreated; showResources and onDestroyView cancel it and
     * clear it.
     */
    var loadingAnimator: ValueAnimator? = null
    /**
     * The watchlist pill's container, icon and label, kept so refreshWatchlistState can swap its
     * icon and text later.
     */
    var watchlistAction: Triple<LinearLayout, ImageView, TextView>? = null
    var savedPositionMs = 0L
    /**
     * Season and episode shown on the up-next panel by showUpNext.
     */
    var seasonNumber = 0
    var episodeNumber = 0
    /**
     * The pending countdown posted on mainHandler, kept so onDestroyView can remove it.
     */
    var upNextTicker: Runnable? = null
    var upNextShown = false
    /**
     * The chosen source's subject id; loadPage does nothing while it is null.
     */
    var selectedSourceId: String? = null
    /**
     * Season and episode of the stream now loaded; startPlayback compares against them to decide
     * between toggling the player and reloading it.
     */
    var playingSeason = 0
    var playingEpisode = 0
    val sourceRegistry = FeedRepository()
    val similarAdapter = PosterAdapter { DetailLambdaHandler(this, 0)(it) }
    /**
     * Lazily built on first access to mediaItem, so it is not read before the fragment's state is
     * available.
     */
    val mediaItemDelegate = lazy(DetailSupplier(this, 0))
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Whether the inline controls should show; read when leaving Picture-in-Picture to restore
     * their visibility.
     */
    var controlsVisible = true
    /**
     * Views hidden on entering Picture-in-Picture, so leaving it makes exactly those views visible
     * again.
     */
    val hiddenViews = ArrayList<View>()
    var loadedItems: List<Any?> = emptyList()
    /** Seasons of a series (from loadResources), offered by the season picker. */
    var seasons: List<SeasonEntry> = emptyList()
    val episodes: List<SeasonEntry> get() = seasons
    /** Set while the user drags the inline seek bar, so the progress ticker leaves it alone. */
    var autoplayPending = false
    var nextEpisodeDismissed = false
    val repository: FeedRepository get() = sourceRegistry
    var selectedPage: Int = 1
    val episodeAdapter = EpisodeListAdapter(DetailLambdaHandler(this, 1), DetailLambdaHandler(this, 2))
    val pendingTask = PendingTask(this, 17)
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches the CREATED state.
     */
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultCallback(this, 29))

    /**
     * Casts the lazy delegate's value; the first read runs the supplier.
     */
    val mediaItem: MediaItem
        get() = mediaItemDelegate.value as MediaItem

    companion object {
        // \s* accepts "S1EP1", "S1 EP1", and "S1 EP 1" alike.
        @JvmField
        val EPISODE_PATTERN = Regex("S(\\d+)\\s*EP\\s*(\\d+)")

        /**
         * Drops the decimal part for whole values and otherwise rounds to one place in the default
         * locale, e.g. 8.0 gives "8" and 7.46 gives "7.5".
         */
        @JvmStatic
        fun formatRating(value: Double): String {
            if (value % 1.0 == 0.0) {
                return value.toInt().toString()
            }
            return String.format("%.1f", value)
        }

        /**
         * Uses binary units: at least 2^30 bytes is shown in GB with one decimal, and anything
         * smaller in whole MB. For example, 1610612736 gives "1.5GB" and 524288000 gives "500MB".
         */
        @JvmStatic
        fun formatSize(bytes: Long): String {
            if (bytes >= 1073741824L) {
                return String.format("%.1fGB", bytes / 1.073741824E9)
            }
            return String.format("%.0fMB", bytes / 1.048576E6)
        }
    }

    /**
     * Replaces the loading skeleton with one row per source, or with the no-source state when the
     * list is empty.
     */
    fun showResources(items: List<DownloadResource>) {
        // Stops the skeleton pulse before its views are removed below.
        loadingAnimator?.cancel()
        loadingAnimator = null
        // With no sources the play button is hidden, noSource is shown in its place, and the block
        // is flagged through ResourcePage.fileState with true.
        if (items.isEmpty()) {
            binding!!.resourceList.removeAllViews()
            val block = binding!!.resourceBlock
            block.visibility = View.VISIBLE
            ResourcePage.fileState(block, true)
            binding!!.play.visibility = View.GONE
            binding!!.noSource.visibility = View.VISIBLE
            return
        }
        // Takes the duration from the first resource that has one. For example, 3725 seconds gives
        // "01:02:05". When no resource has a duration, the title's own duration text is used, or
        // else a fixed string.
        val durationSeconds = items.firstNotNullOfOrNull { it.durationSeconds }
        val durationText = if (durationSeconds != null) {
            String.format(
                "%02d:%02d:%02d",
                durationSeconds / 3600,
                durationSeconds % 3600 / 60,
                durationSeconds % 60,
            )
        } else {
            mediaItem.duration ?: "01:32:30"
        }
        // Drops resources whose label repeats and keeps the first of each, then sorts them. Each
        // row's title is the label followed by the media title, and its subtitle is the size and
        // duration, or the duration alone when SizeEstimator returns null.
        val rows = items.distinctBy { it.resolutionLabel() }
            .sortedWith(ResourceComparator(10))
            .map { resource ->
                val size = SizeEstimator.estimate(resource.sizeBytes, resource.durationSeconds ?: 0)
                val meta = if (size != null) {
                    getString(R.string.detail_resource_meta, formatSize(size), durationText)
                } else {
                    durationText
                }
                Pair(resource.resolutionLabel() + " " + mediaItem.title, meta)
            }
        val block = binding!!.resourceBlock
        block.visibility = View.VISIBLE
        ResourcePage.fileState(block, false)
        binding!!.resourceList.removeAllViews()
        for ((rowTitle, rowSubtitle) in rows) {
            val row = layoutInflater.inflate(R.layout.item_resource, binding!!.resourceList, false)
            // missingId tracks which lookup is being tried, so the exception names the first child
            // that was absent.
            var missingId = R.id.subtitle
            val subtitleView = ViewBindings.findChildViewById<TextView>(row, R.id.subtitle)
            if (subtitleView != null) {
                missingId = R.id.title
                val titleView = ViewBindings.findChildViewById<TextView>(row, R.id.title)
                if (titleView != null) {
                    val item = row as LinearLayout
                    titleView.text = rowTitle
                    subtitleView.text = rowSubtitle
                    item.setOnClickListener(DetailClickListener(this, 2))
                    binding!!.resourceList.addView(item)
                    continue
                }
            }
            // Reached only when an inflated row lacks its subtitle or title view.
            throw NullPointerException("Missing required view with ID: " + row.resources.getResourceName(missingId))
        }
    }

    /**
     * Clamps negative positions to zero and does not roll minutes into hours. For example, 125000
     * ms gives "02:05" and 3725000 ms gives "62:05".
     */
    fun formatTime(positionMs: Long): String {
        var seconds = positionMs / 1000
        if (seconds < 0L) {
            seconds = 0L
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Shows the up-next panel for seasonNumber and episodeNumber. For example, season 2, episode 5
     * reads "S02 E05". The countdown starts only when startCountdown is true.
     */
    fun showUpNext(startCountdown: Boolean) {
        binding!!.inlineUpNext.visibility = View.VISIBLE
        binding!!.inlineReplay.visibility = View.GONE
        binding!!.inlineUpNextEpisode.text = String.format("S%02d E%02d", seasonNumber, episodeNumber)
        binding!!.inlineUpNextAction.setText(R.string.player_play_next)
        binding!!.inlineUpNext.setOnClickListener(DetailClickListener(this, 10))
        binding!!.inlineUpNextClose.setOnClickListener(DetailClickListener(this, 11))
        if (!startCountdown) {
            return
        }
        // Seconds left before the next episode starts.
        val secondsLeft = Ref.IntRef()
        secondsLeft.element = 5
        binding!!.inlineUpNextLabel.text = getString(R.string.player_playing_next, secondsLeft.element)
        val ticker = CountdownRunnable(14, secondsLeft, this)
        upNextTicker = ticker
        // The first tick runs one second later on the main thread; the runnable is stored first so
        // onDestroyView can cancel it.
        mainHandler.postDelayed(ticker, 1000L)
    }

    /**
     * Builds DetailFragmentBinding by hand, looking up every required child in turn.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_detail, container, false)
        // Each lookup updates missingId first. A null result leaves the run block early and falls
        // through to the throw, which names that id. The info and scroll views are required but
        // are not kept in the binding.
        var missingId = R.id.actions
        run {
            val actions = ViewBindings.findChildViewById<LinearLayout>(view, R.id.actions) ?: return@run
            missingId = R.id.back
            val back = ViewBindings.findChildViewById<ImageView>(view, R.id.back) ?: return@run
            missingId = R.id.backdrop
            val backdrop = ViewBindings.findChildViewById<ImageView>(view, R.id.backdrop) ?: return@run
            missingId = R.id.downloadPill
            val downloadPill = ViewBindings.findChildViewById<LinearLayout>(view, R.id.downloadPill) ?: return@run
            missingId = R.id.episodeStrip
            val episodeStrip = ViewBindings.findChildViewById<RecyclerView>(view, R.id.episodeStrip) ?: return@run
            missingId = R.id.forYouDivider
            val forYouDivider = ViewBindings.findChildViewById<View>(view, R.id.forYouDivider) ?: return@run
            missingId = R.id.forYouHeader
            val forYouHeader = ViewBindings.findChildViewById<TextView>(view, R.id.forYouHeader) ?: return@run
            missingId = R.id.grid
            val grid = ViewBindings.findChildViewById<RecyclerView>(view, R.id.grid) ?: return@run
            missingId = R.id.info
            ViewBindings.findChildViewById<TextView>(view, R.id.info) ?: return@run
            missingId = R.id.infoButton
            val infoButton = ViewBindings.findChildViewById<LinearLayout>(view, R.id.infoButton) ?: return@run
            missingId = R.id.inlineControls
            val inlineControls = ViewBindings.findChildViewById<FrameLayout>(view, R.id.inlineControls) ?: return@run
            missingId = R.id.inlineFullscreen
            val inlineFullscreen = ViewBindings.findChildViewById<ImageButton>(view, R.id.inlineFullscreen) ?: return@run
            missingId = R.id.inlinePip
            val inlinePip = ViewBindings.findChildViewById<ImageButton>(view, R.id.inlinePip) ?: return@run
            missingId = R.id.inlinePlaySmall
            val inlinePlaySmall = ViewBindings.findChildViewById<ImageButton>(view, R.id.inlinePlaySmall) ?: return@run
            missingId = R.id.inlinePlayer
            val inlinePlayer = ViewBindings.findChildViewById<PlayerView>(view, R.id.inlinePlayer) ?: return@run
            missingId = R.id.inlineReplay
            val inlineReplay = ViewBindings.findChildViewById<LinearLayout>(view, R.id.inlineReplay) ?: return@run
            missingId = R.id.inlineSeek
            val inlineSeek = ViewBindings.findChildViewById<SeekBar>(view, R.id.inlineSeek) ?: return@run
            missingId = R.id.inlineTime
            val inlineTime = ViewBindings.findChildViewById<TextView>(view, R.id.inlineTime) ?: return@run
            missingId = R.id.inlineUpNext
            val inlineUpNext = ViewBindings.findChildViewById<LinearLayout>(view, R.id.inlineUpNext) ?: return@run
            missingId = R.id.inlineUpNextAction
            val inlineUpNextAction = ViewBindings.findChildViewById<TextView>(view, R.id.inlineUpNextAction) ?: return@run
            missingId = R.id.inlineUpNextClose
            val inlineUpNextClose = ViewBindings.findChildViewById<ImageButton>(view, R.id.inlineUpNextClose) ?: return@run
            missingId = R.id.inlineUpNextEpisode
            val inlineUpNextEpisode = ViewBindings.findChildViewById<TextView>(view, R.id.inlineUpNextEpisode) ?: return@run
            missingId = R.id.inlineUpNextLabel
            val inlineUpNextLabel = ViewBindings.findChildViewById<TextView>(view, R.id.inlineUpNextLabel) ?: return@run
            missingId = R.id.inlineVolume
            val inlineVolume = ViewBindings.findChildViewById<ImageButton>(view, R.id.inlineVolume) ?: return@run
            missingId = R.id.metaRow
            val metaRow = ViewBindings.findChildViewById<LinearLayout>(view, R.id.metaRow) ?: return@run
            missingId = R.id.noSource
            val noSource = ViewBindings.findChildViewById<TextView>(view, R.id.noSource) ?: return@run
            missingId = R.id.play
            val play = ViewBindings.findChildViewById<ImageView>(view, R.id.play) ?: return@run
            missingId = R.id.player
            val player = ViewBindings.findChildViewById<FrameLayout>(view, R.id.player) ?: return@run
            missingId = R.id.resourceBlock
            val resourceBlock = ViewBindings.findChildViewById<LinearLayout>(view, R.id.resourceBlock) ?: return@run
            missingId = R.id.resourceList
            val resourceList = ViewBindings.findChildViewById<LinearLayout>(view, R.id.resourceList) ?: return@run
            // The layout's root must be a FrameLayout; the cast throws otherwise.
            val root = view as FrameLayout
            missingId = R.id.scroll
            ViewBindings.findChildViewById<NestedScrollView>(view, R.id.scroll) ?: return@run
            missingId = R.id.title
            val title = ViewBindings.findChildViewById<TextView>(view, R.id.title) ?: return@run
            missingId = R.id.uploader
            val uploader = ViewBindings.findChildViewById<TextView>(view, R.id.uploader) ?: return@run
            binding = DetailFragmentBinding(
                actions, back, backdrop, downloadPill,
                episodeStrip, forYouDivider, forYouHeader, grid, infoButton,
                inlineControls, inlineFullscreen, inlinePip, inlinePlaySmall,
                inlinePlayer, inlineReplay, inlineSeek, inlineTime, inlineUpNext,
                inlineUpNextAction, inlineUpNextClose, inlineUpNextEpisode, inlineUpNextLabel, inlineVolume,
                metaRow, noSource, play, player,
                resourceBlock, resourceList, root, title,
                uploader,
            )
            // Returning from inside run skips the throw when every view was found.
            return root
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Fills the screen from mediaItem and wires the listeners. It also starts the skeleton pulse
     * and the loading coroutines, all scoped to viewLifecycleOwner so they stop with the view.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        AdPlacements.movie(view)
        binding!!.episodeStrip.layoutManager =
            androidx.recyclerview.widget.LinearLayoutManager(
                requireContext(),
                androidx.recyclerview.widget.RecyclerView.HORIZONTAL,
                false,
            )
        binding!!.episodeStrip.adapter = episodeAdapter
        ViewCompat.setOnApplyWindowInsetsListener(binding!!.root, InsetsListener(18))

        // The volume controller gets its listener here, and its start and stop calls follow
        // onResume and onStop.
        volume = VolumeController(requireContext()).also { vc ->
            vc.onVolumeChanged = { DetailLambdaHandler(this, 3)(it) }
        }
        binding!!.inlineVolume.setOnClickListener(DetailClickListener(this, 12))

        // Gives the player a 16:9 height from the screen width; for example, 1080 px gives 607 px.
        val screenWidth = resources.displayMetrics.widthPixels
        binding!!.player.layoutParams =
            binding!!.player.layoutParams.apply { height = screenWidth * 9 / 16 }

        // A per-title gradient behind the backdrop image.
        val hue = Math.floorMod(mediaItem.id.hashCode(), 360).toFloat()
        binding!!.backdrop.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.4f)),
                Color.HSVToColor(floatArrayOf((hue + 42.0f) % 360f, 0.55f, 0.2f)),
            ),
        )
        (mediaItem.backdropUrl ?: mediaItem.posterUrl)?.let { url ->
            binding!!.backdrop.load(url) { crossfade(false) }
        }
        // Replay seeks to the start and plays, then updatePlaybackControls hides the replay panel
        // once the player no longer reports STATE_ENDED.
        binding!!.inlineReplay.setOnClickListener {
            mediaPlayer?.seekTo(0L)
            mediaPlayer?.play()
            updatePlaybackControls()
        }
        // Does nothing until a player exists.
        binding!!.inlinePlaySmall.setOnClickListener {
            mediaPlayer?.let { p ->
                if (p.isPlaying) p.pause() else p.play()
                updatePlaybackControls()
            }
        }
        binding!!.inlineFullscreen.setOnClickListener(DetailClickListener(this, 6))
        binding!!.inlinePip.setOnClickListener(DetailClickListener(this, 7))
        binding!!.player.setOnClickListener(DetailClickListener(this, 8))
        binding!!.infoButton.setOnClickListener(DetailClickListener(this, 9))
        binding!!.inlineSeek.setOnSeekBarChangeListener(DetailSeekBarListener(this))
        binding!!.title.text = mediaItem.title
        binding!!.uploader.text = getString(R.string.detail_uploader_name)

        // Metadata row: star [rating] | [year] | [country] | [genre], icon-first.
        val metaContext = requireContext()
        val muted = Color.parseColor("#99FFFFFF")
        val gold = Color.parseColor("#F5C451")
        val metaFont = ResourcesCompat.getFont(metaContext, R.font.mulish_regular)
        // Appends one 12sp text view to metaRow with the given start margin.
        fun addMetaText(text: String, color: Int, marginStart: Int) {
            binding!!.metaRow.addView(
                android.widget.TextView(metaContext).apply {
                    this.text = text; setTextColor(color); textSize = 12f; includeFontPadding = false
                    typeface = metaFont
                },
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { p -> p.marginStart = marginStart },
            )
        }
        fun addMetaSeparator() =
            addMetaText("|", Color.parseColor("#4DFFFFFF"), dp(6))
        val typeIcon = android.widget.ImageView(metaContext).apply {
            setImageResource(
                if (mediaItem.type.equals("TV", true))
                    R.drawable.ic_type_tv else R.drawable.ic_type_movie,
            )
            imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#808080"))
        }
        // The type icon always comes first, and the rating follows it without a separator. Year,
        // country and first genre each add a "|" before themselves, so a missing rating leaves a
        // separator right after the icon.
        binding!!.metaRow.addView(
            typeIcon,
            android.widget.LinearLayout.LayoutParams(dp(12), dp(12)),
        )
        mediaItem.rating?.let { rating ->
            addMetaText("★", gold, dp(4))
            addMetaText(formatRating(rating.toDouble()), gold, dp(2))
        }
        mediaItem.year?.let { year ->
            addMetaSeparator(); addMetaText(year.toString(), muted, dp(4))
        }
        mediaItem.country?.let { country ->
            addMetaSeparator(); addMetaText(country, muted, dp(4))
        }
        mediaItem.genres.firstOrNull()?.let { primaryGenre ->
            addMetaSeparator(); addMetaText(primaryGenre, muted, dp(4))
        }

        // Action row: pill buttons.
        watchlistAction = addActionButton(
            R.drawable.ic_add_list,
            getString(R.string.detail_add_list),
            DetailSupplier(this, 1),
        )
        refreshWatchlistState()
        addActionButton(R.drawable.ic_share, getString(R.string.detail_share), DetailSupplier(this, 2))
        addActionButton(R.drawable.ic_download_circle, getString(R.string.detail_download)) { showDownloadSheet() }
        addActionButton(R.drawable.ic_transfer, getString(R.string.detail_view_downloads), DetailSupplier(this, 4))

        // Loading skeleton: one bar for series, two rows for movies.
        val isSeries = mediaItem.type.equals("TV", true)

        val loadingContext = requireContext()
        // Cancels any earlier pulse and clears the list before the skeleton is added.
        loadingAnimator?.cancel()
        binding!!.resourceList.removeAllViews()
        binding!!.resourceBlock.visibility = android.view.View.VISIBLE
        val skeleton = android.widget.LinearLayout(loadingContext).apply {
            orientation = android.widget.LinearLayout.VERTICAL

            // Series get one 132x32 dp bar. Movies get two rows, each holding a 184x15 dp bar
            // above a 126x12 dp bar.
            if (isSeries) {
                addView(createPlaceholder(16f, 132, 32, 0))
            } else {
                repeat(2) { idx ->
                    val row = android.widget.LinearLayout(loadingContext).apply {
                        orientation = android.widget.LinearLayout.VERTICAL
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            topMargin = if (idx == 0) dp(2) else dp(12)
                        }
                    }
                    row.addView(createPlaceholder(7.5f, 184, 15, 0))
                    row.addView(createPlaceholder(6.0f, 126, 12, 8))
                    addView(row)
                }
            }
        }
        binding!!.resourceList.addView(skeleton)
        // Fades the skeleton's alpha between 0.22 and 0.55 every 850 ms, back and forth without
        // end, until showResources or onDestroyView cancels it.
        val pulse = ValueAnimator.ofFloat(0.22f, 0.55f).apply {
            duration = 850L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { anim ->
                val value = anim.animatedValue as Float
                // Goes one level deep: rows that are LinearLayouts have their children faded,
                // while the series bar, a plain View, is faded directly.
                for (j in 0 until skeleton.childCount) {
                    val container = skeleton.getChildAt(j) as? android.widget.LinearLayout
                    if (container != null) {
                        for (k in 0 until container.childCount) {
                            container.getChildAt(k).alpha = value
                        }
                    } else {
                        skeleton.getChildAt(j).alpha = value
                    }
                }
            }
            start()
        }
        loadingAnimator = pulse

        // Series and movies load their sources through different coroutines.
        if (isSeries) {
            viewLifecycleOwner.lifecycleScope.launch { loadEpisodes() }
        } else {
            viewLifecycleOwner.lifecycleScope.launch { MultiTaskContinuation.loadDetailSubtitle(this@DetailFragment) }
        }
        // A one-column grid for similar titles.
        binding!!.grid.layoutManager = androidx.recyclerview.widget.GridLayoutManager(requireContext(), 1)
        binding!!.grid.adapter = similarAdapter
        // Subtitles: white text with a black outline at a fixed size.
        binding!!.inlinePlayer.subtitleView?.apply {
            setApplyEmbeddedStyles(false)
            setApplyEmbeddedFontSizes(false)
            setStyle(
                CaptionStyleCompat(
                    Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null,
                ),
            )
            setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setBottomPaddingFraction(0.18f)
        }
        binding!!.back.setOnClickListener(DetailClickListener(this, 13))
        binding!!.play.setOnClickListener { startPlayback() }
        binding!!.noSource.setOnClickListener(DetailClickListener(this, 0))
        binding!!.downloadPill.setOnClickListener { showDownloadSheet() }

        // A further sync coroutine runs for both series and movies, alongside the loader above.
        viewLifecycleOwner.lifecycleScope.launch { ResourceSyncCoroutine(this@DetailFragment).run() }
        Bridge.detail(this, view)
    }

    /**
     * Builds a 32 dp pill with a white 16 dp icon and a 13sp label, and appends it to the actions
     * row with an 8 dp gap after it. It returns the three views so the caller can restyle them
     * later.
     */
    fun addActionButton(
        iconRes: Int,
        label: String,
        onClick: () -> Any?,
    ): Triple<LinearLayout, ImageView, TextView> {
        val ctx = requireContext()
        val button = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_detail_action)
            setPadding(dp(12), 0, dp(14), 0)
            isClickable = true
            isFocusable = true
            // The click result is ignored, which is why suppliers returning any value fit here.
            setOnClickListener { _ -> onClick() }
        }
        val iconView = android.widget.ImageView(ctx).apply {
            setImageResource(iconRes)
            imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
        }
        button.addView(iconView, android.widget.LinearLayout.LayoutParams(dp(16), dp(16)))
        val labelView = android.widget.TextView(ctx).apply {
            text = label; setTextColor(Color.WHITE); textSize = 13f; includeFontPadding = false
            typeface = ResourcesCompat.getFont(ctx, R.font.mulish_semi_bold)
        }
        button.addView(
            labelView,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { p -> p.marginStart = dp(6) },
        )
        binding!!.actions.addView(
            button,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(32),
            ).also { p -> p.marginEnd = dp(8) },
        )
        return Triple(button, iconView, labelView)
    }

    /**
     * Builds a 40 dp chip with a white chevron at its end edge.
     */
    fun createResourceChip(text: String): TextView {
        val chip = TextView(requireContext())
        chip.text = text
        chip.textSize = 13f
        chip.gravity = Gravity.CENTER_VERTICAL
        chip.includeFontPadding = false
        chip.setTextColor(Color.WHITE)
        chip.setBackgroundResource(R.drawable.bg_resource_chip)
        chip.setPadding(dp(14), 0, dp(12), 0)
        chip.typeface = ResourcesCompat.getFont(requireContext(), R.font.mulish_regular)
        chip.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40))
        // mutate() gives this chip its own drawable state, so tinting it does not change other
        // users of the same resource.
        val chevron = ResourcesCompat.getDrawable(resources, R.drawable.ic_chevron_down, null)?.mutate()
        if (chevron != null) {
            // setCompoundDrawablesRelative uses the drawable's bounds as given, so they are set to
            // 14 dp first. A null drawable leaves the chip without a chevron.
            chevron.setBounds(0, 0, dp(14), dp(14))
            chevron.setTint(Color.WHITE)
        }
        chip.setCompoundDrawablesRelative(null, null, chevron, null)
        chip.compoundDrawablePadding = dp(4)
        return chip
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(12) is 33 and dp(6) is 16.5, which rounds
     * to 17.
     */
    fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).roundToInt()
    }

    /** The title's video record (collection id, uploader), or null when it cannot be fetched. */
    suspend fun loadTmdbMeta(): UgcVideo? = LoadEpisodesJob(this).loadUrls() as UgcVideo?

    @Suppress("UNCHECKED_CAST")
    suspend fun loadResources(): List<SeasonEntry> = LoadEpisodesJob(this).loadDetails() as List<SeasonEntry>

    /**
     * Launches the loader for the given page of the currently selected source.
     */
    fun loadPage(page: Int) {
        val subjectId = selectedSourceId ?: return
        viewLifecycleOwner.lifecycleScope.launch { FeedTabLoader.renderEpisodeTabs(this@DetailFragment, page, subjectId) }
    }

    /**
     * Returns quietly when there is no view. With no player, both flags are false, so replay is
     * hidden and the play glyph is shown.
     */
    fun updatePlaybackControls() {
        if (binding == null) {
            return
        }
        val playing = mediaPlayer?.isPlaying == true
        val ended = mediaPlayer?.playbackState == Player.STATE_ENDED
        binding!!.inlineReplay.visibility = if (ended) View.VISIBLE else View.GONE
        binding!!.inlinePlaySmall.setImageResource(
            if (playing) R.drawable.vt_pause_glyph else R.drawable.vt_play_glyph,
        )
    }

    /**
     * Does nothing until the watchlist pill exists. Otherwise it reads every saved entry and
     * matches on mediaItem.id to choose between the in-list and add-to-list texts and icons.
     */
    fun refreshWatchlistState() {
        val actions = watchlistAction ?: return
        val store = LocalListStore.savedItems.getInstance(requireContext())
        val id = mediaItem.id
        val inList = store.loadEntries().any { item -> item.id == id }
        actions.third.setText(if (inList) R.string.detail_in_list else R.string.detail_add_list)
        actions.second.setImageResource(if (inList) R.drawable.ic_check else R.drawable.ic_add_list)
    }

    fun showDownloadSheet() {
        DownloadSheet.newInstance(mediaItem).show(childFragmentManager, "DownloadSheet")
    }

    /**
     * Builds one translucent rounded bar for the skeleton; the corner radius is given in dp and
     * converted with the display density.
     */
    fun createPlaceholder(cornerRadius: Float, widthDp: Int, heightDp: Int, topMarginDp: Int): View {
        val view = View(requireContext())
        val params = LinearLayout.LayoutParams(dp(widthDp), dp(heightDp))
        params.topMargin = dp(topMarginDp)
        view.layoutParams = params
        val drawable = GradientDrawable()
        drawable.cornerRadius = cornerRadius * view.resources.displayMetrics.density
        drawable.setColor(0x33FFFFFF)
        view.background = drawable
        return view
    }

    /**
     * Negative season or episode and a zero position mean "not specified". Only when all three are
     * unspecified does an unfinished history entry for this title get resumed.
     */
    fun startPlayback(season: Int = -1, positionMs: Long = 0L, episode: Int = -1) {
        val isSeries = mediaItem.type.equals("TV", true)
        val history = LocalListStore.history.getInstance(requireContext())
        val subjectId = mediaItem.id
        // Locks on the history store instance while reading it. The newest entry by updatedAtMs is
        // the candidate for resuming.
        val lastEntry: HistoryEntry? = synchronized(history) {
            history.loadEntries()
                .filter { it.subjectId == subjectId }
                .maxByOrNull { it.updatedAtMs }
        }
        // Resume from history only when nothing specific was requested.
        val resume = positionMs <= 0L && season < 0 && episode < 0 &&
            lastEntry != null && !lastEntry.isFinished
        // Season order is: the explicit value, then the resumed entry's season when it is above 0,
        // then mediaItem.season or 1 for series, and 0 for movies. Passing only an episode
        // therefore takes mediaItem.season.
        var targetSeason = season
        if (targetSeason < 0) {
            targetSeason = if (resume && lastEntry!!.isSeries && lastEntry.season > 0) {
                lastEntry.season
            } else if (isSeries) {
                mediaItem.season ?: 1
            } else {
                0
            }
        }
        // Episode is chosen in the same order, with 1 as the default for series and 0 for movies.
        val targetEpisode = if (episode >= 0) {
            episode
        } else if (resume && lastEntry!!.isSeries && lastEntry.episode > 0) {
            lastEntry.episode
        } else if (isSeries) {
            1
        } else {
            0
        }
        // The saved position is used only when the entry's season and episode equal the targets.
        // For example, an entry at S2E3 and 600000 ms resumes S2E3 at 600000 ms.
        var startPositionMs = positionMs
        if (positionMs <= 0L) {
            startPositionMs = if (resume && lastEntry!!.season == targetSeason && lastEntry.episode == targetEpisode) {
                lastEntry.positionMs
            } else {
                0L
            }
        }
        val current = mediaPlayer
        if (current != null) {
            // With a player already present, a movie, or a series on the same episode, with no
            // explicit position just toggles play and pause. A different episode or an explicit
            // position falls through to a reload.
            if ((!isSeries || (targetSeason == playingSeason && targetEpisode == playingEpisode)) && positionMs <= 0L) {
                if (current.isPlaying) {
                    current.pause()
                } else {
                    current.play()
                }
                updatePlaybackControls()
                return
            }
            // The volume controller lets go of the player and its processor before release, so it
            // does not act on a player that is gone.
            volume.player = null
            volume.volumeProcessor = null
            current.release()
            mediaPlayer = null
            // Another episode drops the up-next offer left by the ended one, with its countdown.
            upNextTicker?.let { mainHandler.removeCallbacks(it) }
            upNextTicker = null
            binding!!.inlineUpNext.visibility = View.GONE
        }
        // PlaybackLoader receives the resolved season, episode and start position.
        viewLifecycleOwner.lifecycleScope.launch {
            PlaybackLoader(this@DetailFragment, targetSeason, targetEpisode, startPositionMs).load()
        }
    }

    /**
     * Tears down in this order: pending handler work, the animator, the volume controller, then
     * the player. The binding is cleared last.
     */
    override fun onDestroyView() {
        upNextTicker?.let { mainHandler.removeCallbacks(it) }
        upNextTicker = null
        // Also drops any other callbacks posted on mainHandler, beyond the up-next ticker.
        mainHandler.removeCallbacksAndMessages(null)
        loadingAnimator?.cancel()
        loadingAnimator = null
        if (::volume.isInitialized) {
            volume.stopObserving()
            volume.player = null
            volume.volumeProcessor = null
        }
        // The player is detached from the view before release, so the view no longer holds a
        // released player.
        binding!!.inlinePlayer.player = null
        mediaPlayer?.release()
        mediaPlayer = null
        // Clears the adapters so the RecyclerViews drop their references to the fragment-owned
        // adapters.
        binding!!.grid.adapter = null
        binding!!.episodeStrip.adapter = null
        watchlistAction = null
        super.onDestroyView()
        binding = null
    }

    // In Picture-in-Picture only the player stays visible and fills the window.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Does nothing if the player has no parent ViewGroup.
        val content = binding!!.player.parent as? ViewGroup ?: return
        if (isInPictureInPictureMode) {
            // Only siblings that are visible now are hidden and recorded, so leaving
            // Picture-in-Picture does not reveal views that were already gone.
            hiddenViews.clear()
            for (i in 0 until content.childCount) {
                val child = content.getChildAt(i)
                if (child !== binding!!.player && child.visibility == android.view.View.VISIBLE) {
                    hiddenViews.add(child)
                    child.visibility = android.view.View.GONE
                }
            }
            for (v in listOf(binding!!.back, binding!!.downloadPill, binding!!.inlineControls)) {
                if (v.visibility == android.view.View.VISIBLE) {
                    hiddenViews.add(v)
                    v.visibility = android.view.View.GONE
                }
            }
            content.layoutParams = content.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            binding!!.player.layoutParams = binding!!.player.layoutParams.apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            return
        }
        // Restores the recorded views and the 16:9 player height set in onViewCreated.
        // inlineControls is set last so controlsVisible decides its state even if it was among the
        // restored views.
        for (w in hiddenViews) w.visibility = android.view.View.VISIBLE
        hiddenViews.clear()
        content.layoutParams = content.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        binding!!.player.layoutParams = binding!!.player.layoutParams.apply {
            height = resources.displayMetrics.widthPixels * 9 / 16
        }
        binding!!.inlineControls.visibility = if (controlsVisible) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * Refreshes the watchlist pill from the store on every resume, and restarts the volume
     * controller stopped in onStop.
     */
    override fun onResume() {
        super.onResume()
        refreshWatchlistState()
        if (::volume.isInitialized) {
            volume.startObserving()
        }
    }

    override fun onStop() {
        if (::volume.isInitialized) {
            volume.stopObserving()
        }
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // In Picture-in-Picture the player keeps playing.
        if (activity?.isInPictureInPictureMode == true) return
        // Outside Picture-in-Picture, playback pauses and the play glyph is restored.
        mediaPlayer?.pause()
        updatePlaybackControls()
    }
}
