/*
 * Both callbacks share RewardAdManager's loading, adLoaded, pending caller and timeout fields,
 * which requestRewardedAd fills before a load. Each one clears the pending pair and the timeout
 * task together, so the 15-second timeout and this listener never both answer the same caller.
 */
package com.nortano.app.data.local

import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds

/**
 * Unity Ads LOAD callback.
 *
 * Updates [RewardAdManager]'s load state. If a caller is waiting for the ad,
 * its load timeout is cancelled and the ad is shown to it straight away; on a
 * failed load the waiting caller gets `false`.
 */
class RewardAdLoadListener : IUnityAdsLoadListener {

    override fun onUnityAdsAdLoaded(placementId: String) {
        RewardAdManager.loading = false
        RewardAdManager.adLoaded = true
        val activity = RewardAdManager.pendingActivity
        val callback = RewardAdManager.pendingCallback
        if (activity != null && callback != null) {
            // The pending fields are cleared first. Otherwise a later requestRewardedAd would call
            // this caller back with false a second time.
            RewardAdManager.pendingCallback = null
            RewardAdManager.pendingActivity = null
            // The 15-second wait is cancelled so it cannot report false after the ad has already
            // been handed to the caller.
            RewardAdManager.timeoutTask?.let {
                RewardAdManager.mainHandler.removeCallbacks(it)
            }
            RewardAdManager.timeoutTask = null
            // showRewardedAd sets adLoaded back to false, so this caller uses up the loaded ad.
            RewardAdManager.showRewardedAd(activity, callback)
        }
        // No caller is waiting: the ad stays loaded for the next request.
    }

    override fun onUnityAdsFailedToLoad(
        placementId: String,
        error: UnityAds.UnityAdsLoadError?,
        message: String?,
    ) {
        RewardAdManager.loading = false
        RewardAdManager.adLoaded = false
        val callback = RewardAdManager.pendingCallback
        RewardAdManager.pendingCallback = null
        RewardAdManager.pendingActivity = null
        RewardAdManager.timeoutTask?.let {
            RewardAdManager.mainHandler.removeCallbacks(it)
        }
        RewardAdManager.timeoutTask = null
        // The callback runs after all state is reset, so a caller that requests again at once sees
        // no pending caller and loading false.
        callback?.invoke(false)
    }
}
