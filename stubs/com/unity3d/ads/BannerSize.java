/* Stand-in for the closed Unity Ads SDK (not served to this build): only the members the app calls. */
package com.unity3d.ads;

public final class BannerSize {
    public final int width;
    public final int height;

    public BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
