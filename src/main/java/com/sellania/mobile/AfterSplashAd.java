/*
 * Shows at most one after-splash ad per process, and only while the activity keeps focus within 6
 * seconds of the attempt starting. It fetches placement settings and reads the after_splash slot,
 * skips when a per-slot interval since the last show has not passed, then passes the eligibility
 * check to a UNITY or HOUSE presenter.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

/** Shows a one-time ad after the splash screen has released the UI. */
final class AfterSplashAd {
  private static final String PREFS = "sellania_after_splash";
  private static final long WAIT_MS = 6000L;
  private static boolean done;

  private AfterSplashAd() {}

  static void maybeShow(Activity activity) {
    if (done || activity == null) return;
    // Set before any other check, so an attempt that is skipped or fails is never retried in this
    // process.
    done = true;
    long started = SystemClock.elapsedRealtime();
    if (!AdPlacements.connected(activity)) return;
    AdPlacements.request(
        activity,
        (settings, error) -> {
          if (settings == null || activity.isFinishing() || activity.isDestroyed()) return;
          if (!settings.optBoolean("adsEnabled", true)) return;
          JSONObject slot = AdPlacements.slot(settings, "after_splash");
          String provider = slot.optString("provider", "OFF");
          if ("OFF".equals(provider) || provider.isEmpty()) return;
          SharedPreferences preferences =
              activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
          // intervalSeconds 300 gives 300000 ms, so a show 100 seconds ago skips this one;
          // negative values count as no interval.
          long interval = Math.max(0, slot.optLong("intervalSeconds", 0)) * 1000L;
          long last = preferences.getLong("lastShown", 0L);
          long wallNow = System.currentTimeMillis();
          // A last-shown time in the future, from a clock change, does not block showing.
          if (interval > 0 && last > 0 && wallNow - last < interval && wallNow >= last) return;
          // The presenter calls this later, so focus, the 6-second window and the update prompt
          // are checked at the moment of display.
          java.util.function.BooleanSupplier eligible =
              () ->
                  !activity.isFinishing()
                      && !activity.isDestroyed()
                      && activity.hasWindowFocus()
                      && SystemClock.elapsedRealtime() - started < WAIT_MS
                      && !UpdatePrompt.visible();
          Runnable confirmPresented = () -> preferences.edit().putLong("lastShown", System.currentTimeMillis()).apply();
          if ("UNITY".equals(provider)) {
            JSONObject nativeSettings = AdPlacements.withInterval(Ads.settings(settings), slot);
            if (!Ads.enabled(nativeSettings, "interstitial")) return;
            // UNITY records the show before the call, while HOUSE records it only through
            // confirmPresented.
            confirmPresented.run();
            Ads.INSTANCE.interstitial(activity, nativeSettings, activity.getWindow().getDecorView(), eligible);
          } else if ("HOUSE".equals(provider)) {
            HouseCreative.interstitial(
                activity, slot, "after_splash", false, eligible, confirmPresented, () -> {});
          }
        });
  }
}
