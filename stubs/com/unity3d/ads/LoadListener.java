/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads;

public interface LoadListener<T> {
    void onAdLoaded(T ad, UnityAdsError error);
}
