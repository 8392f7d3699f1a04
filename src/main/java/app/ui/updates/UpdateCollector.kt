/*
 * Turns each value that a flow emits into a UI update, and caseId picks both how owner is cast and
 * how value is read. Cases 0 to 4, 6 and 7 each refresh one screen from a download list, history
 * entries or a coin state. Case 5 keeps the downloads screen's rows in sync by hand: it keeps view
 * holders keyed by id, caches what each row last showed, and only rebinds or moves rows that
 * changed. Any other caseId passes the value to owner as a SuspendHandler. Views are written
 * directly, so collection must run on the main thread.
 */
package app.ui.updates

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.viewbinding.ViewBindings
import coil.dispose
import coil.imageLoader
import coil.request.ImageRequest
import com.nortano.app.MainActivity
import com.nortano.app.data.local.CoinState
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.DownloadRecordTransform
import com.nortano.app.ui.downloads.DownloadFolderFragment
import com.nortano.app.ui.downloads.DownloadsFragment
import com.nortano.app.ui.home.HomeFragment
import com.nortano.app.ui.nav.BottomTabBar
import com.nortano.app.ui.rewards.RewardsFragment
import com.sellania.mobile.DownloadUi
import databinding.ActivityBinding
import app.databinding.FolderRowBinding
import androidx.navigation.fragment.findNavController
import app.downloads.DownloadingSheet
import downloadui.ActiveDownloadViewHolder
import downloadui.CoinGateSheet
import app.downloads2.DownloadFolder
import downloadui.DownloadItemClickListener
import app.downloads2.DownloadsActionHandler
import app.downloads2.DownloadsMenuListener
import app.downloads2.FolderViewHolder
import handlers.SuspendHandler
import history.HistoryEntries
import history.HistoryEntryListToken
import kotlinx.coroutines.flow.FlowCollector
import links.IntentFactory
import mapping.SeasonMapper
import com.nortano.app.data.local.Formatters
import com.nortano.app.data.local.formatDuration

/**
 * One collector class serves many screens; owner and caseId must be paired at construction,
 * because a mismatch throws ClassCastException on the first emitted value, not when the collector
 * is built.
 */
class UpdateCollector(private val owner: Any, private val caseId: Int) : FlowCollector<Any> {

    /**
     * Each branch does unchecked casts of both owner and value, so a flow must only feed the case
     * that expects its element type.
     */
    override suspend fun emit(value: Any) {
        when (caseId) {
            0 -> {
                // The tab bar's count is the number of records whose isActive is true, so
                // completed or failed downloads never add to it.
                val binding = (owner as MainActivity).binding
                @Suppress("UNCHECKED_CAST")
                (binding.content as BottomTabBar).downloadsCount = (value as List<DownloadRecord>).count { it.isActive }
            }
            1 -> {
                // The sheet only follows the records whose ids were passed in its "ids" argument;
                // a missing array is treated as empty.
                val sheet = owner as DownloadingSheet
                @Suppress("UNCHECKED_CAST")
                val records = (value as List<DownloadRecord>).filter { it.id in sheet.requireArguments().getLongArray("ids")?.toSet().orEmpty() }
                // With no matching records the labels stay as they were, rather than being reset.
                if (records.isEmpty()) return
                // Order matters: any running or pending record wins, then all-complete, then
                // any-failed. For a mix of one paused and one completed record, no branch matches
                // and the labels are left unchanged.
                when {
                    records.any { it.status == "RUNNING" || it.status == "PENDING" } ->
                        sheet.setLabels(com.sellania.movies.tv.R.string.downloading_title, com.sellania.movies.tv.R.string.downloading_hint)
                    records.all { it.isComplete } -> sheet.setLabels(com.sellania.movies.tv.R.string.downloaded_title, com.sellania.movies.tv.R.string.downloaded_hint)
                    records.any { it.isFailed } -> sheet.setLabels(com.sellania.movies.tv.R.string.download_failed_title, com.sellania.movies.tv.R.string.download_failed_hint)
                }
            }
            // The history case only stores the newest entries in the token; nothing is drawn here.
            2 -> (owner as HistoryEntryListToken).latest.set(value as HistoryEntries)
            3 -> {
                val state = value as CoinState
                val sheet = owner as CoinGateSheet
                val binding = sheet.binding
                // Without arguments the cost is 0, so any balance of 0 or more passes the check
                // below at once.
                val cost = sheet.arguments?.getInt("cost") ?: 0
                binding.content.text = sheet.getString(com.sellania.movies.tv.R.string.rewards_gate_hint, cost, state.balance)
                // The daily-claim line is shown only when a claim is open, and its text is set
                // only in that case.
                binding.title.visibility = if (state.canClaimDaily) View.VISIBLE else View.GONE
                if (state.canClaimDaily) binding.title.text = sheet.getString(com.sellania.movies.tv.R.string.rewards_gate_daily, state.nextReward)
                // When the balance covers the cost, a "coin_gate" result with ready=true is sent
                // and the sheet closes; isAdded guards this because setFragmentResult needs the
                // fragment to be attached to a manager.
                if (state.balance >= cost && sheet.isAdded) {
                    sheet.setFragmentResult("coin_gate", bundleOf("ready" to true))
                    sheet.dismissSheet()
                }
            }
            4 -> {
                // Lists the completed downloads of the one media id passed as "media_id"; a
                // missing argument compares against an empty string.
                val fragment = owner as DownloadFolderFragment
                @Suppress("UNCHECKED_CAST")
                val folders = (value as List<DownloadRecord>)
                    .filter { it.isComplete && it.mediaId == fragment.arguments?.getString("media_id").orEmpty() }
                    .map { record -> DownloadFolder(record.id.toString(), record.title, record.posterUrl, IntentFactory.sourceLinks(record)) }
                // When the last matching download goes away, the list is empty and the screen
                // leaves by navigating up.
                fragment.recordAdapter.submitList(folders)
                if (folders.isEmpty() && fragment.isAdded) fragment.findNavController().navigateUp()
            }
            5 -> {
                val fragment = owner as DownloadsFragment
                @Suppress("UNCHECKED_CAST")
                val records = value as List<DownloadRecord>
                // localItems maps folder key to the folder last bound to that row, and forYouItems
                // maps record id to the record last drawn; both let unchanged rows skip rebinding.
                val current = fragment.localItems
                val renderKeys = fragment.forYouItems
                // Failed records stay in the active section, next to running, pending and paused
                // ones, so they can be retried from there.
                val active = records.filter { it.isActive || it.isFailed }
                // Completed records are grouped per mediaId into one folder; inside a folder they
                // are sorted with SeasonMapper(14), and the folders themselves with
                // SeasonMapper(13).
                val folders = records.filter { it.isComplete }
                    .groupBy { it.mediaId }
                    .map { (mediaId, items) ->
                        val sorted = items.sortedWith(SeasonMapper(14))
                        // The folder's title comes from its first sorted record, and its poster
                        // from the first record that has one, so a missing poster on the first
                        // item does not blank the folder.
                        DownloadFolder(mediaId, sorted.first().title, sorted.firstNotNullOfOrNull { it.posterUrl }, sorted)
                    }
                    .sortedWith(SeasonMapper(13))
                // The counts are stored before any rows change so that updateSectionVisibility at
                // the end reads values from this emission.
                fragment.activeCount = active.size
                fragment.folderCount = folders.size
                val activeContainer = fragment.binding.container
                val activeIds = active.map { it.id }.toSet()
                // Stale rows go first: the view, its render cache entry and its holder are all
                // dropped, so a record that comes back later gets a fresh row and a full bind.
                val activeIterator = fragment.activeItems.entries.iterator()
                while (activeIterator.hasNext()) {
                    val entry = activeIterator.next()
                    if (entry.key !in activeIds) {
                        activeContainer.removeView(entry.value.itemView)
                        renderKeys.remove(entry.key)
                        activeIterator.remove()
                    }
                }
                // A row is built only the first time an id is seen; after that the same holder is
                // reused and only updated.
                for ((index, record) in active.withIndex()) {
                    val holder = fragment.activeItems.getOrPut(record.id) {
                        val rowView = fragment.layoutInflater.inflate(com.sellania.movies.tv.R.layout.item_download_active, activeContainer, false)
                        // Every child view of the row is required; the first missing one is reported by its id
                        fun missingView(id: Int) = NullPointerException("Missing required view with ID: ".plus(rowView.resources.getResourceName(id)))
                        val action = ViewBindings.findChildViewById<ImageView>(rowView, com.sellania.movies.tv.R.id.action)
                            ?: throw missingView(com.sellania.movies.tv.R.id.action)
                        val detail = ViewBindings.findChildViewById<TextView>(rowView, com.sellania.movies.tv.R.id.detail)
                            ?: throw missingView(com.sellania.movies.tv.R.id.detail)
                        val more = ViewBindings.findChildViewById<ImageView>(rowView, com.sellania.movies.tv.R.id.more)
                            ?: throw missingView(com.sellania.movies.tv.R.id.more)
                        val overlay = ViewBindings.findChildViewById<ImageView>(rowView, com.sellania.movies.tv.R.id.overlay)
                            ?: throw missingView(com.sellania.movies.tv.R.id.overlay)
                        val poster = ViewBindings.findChildViewById<ImageView>(rowView, com.sellania.movies.tv.R.id.poster)
                            ?: throw missingView(com.sellania.movies.tv.R.id.poster)
                        val progress = ViewBindings.findChildViewById<ProgressBar>(rowView, com.sellania.movies.tv.R.id.progress)
                            ?: throw missingView(com.sellania.movies.tv.R.id.progress)
                        val size = ViewBindings.findChildViewById<TextView>(rowView, com.sellania.movies.tv.R.id.size)
                            ?: throw missingView(com.sellania.movies.tv.R.id.size)
                        val status = ViewBindings.findChildViewById<TextView>(rowView, com.sellania.movies.tv.R.id.status)
                            ?: throw missingView(com.sellania.movies.tv.R.id.status)
                        val title = ViewBindings.findChildViewById<TextView>(rowView, com.sellania.movies.tv.R.id.title)
                            ?: throw missingView(com.sellania.movies.tv.R.id.title)
                        // The row's views are copied into an ActivityBinding because
                        // ActiveDownloadViewHolder takes that type.
                        val rowBinding = ActivityBinding()
                        rowBinding.root = rowView as LinearLayout
                        rowBinding.action = action
                        rowBinding.detail = detail
                        rowBinding.more = more
                        rowBinding.overlay = overlay
                        rowBinding.poster = poster
                        rowBinding.progress = progress
                        rowBinding.size = size
                        rowBinding.status = status
                        rowBinding.title = title
                        val holder = ActiveDownloadViewHolder(
                            rowBinding,
                            DownloadRecordTransform(fragment),
                            DownloadsMenuListener(fragment, 1)
                        )
                        activeContainer.addView(holder.itemView)
                        holder
                    }
                    val view = holder.itemView
                    // A row is rebound only when the record differs from the one drawn last time;
                    // an equal record skips all the text, icon and image work below.
                    if (renderKeys[record.id] != record) {
                        val binding = holder.binding
                        binding.title.text = record.displayTitle
                        binding.detail.text = record.detailLine
                        binding.detail.visibility = if (record.detailLine.isNotEmpty()) View.VISIBLE else View.GONE
                        // The fraction is scaled by 1000, so a fraction of 0.42 sets the bar to
                        // 420.
                        binding.progress.progress = (record.fraction * 1000).toInt()
                        // With an unknown total (0 or less) only the downloaded size is shown, not
                        // the "x / y" pair.
                        binding.size.text = if (record.totalBytes > 0) "${Formatters.formatBytes(record.downloadedBytes)} / ${Formatters.formatBytes(record.totalBytes)}"
                        else Formatters.formatBytes(record.downloadedBytes)
                        val running = record.status == "RUNNING" || record.status == "PENDING"
                        val paused = record.status == "PAUSED"
                        val failed = record.status == "FAILED"
                        binding.status.text = when (record.status) {
                            "PENDING" -> if (DownloadEngine.shouldWaitForNetwork()) binding.root.context.getString(com.sellania.movies.tv.R.string.downloads_state_waiting_wifi) else binding.root.context.getString(com.sellania.movies.tv.R.string.downloads_state_waiting)
                            "FAILED" -> binding.root.context.getString(com.sellania.movies.tv.R.string.downloads_state_failed)
                            "PAUSED" -> binding.root.context.getString(com.sellania.movies.tv.R.string.downloads_state_paused)
                            else -> DownloadUi.progress(record, record.etaSeconds.formatDuration()).ifEmpty { binding.root.context.getString(com.sellania.movies.tv.R.string.downloads_state_downloading) }
                        }
                        binding.overlay.setImageResource(if (running) com.sellania.movies.tv.R.drawable.ic_pause else com.sellania.movies.tv.R.drawable.ic_play_small)
                        // Paused and failed rows share one status color, and every other state
                        // uses the second one.
                        binding.status.setTextColor(Color.parseColor(if (paused || failed) "#FF6B57" else "#FF2DEF96"))
                        binding.action.setImageResource(if (running) com.sellania.movies.tv.R.drawable.ic_pause else com.sellania.movies.tv.R.drawable.ic_resume)
                        binding.action.contentDescription = binding.root.context.getString(if (running) com.sellania.movies.tv.R.string.downloads_pause else com.sellania.movies.tv.R.string.downloads_resume)
                        // The click listeners are set again on each bind so that they hold the
                        // current record rather than the one the row was first built with.
                        binding.action.setOnClickListener(DownloadItemClickListener(holder, record, 0))
                        binding.more.setOnClickListener(DownloadItemClickListener(holder, record, 1))
                        // floorMod keeps the hue in 0..359 even for a negative hashCode: a hash of
                        // -10 gives 350, and the bottom color then uses (350 + 42) % 360 = 32. The
                        // same mediaId always gets the same gradient.
                        val hue = Math.floorMod(record.mediaId.hashCode(), 360).toFloat()
                        val top = Color.HSVToColor(floatArrayOf(hue, 0.42f, 0.4f))
                        val bottom = Color.HSVToColor(floatArrayOf((hue + 42f) % 360f, 0.55f, 0.2f))
                        binding.poster.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(top, bottom))
                        // The gradient stays as the background while the poster loads; with no
                        // poster URL, any image left over from an earlier bind of this row is
                        // cleared.
                        record.posterUrl?.let { poster ->
                            binding.poster.context.imageLoader.enqueue(
                                ImageRequest.Builder(binding.poster.context)
                                    .data(poster)
                                    .target(binding.poster)
                                    .placeholder(0)
                                    .build()
                            )
                        } ?: binding.poster.run { dispose(); setImageDrawable(null) }
                        // The record is cached only after a full bind, so the next emission of an
                        // equal record skips the bind.
                        renderKeys[record.id] = record
                    }
                    // Rows are moved only when their index is wrong; removing and re-adding at the
                    // index puts the views in the same order as active.
                    if (activeContainer.indexOfChild(view) != index) {
                        activeContainer.removeView(view)
                        activeContainer.addView(view, index)
                    }
                }
                val folderContainer = fragment.binding.folderContainer
                val folderKeys = folders.map { it.key }.toSet()
                // Folder rows follow the same steps as the active rows: remove stale keys first,
                // then create, rebind and reorder.
                val folderIterator = fragment.downloadedItems.entries.iterator()
                while (folderIterator.hasNext()) {
                    val entry = folderIterator.next()
                    if (entry.key !in folderKeys) {
                        folderContainer.removeView(entry.value.itemView)
                        current.remove(entry.key)
                        folderIterator.remove()
                    }
                }
                for ((index, folder) in folders.withIndex()) {
                    val holder = fragment.downloadedItems.getOrPut(folder.key) {
                        val holder = FolderViewHolder(
                            FolderRowBinding.inflate(fragment.layoutInflater, folderContainer),
                            DownloadsActionHandler(fragment, 1),
                            DownloadsMenuListener(fragment, 0),
                            DownloadsActionHandler(fragment, 2)
                        )
                        folderContainer.addView(holder.itemView)
                        holder
                    }
                    val view = holder.itemView
                    // Folders are compared with the one last bound, and bind runs only when they
                    // differ.
                    if (current[folder.key] != folder) {
                        holder.bind(folder)
                        current[folder.key] = folder
                    }
                    if (folderContainer.indexOfChild(view) != index) {
                        folderContainer.removeView(view)
                        folderContainer.addView(view, index)
                    }
                }
                fragment.binding.downloadingText.text = fragment.getString(com.sellania.movies.tv.R.string.downloads_downloading, active.size)
                // The free-space text asks DownloadEngine on every emission, so it also changes
                // when other downloads finish.
                fragment.binding.availableText.text = fragment.getString(com.sellania.movies.tv.R.string.downloads_available, Formatters.formatBytes(DownloadEngine.getAvailableBytes(fragment.requireContext())))
                fragment.binding.movieboxTab.text = fragment.getString(com.sellania.movies.tv.R.string.downloads_tab_moviebox) + " " + folders.size
                // Called last, after both sections and their counts are up to date.
                fragment.updateSectionVisibility()
            }
            6 -> {
                val binding = (owner as HomeFragment).binding
                binding.coinBalance.text = (value as CoinState).balance.toString()
            }
            7 -> {
                val state = value as CoinState
                val fragment = owner as RewardsFragment
                val binding = fragment.binding!!
                (binding.balance as TextView).text = state.balance.toString()
                val streak = state.streak
                // The tier is the number of whole weeks in the streak, limited to 0..3. A streak
                // of 9 gives week 1, "Silver", and day 9 % 7 + 1 = 3; a streak of 30 gives 4,
                // which is clamped to 3, "Diamond". A streak of 0 shows day 1.
                val week = (streak / 7).coerceIn(0, 3)
                (binding.tier as TextView).text = fragment.getString(com.sellania.movies.tv.R.string.rewards_tier, listOf("Bronze", "Silver", "Gold", "Diamond")[week], if (streak == 0) 1 else streak % 7 + 1)
                (binding.streak as TextView).text = fragment.getString(com.sellania.movies.tv.R.string.rewards_streak_days, streak)
                (binding.shield as TextView).visibility = if (state.shields > 0) View.VISIBLE else View.GONE
                (binding.shield as TextView).text = fragment.getString(com.sellania.movies.tv.R.string.rewards_shield, state.shields)
                // The reward ladder is chosen with the same weeks-clamped-to-0..3 rule, but from
                // the streak in CoinRewards.state, not from the emitted value.
                val ladder = com.nortano.app.data.local.CoinRewards.rewardTable[((com.nortano.app.data.local.CoinRewards.state.value as CoinState).streak / 7).coerceIn(0, 3)]
                // current is the position inside the seven-day cycle; cells before it are drawn as
                // claimed days.
                val current = streak % 7
                val canClaim = state.canClaimDaily
                val canDouble = state.canDouble
                // The seven cells come from pendingRequests by index and show the ladder amount
                // for each day; cells after today use the secondary text color.
                for (index in 0 until 7) {
                    val cell = fragment.pendingRequests[index] as TextView
                    cell.text = "+${ladder[index]}"
                    when {
                        index < current -> {
                            cell.setTextColor(ContextCompat.getColor(fragment.requireContext(), com.sellania.movies.tv.R.color.text_tertiary))
                            cell.alpha = 0.5f
                        }
                        index == current && !canClaim -> {
                            cell.setTextColor(ContextCompat.getColor(fragment.requireContext(), com.sellania.movies.tv.R.color.brand_light))
                            cell.alpha = 1f
                        }
                        index == current -> {
                            cell.setTextColor(ContextCompat.getColor(fragment.requireContext(), com.sellania.movies.tv.R.color.brand_light))
                            cell.alpha = 1f
                        }
                        else -> {
                            cell.setTextColor(ContextCompat.getColor(fragment.requireContext(), com.sellania.movies.tv.R.color.text_secondary))
                            cell.alpha = 1f
                        }
                    }
                }
                // The claim button is enabled and shows the next reward only while a daily claim
                // is open; otherwise it is dimmed to 0.45 and shows the claimed text.
                if (canClaim) {
                    (binding.claim as TextView).apply {
                        isEnabled = true
                        alpha = 1f
                        text = fragment.getString(com.sellania.movies.tv.R.string.rewards_claim, state.nextReward)
                    }
                } else {
                    (binding.claim as TextView).apply {
                        isEnabled = false
                        alpha = 0.45f
                        text = fragment.getString(com.sellania.movies.tv.R.string.rewards_claimed)
                    }
                }
                (binding.doubleButton as TextView).visibility = if (canDouble) View.VISIBLE else View.GONE
                // The double button is hidden unless doubling is allowed, and only then does its
                // text get today's reward.
                if (canDouble) {
                    (binding.doubleButton as TextView).text = fragment.getString(com.sellania.movies.tv.R.string.rewards_double, state.todayReward)
                }
            }
            else -> {
                (owner as SuspendHandler).handle(value)
            }
        }
    }
}
