/*
 * Turns Unity Ads show events into one boolean result per show cycle. The finished flag and the
 * timeout holder are the same objects that showRewardedAd created for its five-minute timeout.
 * Whichever of completion, failure or timeout reaches finishShow first decides the result.
 */
package com.nortano.app.data.local

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import kotlin.jvm.internal.Ref

/**
 * Unity Ads SHOW callback. Completion and failure are both reported through
 * [RewardAdManager.finishShow], which uses [finished] so the callback fires
 * only once per show cycle and cancels the task held in [timeoutRef].
 */
class RewardAdShowListener(
    val finished: Ref.BooleanRef,
    val timeoutRef: Ref.ObjectRef<Runnable?>,
    val callback: (Boolean) -> Unit,
) : IUnityAdsShowListener {

    override fun onUnityAdsShowStart(placementId: String) {}

    override fun onUnityAdsShowClick(placementId: String) {}

    override fun onUnityAdsShowComplete(
        placementId: String,
        state: UnityAds.UnityAdsShowCompletionState?,
    ) {
        // Only a COMPLETED state earns the reward. Any other state, or a null one, reports false.
        val completed = state == UnityAds.UnityAdsShowCompletionState.COMPLETED
        RewardAdManager.finishShow(finished, timeoutRef, callback, completed)
        RewardAdManager.release()
    }

    override fun onUnityAdsShowFailure(
        placementId: String,
        error: UnityAds.UnityAdsShowError?,
        message: String?,
    ) {
        RewardAdManager.finishShow(finished, timeoutRef, callback, false)
        RewardAdManager.release()
    }
}
