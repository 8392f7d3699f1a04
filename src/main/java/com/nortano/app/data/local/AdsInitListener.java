/*
 * Handles the result of Unity Ads initialization. On success it marks RewardAdManager initialized,
 * clears its ready flag, calls release, and then starts the one-time banner load.
 */
package com.nortano.app.data.local;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

public final class AdsInitListener implements IUnityAdsInitializationListener {

    @Override
    public void onInitializationComplete() {
        RewardAdManager.readyFlag = false;
        RewardAdManager.initialized = true;
        RewardAdManager.release();
        // Warm the banner once the SDK is up.
        BannerAdManager.loadBanner();
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error,
                                       String message) {
        // On failure both flags are false, so RewardAdManager sees the SDK as not initialized and
        // not ready.
        RewardAdManager.readyFlag = false;
        RewardAdManager.initialized = false;
    }
}
