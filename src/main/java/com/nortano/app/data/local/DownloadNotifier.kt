/*
 * Builds and posts download notifications, and also acts as the banner ad load and show listener
 * and as a holder for lazily created store instances. buildProgressNotification folds every
 * running or pending DownloadRecord into one ongoing notification on a low-importance channel.
 * showDownloadDone and showDownloadFailed each post one auto-cancelling notification per record on
 * a second channel, after ensureChannels has created both channels. All posting goes through
 * postNotification, and every notification opens MainActivity through the same PendingIntent. The
 * ad callbacks write the shared state in BannerAdManager and schedule one delayed retry
 * whenever a load or show fails.
 */
package com.nortano.app.data.local

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.HistoryEntry
import com.nortano.app.domain.model.SavedItem
import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.LoadListener
import com.unity3d.ads.UnityAdsError
import com.sellania.movies.tv.R
import java.util.Locale

class DownloadNotifier : LoadListener<BannerAd>, BannerShowListener {

    companion object {

        private const val CHAN_PROGRESS = "downloads"

        private const val CHAN_DONE = "downloads_done"

        var lastShownTime = 0L

        /**
         * Optional sink for logEvent; while it is null, logged events are dropped without error.
         */
        var analytics: FirebaseAnalytics? = null

        fun logEvent(name: String) {
            analytics?.logEvent(name, null)
        }

        /**
         * Creates each of the two channels only when the system does not already have it. Below
         * Android O channels do not exist and nothing happens, and a missing NotificationManager
         * returns without creating anything.
         */
        @JvmStatic
        fun ensureChannels(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(NotificationManager::class.java) ?: return
                if (nm.getNotificationChannel(CHAN_PROGRESS) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            CHAN_PROGRESS,
                            context.getString(R.string.notif_channel_downloads),
                            NotificationManager.IMPORTANCE_LOW
                        ).apply {
                            description = context.getString(R.string.notif_channel_downloads_desc)
                            setShowBadge(false)
                        }
                    )
                }
                if (nm.getNotificationChannel(CHAN_DONE) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(
                            CHAN_DONE,
                            context.getString(R.string.notif_channel_done),
                            NotificationManager.IMPORTANCE_DEFAULT
                        ).apply {
                            description = context.getString(R.string.notif_channel_done_desc)
                        }
                    )
                }
            }
        }

        /**
         * Aggregates all RUNNING or PENDING records into one notification and returns null when
         * there are none. Bytes and speeds are summed across records, and the ETA is the longest
         * positive one: ETAs of 0, 40 and 90 seconds give 90.
         */
        @JvmStatic
        fun buildProgressNotification(context: Context, records: List<DownloadRecord>): Notification? {
            val active = records.filter { it.status == "RUNNING" || it.status == "PENDING" }
            if (active.isEmpty()) return null
            val title = active.first().playerTitle
            val downloaded = active.sumOf { it.downloadedBytes }
            val total = active.sumOf { it.totalBytes }
            val speed = active.sumOf { it.speedBps }
            val eta = active.mapNotNull { it.etaSeconds.takeIf { e -> e > 0 } }.maxOrNull() ?: 0L
            // Percent of the summed bytes, clamped to 0..100, so 50 MB of 200 MB gives 25. With no
            // known total it stays 0, and the bar below is shown as indeterminate.
            val pct = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else 0

            val mainTitle = if (active.size > 1) {
                context.getString(R.string.notif_downloading_many, active.size)
            } else {
                context.getString(R.string.notif_downloading)
            }
            // Starts with the downloaded bytes, adds " / total" only when a total is known, then
            // adds speed and ETA after " · " separators, each left out when its formatter returns
            // null.
            val body = buildString {
                append(Formatters.formatBytes(downloaded))
                if (total > 0) { append(" / "); append(Formatters.formatBytes(total)) }
                formatSpeed(speed)?.let { append(" · "); append(it) }
                formatEta(eta)?.let { append(" · "); append(it) }
            }

            // Ongoing keeps the user from swiping it away, and alert-once keeps repeated posts
            // with new progress from sounding again.
            val builder = NotificationCompat.Builder(context, CHAN_PROGRESS)
                .setSmallIcon(R.drawable.ic_notif_download)
                .setContentTitle(mainTitle)
                .setContentText(title)
                .setSubText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, pct, total <= 0)
                .setContentIntent(buildDownloadsIntent(context))

            // With several active downloads, an inbox list shows at most the first five, each as
            // its title and downloaded bytes.
            if (active.size > 1) {
                val inbox = NotificationCompat.InboxStyle()
                active.take(5).forEach {
                    inbox.addLine("${it.playerTitle} · ${Formatters.formatBytes(it.downloadedBytes)}")
                }
                builder.setStyle(inbox)
            }
            return builder.build()
        }

        /**
         * Posts on the completion channel with the file name minus its last extension, so
         * "movie.mp4" becomes "movie"; a name without a dot is kept whole.
         */
        fun showDownloadDone(context: Context, record: DownloadRecord) {
            ensureChannels(context)
            val builder = NotificationCompat.Builder(context, CHAN_DONE)
                .setSmallIcon(R.drawable.ic_notif_download)
                .setContentTitle(context.getString(R.string.notif_download_complete))
                .setContentText(record.fileName.substringBeforeLast('.'))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(buildDownloadsIntent(context))
            // Derives the notification id from the record id, so 2147483648 gives 1. The failure
            // notification uses the same id, so a later done or failed post for a record replaces
            // the earlier one.
            val id = (record.id % Int.MAX_VALUE).toInt()
            postNotification(context, id, builder.build())
        }

        fun showDownloadFailed(context: Context, record: DownloadRecord) {
            ensureChannels(context)
            val builder = NotificationCompat.Builder(context, CHAN_DONE)
                .setSmallIcon(R.drawable.ic_notif_download)
                .setContentTitle(context.getString(R.string.notif_download_failed))
                .setContentText(record.playerTitle)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(buildDownloadsIntent(context))
            postNotification(context, (record.id % Int.MAX_VALUE).toInt(), builder.build())
        }

        /**
         * Lint's permission warning is suppressed because POST_NOTIFICATIONS is checked by hand:
         * on Android 13 and later without the grant, nothing is posted. runCatching swallows any
         * exception from notify, so a failed post is silent.
         */
        @SuppressLint("MissingPermission")
        fun postNotification(context: Context, id: Int, notification: Notification) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
            runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
        }

        /**
         * Every notification uses request code 1 and the same intent, so they share one
         * PendingIntent, and FLAG_UPDATE_CURRENT keeps its extras current. CLEAR_TOP with
         * SINGLE_TOP reuses a running MainActivity instead of stacking a new one, and the intent
         * carries extra_tab = "downloads".
         */
        fun buildDownloadsIntent(context: Context): PendingIntent =
            PendingIntent.getActivity(
                context, 1,
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("extra_tab", "downloads")
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Returns null for zero or negative speeds. Otherwise 1,572,864 gives "1.5MB/s", 2,048
         * gives "2KB/s" and 500 gives "500 B/s".
         */
        private fun formatSpeed(bps: Long): String? {
            if (bps <= 0) return null
            return when {
                bps >= 1_048_576 -> "%.1fMB/s".format(Locale.US, bps / 1_048_576.0)
                bps >= 1_024     -> "%.0fKB/s".format(Locale.US, bps / 1_024.0)
                else             -> "$bps B/s"
            }
        }

        /**
         * An empty duration string maps to null, which leaves the ETA part out of the body.
         */
        private fun formatEta(sec: Long): String? = sec.formatDuration().ifEmpty { null }
    }

    /** Lazily created shared store instances. */
    fun getPrimaryStore(context: Context): LocalListStore<HistoryEntry> =
        LocalListStore.historyInstance ?: synchronized(DownloadNotifier) {
            // Checks again inside the lock, so a caller that waited on the lock reuses the
            // instance another caller just built instead of creating a second one. Primary and
            // tertiary both build a LocalListStore, with arguments 1 and 2, and keep them in
            // separate fields.
            LocalListStore.historyInstance ?: LocalListStore<HistoryEntry>(context, 1).also { LocalListStore.historyInstance = it }
        }

    fun getSecondaryStore(context: Context): PrefsStore =
        PrefsStore.playerInstance ?: synchronized(DownloadNotifier) {
            PrefsStore.playerInstance ?: PrefsStore(context).also { PrefsStore.playerInstance = it }
        }

    fun getTertiaryStore(context: Context): LocalListStore<SavedItem> =
        LocalListStore.myListInstance ?: synchronized(DownloadNotifier) {
            LocalListStore.myListInstance ?: LocalListStore<SavedItem>(context, 2).also { LocalListStore.myListInstance = it }
        }

    /**
     * Runs when a banner load finishes, and clears loadRequested in every case. On success the
     * banner is stored and the listener learns whether attachBanner placed it; on failure the
     * banner is cleared, the listener gets false and a retry is scheduled.
     */
    override fun onAdLoaded(ad: BannerAd?, error: UnityAdsError?) {
        BannerAdManager.loadRequested = false
        if (error == null && ad != null) {
            BannerAdManager.banner = ad
            if (BannerAdManager.attachBanner(ad)) BannerAdManager.bannerListener?.invoke(true) else {
                BannerAdManager.bannerListener?.invoke(false)
            }
        } else {
            BannerAdManager.banner = null; BannerAdManager.bannerListener?.invoke(false)
            // Retry the load once per minute
            if (!BannerAdManager.retryToken) {
                BannerAdManager.retryToken = true
                BannerAdManager.handler.postDelayed(BannerAdManager.bannerTask, 60000L)
            }
        }
    }

    override fun onClicked(ad: BannerAd) {
    }

    /**
     * Drops a banner that fails to show and empties its container, then schedules one retry unless
     * one is already pending.
     */
    override fun onFailedToShow(ad: BannerAd, error: UnityAdsError) {
        BannerAdManager.banner = null
        BannerAdManager.container?.removeAllViews()
        BannerAdManager.bannerListener?.invoke(false)
        if (BannerAdManager.retryToken) return
        BannerAdManager.retryToken = true
        BannerAdManager.handler.postDelayed(BannerAdManager.bannerTask, 60000L)
    }

    override fun onImpression(ad: BannerAd) {
    }

}
