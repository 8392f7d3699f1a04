/*
 * Loads one Unity Ads banner and places its view in a host FrameLayout. loadBanner sends at most
 * one load request, guarded by loadRequested and by whether banner is already set. attachBanner
 * takes the banner view off any earlier parent and makes it the container's only child, centered
 * at its natural size. Both steps do nothing when AdPlacements disallows banners. banner,
 * container and bannerListener are shared static slots that this class reads but never assigns.
 */
package com.nortano.app.data.local;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import com.unity3d.ads.BannerAd;
import com.unity3d.ads.BannerConfiguration;
import com.unity3d.ads.BannerSize;
import com.sellania.mobile.AdPlacements;

/**
 * Manages the Unity Ads banner ad: loads it once, hands it to a container on
 * demand.
 */
public final class BannerAdManager {

    /**
     * volatile, so loadBanner sees a banner written from another thread.
     */
    public static volatile BannerAd banner;
    /**
     * Set just before the load call; nothing in this class clears it.
     */
    public static boolean loadRequested;
    public static boolean visible;
    // The host container the banner view is attached to.
    public static FrameLayout container;
    public static Function1<Boolean, Unit> bannerListener;
    /** True while a retry is posted on handler. */
    public static boolean retryToken;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final MaintenanceTask bannerTask = new MaintenanceTask(0);

    /**
     * Moves the banner view into the host container. Returns false when banners
     * are not allowed or no container is set.
     */
    public static boolean attachBanner(BannerAd bannerAd) {
        if (!AdPlacements.engineBannerAllowed()) return false;
        ViewGroup current = container;
        if (current == null) return false;
        View view = bannerAd.getView();
        ViewParent parent = view.getParent();
        // A view may have only one parent; Android throws IllegalStateException when a view that
        // is still attached elsewhere is added again.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        // Clears any earlier content so the banner is the only child.
        current.removeAllViews();
        current.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        return true;
    }

    /** Requests a banner load once, unless one is already loaded or requested. */
    public static void loadBanner() {
        if (!AdPlacements.engineBannerAllowed()) return;
        // Both checks are needed: loadRequested blocks repeats while a load is pending, and banner
        // blocks them once one has arrived.
        if (!loadRequested && banner == null) {
            loadRequested = true;
            // Requests a 320x50 banner; new DownloadNotifier instances are passed to the
            // configuration and to the load call.
            BannerConfiguration config = new BannerConfiguration.Builder(
                    "BP_Banner_Android", new BannerSize(320, 50), new DownloadNotifier()).build();
            BannerAd.Companion.load(config, new DownloadNotifier());
        }
    }
}
