package com.nortano.app.data.local

import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.work.CoroutineWorker
import com.nortano.app.ui.detail.DetailFragment
import com.nortano.app.ui.me.SettingsFragment
import com.sellania.movies.tv.R
import feed.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext
import app.downloads.DownloadingSheet
import tabs.TabFeedSource
import java.io.File

internal object MultiTaskContinuation {
    suspend fun removeRecord(record: DownloadRecord) {
        DownloadEngine.retryWithDelay(record.id)
    }

    /** Detail: shows the first uploader found in the fetched items, then renders them. */
    suspend fun loadDetailSubtitle(fragment: DetailFragment) {
        val items = fragment.repository.fetchMediaByQuery(fragment.mediaItem.id)
        if (!fragment.isAdded) return
        val updateBy = items
            .asSequence()
            .mapNotNull { it.uploadBy }
            .firstOrNull()
        if (updateBy != null) {
            fragment.binding.uploaderName.text = updateBy
        }
        fragment.renderResources(items)
    }

    suspend fun collectDownloading(sheet: DownloadingSheet) {
        DownloadEngine.recordsView.collect { sheet.updateList() }
    }

    suspend fun collectFlow(source: jc.a0_2) {
        source.d.collect { }
    }

    suspend fun notifySessions(sessionId: String) {
        val subscribers = kc.c_2.b()
        for (subscriber in subscribers.values) {
            val details = kc.e_2(sessionId)
            val message = "App Quality Sessions session changed: $details"
            if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                Log.d("FirebaseCrashlytics", message, null)
            }
            val store = (subscriber as gb.j).b
            synchronized(store) {
                if (store.c != sessionId) {
                    gb.i.a(store.a, store.b, sessionId)
                    store.c = sessionId
                }
            }
            Log.d("SessionLifecycleClient", "Notified ${kc.d_2.CRASHLYTICS} of new session $sessionId")
        }
    }

    suspend fun runWork(worker: CoroutineWorker) {
        try {
            val result = worker.doWork()
            worker.future.set(result)
        } catch (error: Throwable) {
            worker.future.setException(error)
        }
    }

    /** Cached tab items, else the tab's snapshot file; an unreadable snapshot gives an empty list. */
    suspend fun loadTab(source: TabFeedSource, tab: Int): List<MediaItem> {
        val repository = source.repository
        val snapshot = TabSnapshotStore.cache[tab] ?: run {
            val file = File(TabSnapshotStore.root, "tab_$tab.snap")
            runCatching { TabSnapshotReader.read(file) }.getOrDefault(emptyList())
        }
        return repository.applyPromoDefaults(snapshot)
    }

    suspend fun loadValue(source: m5.a_2): Any? {
        return source.a.b()
    }

    /** Settings → Check for updates */
    suspend fun checkForUpdate(fragment: SettingsFragment) {
        val result = withContext(Dispatchers.IO) {
            UpdateInfoFetcher.fetch()
        }
        recordUpdateCheckTime(fragment.requireContext())
        if (!fragment.isAdded) return
        when (result) {
            is Available    -> {
                val activity = fragment.requireActivity()
                val info = result.info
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
            UpToDate     -> fragment.showToast(R.string.update_latest)
            UpdateFailed -> fragment.showToast(R.string.update_failed)
        }
    }

    suspend fun collectFiltered(flow: Flow<*>) {
        flow.collect()
    }
}
