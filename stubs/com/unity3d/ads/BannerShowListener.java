/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads;

public interface BannerShowListener {
    void onImpression(BannerAd ad);

    void onClicked(BannerAd ad);

    void onFailedToShow(BannerAd ad, UnityAdsError error);
}
