/*
 * Sets up process-wide singletons at startup and supplies the Coil image loader. onCreate fills
 * static holders in a fixed order: the session store used by ApiClient, client metadata, the feed
 * cache directory, analytics and notification channels, downloads, the coin balance, ads and crash
 * reporting. Most steps check their holder for null first, so state that is already set is left
 * untouched. initDownloads restores saved download records and seeds network flags before it
 * launches the queue coroutines, and buildClientInfo builds the JSON string cached in AppInfo.
 */
package com.nortano.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import coil.EventListener
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.decode.VideoFrameDecoder
import coil.memory.MemoryCache
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.nortano.app.data.local.CoinRewards
import com.nortano.app.data.local.DownloadEngine
import com.nortano.app.data.local.DownloadNotifier
import com.nortano.app.data.local.DownloadRecord
import com.nortano.app.data.local.DownloadRecordListToken
import com.nortano.app.data.local.FeedSnapshotCache
import com.nortano.app.data.local.LocalListStore
import com.nortano.app.data.local.PrefsStore
import com.nortano.app.data.local.AdFlags
import com.nortano.app.data.local.NetworkStateCallback
import com.nortano.app.data.local.ResizingImageInterceptor
import com.nortano.app.data.local.RewardAdManager
import com.nortano.app.data.local.syncDownloads
import com.nortano.app.data.local.watchRunningDownloads
import com.sellania.mobile.UpdatePrompt
import app.auth.ApiClient
import app.auth.AppInfo
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class NortaNoApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        UpdatePrompt.bind(this)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // Double-checked locking: the outer read skips the lock once an instance exists, and the
        // second read inside synchronized ensures that two racing threads create only one
        // PrefsStore.
        ApiClient.session = PrefsStore.sessionInstance ?: synchronized(PrefsStore.sessionLock) {
            PrefsStore.sessionInstance ?: PrefsStore(this).also { PrefsStore.sessionInstance = it }
        }

        if (AppInfo.clientInfo == null) {
            AppInfo.clientInfo = buildClientInfo()
        }

        // The directory is created here, before the prewarm thread below reads from it.
        FeedSnapshotCache.rootDir = File(filesDir, "feed").apply { mkdirs() }

        if (DownloadNotifier.analytics == null) {
            val analytics = FirebaseAnalytics.getInstance(applicationContext)
            analytics.setAnalyticsCollectionEnabled(
                PrefsStore.get(this).preferences.getBoolean("usage_analytics_enabled", true)
            )
            DownloadNotifier.analytics = analytics
        }
        DownloadNotifier.ensureChannels(this)

        if (FeedSnapshotCache.rootDir != null) {
            // Prewarming runs on its own daemon thread, so onCreate does not wait for the cache to
            // load.
            val thread = Thread({ FeedSnapshotCache.prewarm() }, "feed-prewarm")
            thread.isDaemon = true
            thread.start()
        }

        if (!DownloadEngine.hasContext) {
            initDownloads(applicationContext)
        }

        // The starting balance of 200 is written only when the key is absent, so an existing
        // balance, even zero, is kept. refreshState runs only after prefs has been
        // assigned.
        if (CoinRewards.prefs == null) {
            val prefs = applicationContext.getSharedPreferences("cinema_coins", MODE_PRIVATE)
            CoinRewards.prefs = prefs
            if (!prefs.contains("balance")) {
                prefs.edit().putInt("balance", 200).apply()
            }
            CoinRewards.refreshState()
        }

        RewardAdManager.initialize(this)

        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(
            PrefsStore.get(this).preferences.getBoolean("crash_reports_enabled", true)
        )
        crashlytics.log("App start")
    }

    /**
     * Coil calls this factory to build its shared loader. Because respectCacheHeaders is false,
     * images are cached in memory and on disk under cacheDir/image_cache whatever the HTTP cache
     * headers say.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).build() }
            .diskCache { DiskCache.Builder().directory(cacheDir.resolve("image_cache")).build() }
            .components {
                add(ResizingImageInterceptor())
                add(VideoFrameDecoder.Factory())
            }
            .okHttpClient {
                OkHttpClient.Builder().addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().url(app.auth.ApiClient.host(chain.request().url.toString())).build())
                }.build()
            }
            .eventListenerFactory { EventListener.NONE }
            .respectCacheHeaders(false)
            .crossfade(false)
            .build()
    }

    /**
     * The engine's context and store are set before records are restored and the queue starts,
     * because both of those steps run after these assignments.
     */
    private fun initDownloads(context: Context) {
        DownloadEngine.appContext = context
        val store = LocalListStore.downloadsInstance ?: synchronized(LocalListStore) {
            LocalListStore.downloadsInstance ?: LocalListStore<Any>(context, LocalListStore.KIND_DOWNLOADS).also { LocalListStore.downloadsInstance = it }
        }
        DownloadEngine.store = store

        // Seed the network state once and follow later changes through the default network callback.
        if (!AdFlags.resolved) {
            val manager = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (manager != null) {
                // With no active network, the capabilities are null, so online becomes false and
                // metered becomes true.
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                AdFlags.consentState.value =
                    capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                AdFlags.adFreeState.value =
                    !(capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                // If registration throws, callbackRegistered stays false, and the flags keep the
                // values seeded just above.
                runCatching {
                    manager.registerDefaultNetworkCallback(NetworkStateCallback())
                    AdFlags.resolved = true
                }
            }
        }

        val json = store.prefs.getString("records", null)
        val records: List<DownloadRecord> = if (json != null) {
            // Malformed JSON or a null parse result yields an empty list, so a corrupt "records"
            // value restores no downloads instead of crashing startup.
            runCatching {
                val type = DownloadRecordListToken().type
                store.gson.fromJson<List<DownloadRecord>>(json, type) ?: emptyList()
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        // Downloads interrupted by the previous process are queued again.
        val restored = records.map { record ->
            if (record.status == "RUNNING" || record.status == "PENDING") {
                /**
                 * For example, a record saved as RUNNING comes back as PENDING, while records with
                 * any other status pass through unchanged.
                 */
                record.copy(status = "PENDING")
            } else {
                record
            }
        }
        DownloadEngine.publishRecords(restored)
        DownloadEngine.startPendingDownloads()

        // Both coroutines run at the same time in the engine's own scope: one follows network
        // changes and the other works through the queue.
        val scope = DownloadEngine.scope
        scope.launch { watchRunningDownloads() }
        scope.launch { syncDownloads() }
    }

    private fun buildClientInfo(): String {
        val prefs = applicationContext.getSharedPreferences("app_device_meta", MODE_PRIVATE)
        var deviceId = prefs.getString("device_id", null)
        // A random UUID has 32 hex digits once the dashes are removed, and take(16) keeps the
        // first 16. The ID is saved with apply, so later launches reuse it.
        if (deviceId.isNullOrBlank()) {
            deviceId = UUID.randomUUID().toString().replace("-", "").take(16)
            prefs.edit().putString("device_id", deviceId).apply()
        }
        val info = JsonObject()
        info.addProperty("package_name", AppInfo.appId)
        info.addProperty("version_name", "4.0.03.0930.03")
        info.addProperty("version_code", 50020132)
        info.addProperty("os", "android")
        info.addProperty("os_version", Build.VERSION.RELEASE ?: "14")
        info.addProperty("install_ch", "ps")
        info.addProperty("device_id", deviceId)
        info.addProperty("install_store", "ps")
        info.addProperty("gaid", "")
        // Only the first character is uppercased, so a brand of "samsung" is sent as "Samsung".
        info.addProperty("brand", Build.BRAND.orEmpty().replaceFirstChar { it.uppercase() })
        info.addProperty("model", Build.MODEL ?: "")
        info.addProperty("system_language", Locale.getDefault().language)
        info.addProperty("net", "NETWORK_WIFI")
        // Only a two-letter country code is used. An empty country or a three-digit region such as
        // "419" falls back to "US".
        info.addProperty("region", Locale.getDefault().country.takeIf { it.length == 2 }?.uppercase() ?: "US")
        info.addProperty("timezone", TimeZone.getDefault().id)
        return info.toString()
    }
}
