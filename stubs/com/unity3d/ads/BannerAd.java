/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads;

import android.view.View;

/** A load never fills: the listener gets a null ad and a no-fill error. */
public final class BannerAd {
    public static final Companion Companion = new Companion();
    private final View view;
    private OnAdExpiredListener onAdExpired;

    BannerAd(View view) { this.view = view; }

    public View getView() { return view; }

    public void setOnAdExpired(OnAdExpiredListener listener) { onAdExpired = listener; }

    public static void load(BannerConfiguration configuration, LoadListener<BannerAd> listener) {
        Companion.load(configuration, listener);
    }

    public interface OnAdExpiredListener {
        void onAdExpired(BannerAd ad);
    }

    public static final class Companion {
        public void load(BannerConfiguration configuration, LoadListener<BannerAd> listener) {
            if (listener != null) UnityAds.MAIN.post(() -> listener.onAdLoaded(
                    null, new UnityAdsError(0, "No fill (stand-in SDK)")));
        }
    }
}
