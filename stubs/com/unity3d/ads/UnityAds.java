/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Loads and shows nothing: initialize reports completion, loads report no fill, shows fail. */
public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean initialized;
    private static boolean debugMode;

    public static void setDebugMode(boolean enabled) { debugMode = enabled; }

    public static boolean isInitialized() { return initialized; }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener listener) {
        // Set at once whatever the gameId, so isInitialized returns true even before the callback
        // runs, unlike the real SDK, which reports true only after its asynchronous initialization
        // finishes.
        initialized = true;
        if (listener != null) MAIN.post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (listener != null) MAIN.post(() -> listener.onUnityAdsFailedToLoad(
                placementId, UnityAdsLoadError.NO_FILL, "No fill (stand-in SDK)"));
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        show(activity, placementId, new UnityAdsShowOptions(), listener);
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
                            IUnityAdsShowListener listener) {
        if (listener != null) MAIN.post(() -> listener.onUnityAdsShowFailure(
                placementId, UnityAdsShowError.NOT_READY, "No ad loaded (stand-in SDK)"));
    }
}
