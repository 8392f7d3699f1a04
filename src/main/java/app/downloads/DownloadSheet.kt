/*
 * Shows a bottom sheet where the user picks episodes (or, for a film, one file) and a resolution,
 * then queues the pending picks through EpisodeDownloadCollector. onCreateView resolves the required
 * views into a SheetBinding. onViewCreated seeds the list through populatePlaceholders and wires
 * the listeners. bindSources or updateEpisodesFromSources later rebuild episodeItems from
 * DownloadResource data. Every change to episodeItems or selectedEpisodes goes through
 * submitEpisodes, which copies both into the adapter and recomputes the button from
 * getPendingDownloads. selectedResolution is shared state: pickSource reads it for each episode,
 * and the rebuild methods may first snap it to the nearest offered resolution.
 */
package app.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.domain.model.MediaItem
import com.nortano.app.ui.player.PlayerActivity
import com.sellania.mobile.DownloadUi
import com.sellania.movies.tv.R

import app.feed.DownloadResource
import app.feed.FeedRepository
import app.feed.StreamResolver
import app.feed.UgcEpisode

import chip.ChipBinding
import downloadui.CoinGateSheet
import sheet.SheetBinding
import util.estimateBytes

import kotlinx.coroutines.launch

class DownloadSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView; every binding!! below assumes the view
     * still exists, so a callback running after onDestroyView would throw.
     */
    var binding: SheetBinding? = null
    val repository = FeedRepository()
    val sourceSelector = StreamResolver()
    /**
     * Read once, on first access, from the "media_item" argument; the cast makes a missing
     * argument fail there rather than when the fragment is created.
     */
    val mediaItem: MediaItem by lazy {
        requireArguments().getSerializable("media_item") as MediaItem
    }
    /**
     * Toggles the clicked index and resubmits; the lambda only runs on a click, so it can refer to
     * selectedEpisodes, which is declared after it.
     */
    val episodeAdapter = EpisodeListAdapter { index ->
        if (selectedEpisodes.contains(index)) selectedEpisodes.remove(index) else selectedEpisodes.add(index)
        submitEpisodes()
    }
    val episodeItems = mutableListOf<Episode>()
    /**
     * Holds positions in episodeItems, not stable ids, so every rebuild trims it with
     * retainAll(indices) and falls back to index 0 when nothing is left.
     */
    val selectedEpisodes = mutableSetOf<Int>()
    var selectedResolution = 360
    var resolutions = listOf<DownloadResource>()
    var sources = listOf<UgcEpisode>()
    var allSources = listOf<UgcEpisode>()
    /**
     * Chips are matched to these values by position in updateResolutionChips, so the order here is
     * the order on screen.
     */
    var resolutionOptions = resolutionDefaults
    val resolutionChips = mutableListOf<ChipBinding>()
    var selectedMediaUrl: String? = null
    var selectedSeason = 1
    // Season sizes for the stream-link page window; left empty, the default window is used.
    var fallbackSources = listOf<app.feed.SeasonEntry>()

    fun isActive() = isAdded && binding != null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val baseView = inflater.inflate(R.layout.dialog_download_sheet, container, false)
        val audioChip = ViewBindings.findChildViewById<LinearLayout>(baseView, R.id.audioChip)
        val audioLabel = ViewBindings.findChildViewById<TextView>(baseView, R.id.audioLabel)
        val cardDivider = ViewBindings.findChildViewById<View>(baseView, R.id.cardDivider)
        val close = ViewBindings.findChildViewById<ImageView>(baseView, R.id.close)
        val downloadButton = ViewBindings.findChildViewById<LinearLayout>(baseView, R.id.downloadButton)
        val downloadLabel = ViewBindings.findChildViewById<TextView>(baseView, R.id.downloadLabel)
        val episodeList = ViewBindings.findChildViewById<RecyclerView>(baseView, R.id.episodeList)
        val resolutionRow = ViewBindings.findChildViewById<LinearLayout>(baseView, R.id.resolutionRow)
        val seasonChip = ViewBindings.findChildViewById<LinearLayout>(baseView, R.id.seasonChip)
        val seasonLabel = ViewBindings.findChildViewById<TextView>(baseView, R.id.seasonLabel)
        val selectAll = ViewBindings.findChildViewById<ImageView>(baseView, R.id.selectAll)
        val selectAllLabel = ViewBindings.findChildViewById<TextView>(baseView, R.id.selectAllLabel)
        val uploader = ViewBindings.findChildViewById<TextView>(baseView, R.id.uploader)
        // All thirteen views must exist; the when below names only the first missing one.
        if (audioChip == null || audioLabel == null || cardDivider == null || close == null || downloadButton == null || downloadLabel == null || episodeList == null || resolutionRow == null || seasonChip == null || seasonLabel == null || selectAll == null || selectAllLabel == null || uploader == null) {
            // Report the first view that is missing, in layout order.
            val missingId = when {
                audioChip == null -> R.id.audioChip
                audioLabel == null -> R.id.audioLabel
                cardDivider == null -> R.id.cardDivider
                close == null -> R.id.close
                downloadButton == null -> R.id.downloadButton
                downloadLabel == null -> R.id.downloadLabel
                episodeList == null -> R.id.episodeList
                resolutionRow == null -> R.id.resolutionRow
                seasonChip == null -> R.id.seasonChip
                seasonLabel == null -> R.id.seasonLabel
                selectAll == null -> R.id.selectAll
                selectAllLabel == null -> R.id.selectAllLabel
                else -> R.id.uploader
            }
            throw NullPointerException("Missing required view with ID: ".plus(baseView.resources.getResourceName(missingId)))
        }
        // The cast assumes the layout root is a LinearLayout; any other root throws
        // ClassCastException.
        val root = baseView as LinearLayout
        this.binding = SheetBinding(0).apply {
            this.audioChip = audioChip
            this.cardDivider = cardDivider
            this.close = close
            this.downloadButton = downloadButton
            this.downloadLabel = downloadLabel
            this.episodeList = episodeList
            this.resolutionRow = resolutionRow
            this.seasonChip = seasonChip
            this.seasonLabel = seasonLabel
            this.selectAll = selectAll
            this.selectAllLabel = selectAllLabel
            this.uploader = uploader
        }
        return root
    }

    override fun onStart() {
        super.onStart()
        // Returns early when there is no dialog or no sheet view, leaving the default size and
        // state.
        val sheetDialog = dialog ?: return
        val sheet = sheetDialog.findViewById<View>(R.id.design_bottom_sheet) ?: return
        // Clears the container's colour so only the inflated layout's own background shows.
        sheet.setBackgroundColor(0)
        // For example, a 2400 px tall screen gives a 1680 px sheet.
        val height = (resources.displayMetrics.heightPixels * 0.7f).toInt()
        val layoutParams = sheet.layoutParams
        layoutParams.height = height
        sheet.layoutParams = layoutParams
        // Opens fully, and skipCollapsed makes a downward drag hide the sheet instead of stopping
        // at a peek height.
        BottomSheetBehavior.from(sheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (binding!!.uploader as TextView).text = getString(R.string.download_uploaded_by, getString(R.string.detail_uploader_name))
        // Falls back to season 1 when the media item carries no season.
        selectedSeason = mediaItem.season ?: 1
        updateSeasonChip()
        (binding!!.seasonChip as LinearLayout).setOnClickListener { showCoinGate(0) }
        (binding!!.audioChip as LinearLayout).setOnClickListener { showCoinGate(1) }
        val series = isSeries()
        (binding!!.resolutionRow as LinearLayout).visibility = if (series) View.VISIBLE else View.GONE
        (binding!!.cardDivider as View).visibility = if (series) View.VISIBLE else View.GONE
        (binding!!.episodeList as RecyclerView).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        (binding!!.episodeList as RecyclerView).adapter = episodeAdapter
        (binding!!.episodeList as RecyclerView).itemAnimator = null
        // Chips are built first because populatePlaceholders ends in submitEpisodes, which needs
        // the rest of the binding already wired.
        buildResolutionChips()
        populatePlaceholders(keepSelection = true)

        (binding!!.close as ImageView).setOnClickListener { dismiss() }
        (binding!!.selectAll as ImageView).setOnClickListener { toggleSelectAll() }
        (binding!!.selectAllLabel as TextView).setOnClickListener { toggleSelectAll() }
        (binding!!.downloadButton as LinearLayout).setOnClickListener { startDownload() }

        // A "coin_gate" result from the child dialog starts the download just as a button press
        // would.
        childFragmentManager.setFragmentResultListener("coin_gate", this) { _, _ ->
            startDownload()
        }

        // Loads the files on offer: a film's resolutions, or a series' episodes by season.
        viewLifecycleOwner.lifecycleScope.launch {
            if (!isSeries()) { resolutions = sourceSelector.loadResolutions(mediaItem.id); bindSources(); return@launch }
            fallbackSources = sourceSelector.fetchDetails(mediaItem.id)
            selectedMediaUrl = sourceSelector.fetchUrls(mediaItem.id)?.collectionId
            selectedMediaUrl?.let { app.feed.RowLoader(this@DownloadSheet, selectedSeason, it).run() }
        }

        // Refresh the download button whenever the stored downloads change.
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs for the view's lifetime; each new record list re-runs getPendingDownloads, so
            // finished items drop out of the button count.
            DownloadEngine.downloads.collect { updateSelectionUi() }
        }
    }

    override fun onDestroyView() {
        // The chips hold views of the layout being destroyed, so the list is emptied before the
        // binding is dropped.
        resolutionChips.clear()
        super.onDestroyView()
        binding = null
    }

    /**
     * Each chip gets equal weight, a 28 dp height and an 8 dp start gap after the first; at
     * density 2.75 that is 77 px high with a 22 px gap.
     */
    fun buildResolutionChips() {
        (binding!!.resolutionRow as LinearLayout).removeAllViews()
        resolutionChips.clear()
        resolutionOptions.forEachIndexed { index, resolution ->
            val chipView = layoutInflater.inflate(R.layout.item_download_resolution, binding!!.resolutionRow as LinearLayout, false)
            val crown = ViewBindings.findChildViewById<ImageView>(chipView, R.id.crown)
            val label = ViewBindings.findChildViewById<TextView>(chipView, R.id.label)
            if (crown == null || label == null) {
                val missingId = if (crown == null) R.id.crown else R.id.label
                throw NullPointerException("Missing required view with ID: ".plus(chipView.resources.getResourceName(missingId)))
            }
            val root = chipView as LinearLayout
            val chip = ChipBinding(root, crown, label)
            label.text = "${resolution}P"
            crown.visibility = if (resolution >= 720) View.VISIBLE else View.GONE
            root.setOnClickListener {
                selectedResolution = resolution
                updateResolutionChips()
                if (sources.isNotEmpty()) updateEpisodesFromSources() else if (resolutions.isNotEmpty()) bindSources()
            }
            resolutionChips.add(chip)
            val params = LinearLayout.LayoutParams(0, (28 * resources.displayMetrics.density).toInt(), 1.0f)
            if (index > 0) params.marginStart = (8 * resources.displayMetrics.density).toInt()
            (binding!!.resolutionRow as LinearLayout).addView(root, params)
        }
        // Applies the selected and unselected styling once all chips exist.
        updateResolutionChips()
    }

    fun bindSources() {
        // Duration falls back from the first resource that has one, to the media item's own
        // duration, to a fixed string.
        val fallbackDuration = resolutions.firstNotNullOfOrNull { it.durationSeconds }?.let { formatDuration(it) } ?: mediaItem.duration ?: "01:32:30"
        resolutions.firstNotNullOfOrNull { it.uploadBy }?.let { (binding!!.uploader as TextView).text = getString(R.string.download_uploaded_by, it) }
        if (!isSeries()) {
            // Resources without a resolution sort as 0, so they end up last.
            val sorted = resolutions.sortedByDescending { it.resolution ?: 0 }
            episodeItems.clear()
            sorted.forEach { resource ->
                val resolution = resource.resolution ?: selectedResolution
                val title = "${resolution}P ${mediaItem.title}"
                val sizeText = estimateBytes(resource.sizeBytes, resource.durationSeconds ?: 0)?.let { formatFileSize(it) } ?: ""
                val durationText = resource.durationSeconds?.let { formatDuration(it) } ?: fallbackDuration
                val bytes = estimateBytes(resource.sizeBytes, resource.durationSeconds ?: 0) ?: 0L
                episodeItems.add(Episode(title, sizeText, durationText, resource, bytes, resolution >= 720))
            }
            // For a film, the top entry, which has the highest resolution, is always the one
            // preselected.
            selectedEpisodes.clear()
            if (episodeItems.isNotEmpty()) {
                selectedEpisodes.add(0)
            }
            submitEpisodes()
            return
        }
        // For example, with 720 selected and only 480 and 1080 offered, the gaps are 240 and 360,
        // so 480 is chosen; on a tie the first value in list order wins.
        if (resolutions.none { it.resolution == selectedResolution }) {
            val nearest = resolutions.mapNotNull { it.resolution }.minByOrNull { kotlin.math.abs(it - selectedResolution) }
            if (nearest != null) {
                selectedResolution = nearest
                updateResolutionChips()
            }
        }
        // A linked map groups resources by episode key, and a null key counts as 0.
        val byEpisode = linkedMapOf<Int, MutableList<DownloadResource>>()
        resolutions.forEach { resource ->
            byEpisode.getOrPut(resource.episode ?: 0) { mutableListOf() }.add(resource)
        }
        // Episode keys of 100 and above carry the season in their hundreds.
        val episodes = byEpisode.toSortedMap().entries.mapIndexedNotNull { index, entry ->
            val resource = pickSource(entry.value) ?: return@mapIndexedNotNull null
            val key = entry.key
            // Key 203 gives S02 E03; key 5 gives E05 in the item's own season; key 0 takes its
            // position in the sorted map plus one.
            val season = if (key >= 100) key / 100 else mediaItem.season ?: 1
            val episodeNumber = if (key >= 100) key % 100 else if (key <= 0) index + 1 else key
            Pair("S%02d E%02d".format(season, episodeNumber), resource)
        }
        // When no episode yields a resource, the current items stay on screen unchanged.
        if (episodes.isEmpty()) return
        episodeItems.clear()
        episodes.forEach { (label, resource) ->
            val sizeText = estimateBytes(resource.sizeBytes, resource.durationSeconds ?: 0)?.let { formatFileSize(it) } ?: ""
            val durationText = resource.durationSeconds?.let { formatDuration(it) } ?: fallbackDuration
            val bytes = estimateBytes(resource.sizeBytes, resource.durationSeconds ?: 0) ?: 0L
            val hd = (resource.resolution ?: 0) >= 720
            episodeItems.add(Episode(label, sizeText, durationText, resource, bytes, hd))
        }
        // Keep only selections that still point at an item.
        selectedEpisodes.retainAll(episodeItems.indices)
        if (selectedEpisodes.isEmpty() && episodeItems.isNotEmpty()) {
            selectedEpisodes.add(0)
        }
        submitEpisodes()
    }

    fun updateEpisodesFromSources() {
        // Episodes whose season cannot be parsed give null and so never match selectedSeason.
        val seasonEpisodes = sources.filter { parseSeason(it) == selectedSeason }
        // When no episode matches the season, all sources are used only if allSources is empty;
        // otherwise the list is emptied.
        val episodes = if (seasonEpisodes.isEmpty()) {
            if (allSources.isEmpty()) sources else emptyList()
        } else {
            seasonEpisodes
        }
        if (episodes.isEmpty()) {
            episodeItems.clear()
            selectedEpisodes.clear()
            submitEpisodes()
            return
        }
        // Snaps only when the current choice is absent from every episode's resources, unlike
        // bindSources, which checks only the flat resource list.
        val available = episodes.flatMap { it.resources }.mapNotNull { it.resolution }.distinct()
        if (available.isNotEmpty() && selectedResolution !in available) {
            val nearest = available.minByOrNull { kotlin.math.abs(it - selectedResolution) }
            if (nearest != null && nearest != selectedResolution) {
                selectedResolution = nearest
                updateResolutionChips()
            }
        }
        // takeIf drops a zero duration, so it falls through to the next fallback.
        val fallbackDuration = episodes.firstOrNull()?.durationSeconds?.takeIf { it > 0 }?.let { formatDuration(it) } ?: mediaItem.duration ?: "01:32:30"
        val items = episodes.mapIndexedNotNull { index, episode ->
            val resource = pickSource(episode.resources) ?: return@mapIndexedNotNull null
            val sizeBytes = resource.sizeBytes
            val durationSeconds = resource.durationSeconds
            // An epTitle such as "S2 EP 5" gives season 2 and episode 5; without a match, the
            // season falls back to selectedSeason and the episode number to the position plus one.
            val match = episodePattern.find(episode.epTitle ?: "")
            val season = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: selectedSeason
            val episodeNumber = match?.groupValues?.getOrNull(2)?.toIntOrNull() ?: (index + 1)
            var label = "S%02d E%02d".format(season, episodeNumber)
            val title = episode.title.trim()
            var name: String? = null
            if (title.isNotEmpty()) {
                val prefix = seasonPattern.find(title)
                if (prefix != null) {
                    // Drop the season/episode prefix, leading separators and a trailing "(...)" part.
                    val start = minOf(prefix.range.last + 1, title.length)
                    val rest = title.substring(start).trim().trimStart('\u00b7', '-', ':', '?', '|', ' ')
                    name = rest.replace(Regex("\\s*\\([^)]*\\)\\s*$"), "").trim()
                    // A name shorter than 2 or longer than 90 characters is discarded, and the
                    // label keeps only the season and episode.
                    if (name.length !in 2..90) name = null
                }
            }
            // getPendingDownloads cuts labels at this " ·" separator before comparing them with
            // stored records, so the name part never affects matching.
            if (name != null) label = "$label \u00b7 $name"
            val sizeText = estimateBytes(sizeBytes, durationSeconds ?: 0)?.let { formatFileSize(it) } ?: ""
            val durationText = durationSeconds?.let { formatDuration(it) } ?: fallbackDuration
            val bytes = estimateBytes(sizeBytes, durationSeconds ?: 0) ?: 0L
            val hd = (resource.resolution ?: 0) >= 720
            Episode(label, sizeText, durationText, resource, bytes, hd)
        }
        // An empty result keeps the previous items, while an empty season list above clears them.
        if (items.isEmpty()) return
        episodeItems.clear()
        episodeItems.addAll(items)
        selectedEpisodes.retainAll(episodeItems.indices)
        if (selectedEpisodes.isEmpty() && episodeItems.isNotEmpty()) selectedEpisodes.add(0)
        submitEpisodes()
    }

    fun populatePlaceholders(keepSelection: Boolean) {
        // A film gets one row; a series gets episodeCount capped at 8, so 12 becomes 8, or 6 when
        // the count is missing or not positive.
        val count = if (!isSeries()) 1 else mediaItem.episodeCount?.takeIf { it > 0 }?.coerceAtMost(8) ?: 6
        episodeItems.clear()
        repeat(count) { index ->
            val title = if (isSeries()) "S%02d E%02d".format(mediaItem.season ?: 1, index + 1) else mediaItem.title
            episodeItems.add(Episode(title, "", "", null, 0L, false))
        }
        // With keepSelection, existing picks survive if their index still exists.
        if (!keepSelection) selectedEpisodes.clear()
        selectedEpisodes.retainAll(episodeItems.indices)
        if (selectedEpisodes.isEmpty() && episodeItems.isNotEmpty()) selectedEpisodes.add(0)
        submitEpisodes()
    }

    fun submitEpisodes() {
        // The adapter gets copies, so later edits to the source collections do not change what it
        // shows until the next submit.
        episodeAdapter.items = episodeItems.toList()
        episodeAdapter.selection = selectedEpisodes.toSet()
        episodeAdapter.notifyDataSetChanged()
        updateSelectionUi()
    }

    fun toggleSelectAll() {
        // Clears only when every item is already selected; otherwise selects all items.
        if (selectedEpisodes.size == episodeItems.size) selectedEpisodes.clear() else selectedEpisodes.addAll(episodeItems.indices)
        episodeAdapter.items = episodeItems.toList()
        episodeAdapter.selection = selectedEpisodes.toSet()
        episodeAdapter.notifyDataSetChanged()
        updateSelectionUi()
    }

    fun startDownload() {
        // Both guards stop a call that arrives while the fragment is detached, for example a late
        // coin-gate result.
        if (!isAdded) return
        val context = context ?: return
        val pending = getPendingDownloads()
        // Aborts only when no pending item has a resource; items without one are passed on too,
        // and the collector skips them.
        if (pending.mapNotNull { it.resource }.isEmpty()) {
            Toast.makeText(context, R.string.download_no_file, Toast.LENGTH_SHORT).show()
            return
        }
        // The sheet is dismissed only after the picks are queued inside the view's lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launch {
            EpisodeDownloadCollector(pending, ArrayList(), this@DownloadSheet).collect()
            dismiss()
        }
    }

    /** Streams the first picked file in the player instead of downloading it. */
    fun play() {
        val item = selectedEpisodes.sorted().firstNotNullOfOrNull { episodeItems.getOrNull(it) } ?: return
        val resource = item.resource ?: return
        startActivity(PlayerActivity.buildIntent(requireContext(), resource.url, item.title, resource.resolutionLabel(), resource.resourceId))
        dismiss()
    }

    fun getPendingDownloads(): ArrayList<Episode> {
        // Records with status "FAILED" are ignored, so a failed item counts as pending again and
        // can be retried.
        val records = DownloadEngine.downloads.value.filter { it.status != "FAILED" }
        // Out-of-range indices are skipped by getOrNull; an item is dropped if any record shares
        // its URL, or shares the media id and the label before " ·".
        return selectedEpisodes.mapNotNull { episodeItems.getOrNull(it) }.filterTo(ArrayList()) { item ->
            val url = item.resource?.url
            val label = item.title.substringBefore(" \u00b7")
            records.none { it.url == url || (it.mediaId == mediaItem.id && it.label == label) }
        }
    }

    fun updateSelectionUi() {
        // An empty list never shows as all selected.
        val allSelected = episodeItems.isNotEmpty() && selectedEpisodes.size == episodeItems.size
        (binding!!.selectAll as ImageView).setImageResource(if (allSelected) R.drawable.ic_radio_on else R.drawable.ic_radio_off)
        val pending = getPendingDownloads()
        (binding!!.downloadButton as LinearLayout).isEnabled = pending.isNotEmpty()
        if (pending.isEmpty()) {
            val label = binding!!.downloadLabel as TextView
            // A disabled button reads as a plain download prompt when nothing is selected, and as
            // an already-downloaded notice when every pick has a record.
            val textRes = if (selectedEpisodes.isEmpty()) R.string.detail_download else R.string.downloads_already
            DownloadUi.clear(label)
            label.setText(textRes)
            return
        }
        DownloadUi.preview(binding!!.downloadLabel as TextView, pending, mediaItem.id, isSeries())
    }

    fun updateSeasonChip() {
        (binding!!.seasonChip as LinearLayout).visibility = if (isSeries()) View.VISIBLE else View.GONE
        (binding!!.seasonLabel as TextView).text = getString(R.string.detail_season, selectedSeason)
    }

    fun updateResolutionChips() {
        // Chips are paired with resolutionOptions by index, and any chip without a matching option
        // is left untouched.
        resolutionChips.forEachIndexed { index, chip ->
            val resolution = resolutionOptions.getOrNull(index) ?: return@forEachIndexed
            val selected = resolution == selectedResolution
            chip.root.setBackgroundResource(if (selected) R.drawable.bg_segment_selected else R.drawable.bg_segment)
            chip.crown.visibility = if (resolution >= 720) View.VISIBLE else View.GONE
            chip.label.setTextColor(if (selected) 0xFF2DEF96.toInt() else 0xFFFFFFFF.toInt())
        }
    }

    fun showCoinGate(cost: Int) {
        if (!isAdded) return
        // Showing a dialog after state is saved would throw IllegalStateException, so the call is
        // skipped.
        if (childFragmentManager.isStateSaved) return
        CoinGateSheet().apply {
            // The cost value is passed to the dialog under the "cost" key.
            arguments = bundleOf("cost" to cost)
        }.show(childFragmentManager, "CoinGate")
    }

    fun loadSeason(season: Int) {
        // Does nothing until selectedMediaUrl is set; the fetched list replaces sources and then
        // rebuilds the rows.
        val url = selectedMediaUrl ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            sources = repository.loadSeason(url, season)
            updateEpisodesFromSources()
        }
    }

    /**
     * Matches "TV" or "Series" regardless of case; any other type is treated as a film.
     */
    fun isSeries(): Boolean = mediaItem.type.equals("TV", ignoreCase = true) || mediaItem.type.equals("Series", ignoreCase = true)

    fun pickSource(sources: List<DownloadResource>): DownloadResource? {
        // An exact resolution match wins and returns at once.
        sources.firstOrNull { it.resolution == selectedResolution }?.let { return it }
        // A resource without a resolution counts as distance 0, so it beats any inexact match; an
        // empty list gives null.
        return sources.minByOrNull { kotlin.math.abs((it.resolution ?: selectedResolution) - selectedResolution) }
    }

    companion object {
        fun newInstance(item: MediaItem) = DownloadSheet().apply { arguments = bundleOf("media_item" to item) }

        fun resolutions(item: MediaItem) = newInstance(item)

        val resolutionDefaults = listOf(360, 480, 720, 1080)
        /**
         * Expects "EP" between the numbers, as in "S1 EP 3", and captures season and episode.
         */
        val episodePattern = Regex("S(\\d+)\\s*EP\\s*(\\d+)")
        /**
         * Matches the "S01E03" form, with optional spaces, and is used only to find the prefix to
         * strip.
         */
        val seasonPattern = Regex("S\\d+\\s*E\\d+\\s*")

        /**
         * 5550 seconds gives "01:32:30", and 95 seconds gives "01:35".
         */
        fun formatDuration(sec: Int): String = if (sec >= 3600) "%02d:%02d:%02d".format(sec / 3600, sec % 3600 / 60, sec % 60) else "%02d:%02d".format(sec / 60, sec % 60)

        /**
         * Uses 1024-based units, so 1_572_864 bytes gives "1.5MB"; the format uses the default
         * locale, so the decimal mark may be a comma.
         */
        fun formatFileSize(size: Long): String = when {
            size >= 1_073_741_824 -> "%.1fGB".format(size / 1_073_741_824.0)
            size >= 1_048_576 -> "%.1fMB".format(size / 1_048_576.0)
            size >= 1024 -> "%.1fKB".format(size / 1024.0)
            else -> "${size}B"
        }

        fun parseSeason(episode: UgcEpisode): Int? {
            // Returns null when epTitle is missing or does not match episodePattern.
            val match = episodePattern.find(episode.epTitle ?: "")
            return match?.groupValues?.getOrNull(1)?.toIntOrNull()
        }
    }
}
