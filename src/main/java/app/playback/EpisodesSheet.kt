/*
 * Shows a bottom sheet with one season's episodes for a subject. onCreateView inflates the layout
 * and builds the binding, and onStart sizes the sheet. onViewCreated reads the subject id, season
 * and episode from the arguments, then loads seasons and episodes through FeedRepository in a
 * coroutine and hands them to the HomeRowAdapter. SeasonPickerClickListener shares selected with
 * this sheet, and onDestroyView clears the binding, so binding may only be read between
 * onCreateView and onDestroyView.
 */
package app.playback

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.databinding.ItemSavedBinding
import app.feed.SeasonInfo
import app.feed.FeedRepository
import app.home.HomeRowAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.player.EpisodeClickHandler
import com.sellania.movies.tv.R
import kotlinx.coroutines.launch

class EpisodesSheet : BottomSheetDialogFragment() {
    /**
     * binding throws when read while this is null, before onCreateView builds it or after
     * onDestroyView clears it.
     */
    var _binding: ItemSavedBinding? = null
    val binding get() = _binding!!
    val holder = FeedRepository()
    val adapter = HomeRowAdapter(EpisodeClickHandler(this))
    val list = mutableListOf<Any>()
    var seasons = listOf<SeasonInfo>()
    var initialSeason = 1
    var selected = 1
    var selectedEpisode = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.dialog_episodes, group, false)
        // missingId moves forward just before each lookup, so a failed lookup reports the first
        // view not found; a layout missing seasonChip reports seasonChip even if seasonLabel is
        // also absent.
        var missingId = R.id.close
        val close = ViewBindings.findChildViewById<ImageView>(view, R.id.close)
        if (close != null) {
            missingId = R.id.episodeList
            val episodeList = ViewBindings.findChildViewById<RecyclerView>(view, R.id.episodeList)
            if (episodeList != null) {
                missingId = R.id.seasonChip
                val seasonChip = ViewBindings.findChildViewById<LinearLayout>(view, R.id.seasonChip)
                if (seasonChip != null) {
                    missingId = R.id.seasonLabel
                    val seasonLabel = ViewBindings.findChildViewById<TextView>(view, R.id.seasonLabel)
                    if (seasonLabel != null) {
                        val root = view as LinearLayout
                        _binding = ItemSavedBinding(root, close, episodeList, seasonChip, seasonLabel)
                        return root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { d ->
            val sheet = d.findViewById<View>(R.id.design_bottom_sheet) ?: return
            sheet.setBackgroundColor(Color.TRANSPARENT)
            // Fixed ~62% of screen height, opened expanded.
            val screenH = resources.displayMetrics.heightPixels
            // Height is a fixed share of the display height: a 2000-pixel screen gives a
            // 1240-pixel sheet.
            sheet.updateLayoutParams<ViewGroup.LayoutParams> { height = (screenH * 0.62f).toInt() }
            val bs = BottomSheetBehavior.from(sheet)
            bs.state = BottomSheetBehavior.STATE_EXPANDED
            bs.skipCollapsed = true
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // Missing arguments fall back to season 1 and episode 1.
        initialSeason = requireArguments().getInt("season", 1)
        selected = initialSeason
        selectedEpisode = requireArguments().getInt("episode", 1)
        binding.seasonChip.visibility = View.GONE
        binding.seasonChip.setOnClickListener(SeasonPickerClickListener(this, 0))
        binding.close.setOnClickListener(SeasonPickerClickListener(this, 1))
        binding.episodeList.layoutManager = LinearLayoutManager(requireContext())
        binding.episodeList.adapter = adapter
        binding.episodeList.itemAnimator = null
        viewLifecycleOwner.lifecycleScope.launch {
            // Without a subject id the coroutine stops, so the list stays empty and the chip stays
            // hidden.
            val subjectId = requireArguments().getString("subject_id") ?: return@launch
            seasons = holder.seasons(subjectId)
            binding.seasonLabel.text = getString(R.string.season_n, selected)
            binding.seasonChip.visibility = if (seasons.size > 1) View.VISIBLE else View.GONE
            // Clearing first keeps a rerun from appending episodes to the old list.
            list.clear()
            list.addAll(holder.episodes(subjectId, selected))
            adapter.selectedSeason = initialSeason
            adapter.selectedEpisode = selectedEpisode
            adapter.items = list
            adapter.notifyDataSetChanged()
            // Episode numbers are used as 1-based list positions: episode 5 scrolls to position 4,
            // and 0 or below clamps to 0.
            binding.episodeList.scrollToPosition((selectedEpisode - 1).coerceAtLeast(0))
        }
    }

    /** Shows the episodes of initialSeason, after a season pick (DetailMenuItemListener). */
    suspend fun loadEpisodes() {
        val subjectId = requireArguments().getString("subject_id") ?: return
        selected = initialSeason
        list.clear()
        list.addAll(holder.episodes(subjectId, selected))
        adapter.items = list
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        // The adapter field lives as long as the sheet, so it is detached here to keep it from
        // holding on to the old RecyclerView.
        binding.episodeList.adapter = null
        super.onDestroyView()
        _binding = null
    }

    /**
     * Group 1 captures the season digits and group 2 the episode digits, and spaces around EP are
     * optional, so "S2EP10" yields 2 and 10.
     */
    /** The pick handed back as the "episodes" fragment result. */
    class EpisodeItem(val season: Int, val episode: Int)

    companion object {
        // Matches episode codes such as "S1 EP 2".
        val seEpRegex = Regex("S(\\d+)\\s*EP\\s*(\\d+)")
    }
}
