/*
 * Tracks how long the app's own activities stay in the foreground and sends the running total to
 * the invite activity endpoint. One instance is bound to the Application and counts started
 * activities: the first start stamps a time and schedules a one-minute tick, and the last stop
 * saves and forces a report. Each save adds the time since the last stamp to the "usedMs"
 * preference, which usedSeconds, restart and report all read.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

/** Measures foreground app usage for invite verification. */
final class InviteUsage implements Application.ActivityLifecycleCallbacks {
  private static final long TICK = 60_000;
  /**
   * Caps what one save can add, so a 20-minute gap between saves counts as only 3 minutes.
   */
  private static final long MAX_TICK = 3 * TICK;
  private static final long REPORT = 5 * TICK;
  private static InviteUsage instance;

  private final Context app;
  private final Runnable tick = this::tick;
  /**
   * Number of matching activities currently started; zero means the app is in the background.
   */
  private int started;
  /**
   * Stamp of the last save while in the foreground, or 0 when no time is pending.
   */
  private long since;
  private long lastReport;
  /**
   * Blocks overlapping requests until the callback clears it.
   */
  private boolean sending;

  private InviteUsage(Context context) { app = context; }

  static void bind(Application application) {
    if (instance != null || application == null) return;
    instance = new InviteUsage(application.getApplicationContext());
    application.registerActivityLifecycleCallbacks(instance);
  }

  static long usedSeconds(Context context) {
    // Saving first makes the stored total include the current foreground stretch.
    if (instance != null) instance.save();
    return prefs(context).getLong("usedMs", 0) / 1000;
  }

  static void restart(Context context) {
    if (instance != null) instance.save();
    prefs(context).edit().putLong("usedMs", 0).apply();
    // Zero lets the next report skip the throttle.
    if (instance != null) instance.lastReport = 0;
  }

  static void reportSoon() {
    if (instance == null) return;
    instance.lastReport = 0;
    Api.MAIN.post(() -> instance.report(false));
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("sellania_invites", Context.MODE_PRIVATE);
  }

  private static boolean ours(Activity activity) {
    String name = activity.getClass().getName();
    return name.startsWith("com.nortano.app.") || name.startsWith("com.sellania.mobile.");
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (!ours(activity)) return;
    // Timing starts only on the 0 to 1 change, so moving between own activities does not reset it.
    if (started++ == 0) {
      since = SystemClock.elapsedRealtime();
      Api.MAIN.removeCallbacks(tick);
      Api.MAIN.postDelayed(tick, TICK);
      report(false);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Ignores stops with no counted start, keeping the count from going negative.
    if (!ours(activity) || started == 0) return;
    if (--started == 0) { save(); Api.MAIN.removeCallbacks(tick); report(true); }
  }

  private void tick() {
    if (started == 0) return;
    save();
    report(false);
    Api.MAIN.postDelayed(tick, TICK);
  }

  private synchronized void save() {
    if (started == 0 && since == 0) return;
    long now = SystemClock.elapsedRealtime();
    long elapsed = now - since;
    // After the last stop the stamp becomes 0, so later saves return early.
    since = started > 0 ? now : 0;
    if (elapsed <= 0) return;
    elapsed = Math.min(elapsed, MAX_TICK);
    SharedPreferences prefs = prefs(app);
    prefs.edit().putLong("usedMs", prefs.getLong("usedMs", 0) + elapsed).apply();
  }

  private void report(boolean force) {
    SharedPreferences prefs = prefs(app);
    if (sending || !prefs.getBoolean("tracking", false) || prefs.getInt("verifyMinutes", 0) <= 0) return;
    long now = SystemClock.elapsedRealtime();
    long delta = now - lastReport;
    long used = prefs.getLong("usedMs", 0);
    boolean reachedTarget = used >= prefs.getInt("verifyMinutes", 60) * 60_000L;
    // Once a report has gone out, waits 5 minutes unless forced or the target is reached, and even
    // then waits 1 minute: a forced report after 30 seconds is skipped, one after 2 minutes is
    // sent.
    if (lastReport != 0 && delta < REPORT && (!force && !reachedTarget || delta < TICK)) return;
    Api api = Api.get(app);
    if (!api.signedIn() && !api.hasGuestSession()) return;
    // Stamped before the call, so a failed request still counts toward the throttle.
    lastReport = now;
    sending = true;
    long usedSeconds = used / 1000;
    api.run(() -> api.call("/onstream-client/invites/activity", Api.data("deviceKey", api.deviceKey(), "usedSeconds", usedSeconds)), (result, error) -> {
      // Cleared on success or error, but only a result is passed on.
      sending = false;
      if (result != null) Invites.activityResult(app, result);
    });
  }

  @Override public void onActivityCreated(Activity activity, Bundle state) {}
  @Override public void onActivityResumed(Activity activity) {}
  @Override public void onActivityPaused(Activity activity) {}
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
  @Override public void onActivityDestroyed(Activity activity) {}
}
