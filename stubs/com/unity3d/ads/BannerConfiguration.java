/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads;

public final class BannerConfiguration {
    public final String placementId;
    public final BannerSize size;
    public final BannerShowListener showListener;

    BannerConfiguration(String placementId, BannerSize size, BannerShowListener showListener) {
        this.placementId = placementId;
        this.size = size;
        this.showListener = showListener;
    }

    public static final class Builder {
        private final BannerConfiguration config;

        public Builder(String placementId, BannerSize size, BannerShowListener showListener) {
            config = new BannerConfiguration(placementId, size, showListener);
        }

        public BannerConfiguration build() { return config; }
    }
}
