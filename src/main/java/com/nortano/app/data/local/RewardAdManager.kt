/*
 * Coordinates rewarded ads through shared state. requestRewardedAd either shows a loaded ad at
 * once or keeps one caller in pendingCallback/pendingActivity with a 15-second timeout until
 * RewardAdLoadListener reports. showRewardedAd then runs one show cycle guarded by a five-minute
 * timeout. finishShow delivers a single result for that cycle. Every timeout task is posted to the
 * main-thread Handler.
 */
package com.nortano.app.data.local

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.unity3d.ads.UnityAds
import kotlin.jvm.internal.Ref

/**
 * Reward‑ad manager — shows rewarded ads through Unity Ads.
 */
object RewardAdManager {

    var appContext: Context? = null

    @JvmField
    @Volatile var initialized = false
    @JvmField
    @Volatile var readyFlag = false
    @Volatile var adLoaded = false
    @Volatile var loading = false
    @Volatile var showing = false
    var pendingCallback: ((Boolean) -> Unit)? = null
    var pendingActivity: Activity? = null
    var timeoutTask: Runnable? = null
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The SDK itself is started by the ad layer with its game id; once it is up, the init listener
     * marks this manager initialized and the first load starts.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        if (initialized) release() else if (UnityAds.isInitialized()) AdsInitListener().onInitializationComplete()
    }

    /** Starts loading the next rewarded ad unless one is already loaded or loading. */
    @JvmStatic
    fun release() {
        if (!initialized || adLoaded || loading) return
        loading = true
        UnityAds.load("BP_Rewarded_Android", RewardAdLoadListener())
    }

    /**
     * Shows the loaded rewarded ad. [callback] receives whether the ad was
     * watched to the end; it gets `false` if the show fails or nothing is
     * reported within five minutes.
     */
    fun showRewardedAd(activity: Activity, callback: (Boolean) -> Unit) {
        // The ad is marked as used before it is shown, so the next request waits for a new load
        // instead of reusing this one.
        adLoaded = false
        showing = true
        val finished = Ref.BooleanRef()
        val timeoutRef = Ref.ObjectRef<Runnable?>()
        // The timeout task, the show listener and the catch branch all share finished, so only the
        // first of them reaches the callback.
        val task = Runnable { finishShow(finished, timeoutRef, callback, false) }
        timeoutRef.element = task
        // 300000 ms is five minutes.
        mainHandler.postDelayed(task, 300000L)
        try {
            UnityAds.show(activity, "BP_Rewarded_Android",
                RewardAdShowListener(finished, timeoutRef, callback))
        } catch (e: Exception) {
            finishShow(finished, timeoutRef, callback, false)
            release()
        }
    }

    fun finishShow(
        finished: Ref.BooleanRef,
        timeoutRef: Ref.ObjectRef<Runnable?>,
        callback: (Boolean) -> Unit,
        completed: Boolean,
    ) {
        // Already completed/failed via the other callback -> ignore the duplicate.
        if (finished.element) return

        // finished is set before the callback runs, so a second report made from inside the
        // callback already fails the check.
        finished.element = true
        showing = false
        // Removing the task stops the timeout from reporting false after a real result arrives.
        // When the timeout itself is the caller, the task has already run.
        timeoutRef.element?.let { mainHandler.removeCallbacks(it) }
        callback(completed)
    }

    /**
     * Entry point called from every reward-button click site. Shows the ad
     * right away when one is loaded, otherwise waits up to 15 seconds for it
     * to load. [callback] receives whether the reward was earned.
     */
    fun requestRewardedAd(activity: Activity, callback: (Boolean) -> Unit) {
        // A request made while an ad is showing is refused, not queued.
        if (showing) { callback(false); return }

        // If the consent flow value is false, the caller gets false and no ad is shown.
        if (!AdFlags.consentFlow.value) {
            callback(false); return
        }

        if (adLoaded) {
            showRewardedAd(activity, callback); return
        }

        if (!initialized) {
            initialize(activity.applicationContext)
        }
        // Only one caller waits for a load; an earlier waiting caller is refused.
        pendingCallback?.invoke(false)
        pendingCallback = callback
        pendingActivity = activity
        // An older timeout is removed so it cannot clear the new caller early.
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        // If no load result arrives within 15 seconds, the waiting caller is cleared and answered
        // with false. RewardAdLoadListener removes this task when it answers first.
        val task = Runnable {
            val waiting = pendingCallback
            pendingCallback = null
            pendingActivity = null
            timeoutTask = null
            waiting?.invoke(false)
        }
        timeoutTask = task
        mainHandler.postDelayed(task, 15000L)
        if (!adLoaded) {
            release()
        }
    }
}
