/*
 * Suspend helpers that screens run in their coroutines to load detail resolutions, read cached
 * home-tab sections, check for an app update and drain flows. loadDetailSubtitle and
 * checkForUpdate test fragment.isAdded after suspending, because the fragment may have been
 * detached while they waited, and its views would then be gone.
 */
package com.nortano.app.data.local

import androidx.appcompat.app.AlertDialog
import com.nortano.app.ui.detail.DetailFragment
import com.nortano.app.ui.me.SettingsFragment
import com.sellania.movies.tv.R
import com.nortano.app.domain.model.HomeSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext
import app.downloads.DownloadingSheet
import app.feed.FeedRepository
import tabs.TabFeedSource
import java.io.File

internal object MultiTaskContinuation {
    suspend fun removeRecord(record: DownloadRecord) {
        DownloadEngine.removeDownload(record.id)
    }

    /** Detail: shows the first uploader found in the fetched items, then renders them. */
    suspend fun loadDetailSubtitle(fragment: DetailFragment) {
        val items = fragment.repository.loadResolutions(fragment.mediaItem.id)
        if (!fragment.isAdded) return
        // Only the first non-null uploadBy is used. If no item has one, the uploader text keeps
        // what it showed before.
        val updateBy = items
            .asSequence()
            .mapNotNull { it.uploadBy }
            .firstOrNull()
        if (updateBy != null) {
            fragment.binding!!.uploader.text = updateBy
        }
        fragment.showResources(items)
    }

    suspend fun collectDownloading(sheet: DownloadingSheet) {
        // Suspends for as long as downloads keeps emitting and refreshes the sheet on every
        // emission.
        DownloadEngine.downloads.collect { sheet.updateList() }
    }

    /** Cached tab items, else the tab's snapshot file; an unreadable snapshot gives an empty list. */
    suspend fun loadTab(source: TabFeedSource, tab: Int): List<HomeSection> {
        val repository = source.repository
        // The in-memory cache wins. On a miss for tab 2, tab_2.snap is read, and any exception
        // from that read gives an empty list, which is not stored back.
        val snapshot = FeedSnapshotCache.memoryCache[tab] ?: run {
            val file = File(FeedSnapshotCache.rootDir, "tab_$tab.snap")
            runCatching { FeedSnapshotCodec.readSnapshot(file) }.getOrDefault(emptyList())
        }
        return FeedRepository.applyPromoDefaults(snapshot)
    }

    /** Settings → Check for updates */
    suspend fun checkForUpdate(fragment: SettingsFragment) {
        // The check time is saved whatever the outcome, Unreachable included.
        val result = withContext(Dispatchers.IO) {
            fetchUpdateInfo()
        }
        recordUpdateCheckTime(fragment.requireContext())
        if (!fragment.isAdded) return
        when (result) {
            is Available    -> {
                val activity = fragment.requireActivity()
                val info = result.info
                // A finishing or destroyed activity gets no dialog, since it has no live window to
                // attach one to.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.update_title)
                        .setMessage(
                            activity.getString(
                                R.string.update_message,
                                info.versionName
                            )
                        )
                        .setPositiveButton(R.string.update_now, DialogClickListener(0, activity, info))
                        .setNegativeButton(R.string.update_later, null)
                        .show()
                }
            }
            UpdateInfoResult.NoUpdate    -> fragment.showToast(R.string.update_latest)
            UpdateInfoResult.Unreachable -> fragment.showToast(R.string.update_failed)
        }
    }

    /**
     * collect() with no action drains the flow, suspending until it completes, so only upstream
     * side effects run.
     */
    suspend fun collectFiltered(flow: Flow<*>) {
        flow.collect()
    }
}
