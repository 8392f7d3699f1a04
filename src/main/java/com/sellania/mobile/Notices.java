/*
 * Keeps an in-app unread badge and the phone's status-bar notices in step with a server inbox.
 * refreshBadge and fetch run load through Api.read, then pass the result to publish, which stores
 * the unread count and notifies every BadgeListener; fetch also hands unread items to deliver,
 * which posts those it has not posted before. Static state (unread, countSession, countRequest,
 * checkingPhone and two generation counters) lets late responses be dropped after an account
 * switch or a mark-read. schedule keeps a periodic job and Push running only while isEnabled
 * holds, and clears posted notices otherwise.
 */
package com.sellania.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Notices {
  interface BadgeListener { void update(int unreadCount); }

  private static final String INBOX = "/onstream-client/notifications";
  private static final String LEGACY = "/app/notifications";
  private static final String CHANNEL = "sellania_messages";
  private static final String PHONE_TAG = "sellania_notice";
  private static final long INTERVAL = 15 * 60_000L;
  private static final int JOB_ID = 870124;
  /**
   * A set, so registering the same listener twice keeps one entry; loops iterate over a copy so a
   * listener may remove itself inside update.
   */
  private static final Set<BadgeListener> listeners = new HashSet<>();
  private static final List<Runnable> completions = new ArrayList<>();
  private static int unread;
  /**
   * countGeneration rises on every publish, so a refreshBadge response is dropped if any count was
   * published after its request began; lastReadGeneration rises on every readFinished, so fetch
   * discards lists loaded before a notice was marked read.
   */
  private static long countGeneration;
  private static long lastReadGeneration;
  /**
   * countSession is the account whose count is held in unread; countRequest is the account with a
   * refreshBadge request in flight, which blocks a second one.
   */
  private static String countSession;
  private static String countRequest;
  private static boolean checkingPhone;

  private Notices() {}

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("sellania_alerts", Context.MODE_PRIVATE);
  }

  /**
   * Enabled needs all of the stored opt-in (default off), the runtime permission on API 33+,
   * app-level notifications on, and the channel not set to none; a channel not yet created counts
   * as enabled.
   */
  static boolean isEnabled(Context context) {
    if (!prefs(context).getBoolean("opt_in", false)) return false;
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  static void addBadgeListener(BadgeListener listener) { listeners.add(listener); }
  static void removeBadgeListener(BadgeListener listener) { listeners.remove(listener); }

  private static void publish(Api api, String account, JSONObject response) {
    // A response from another account, or one without unreadCount, is ignored, so a missing field
    // never resets the badge to zero; negative counts are clamped to 0.
    if (!account.equals(api.sessionKey()) || response == null || !response.has("unreadCount")) return;
    countSession = account;
    unread = Math.max(0, response.optInt("unreadCount"));
    countGeneration++;
    for (BadgeListener listener : new ArrayList<>(listeners)) listener.update(unread);
  }

  static void refreshBadge(Context context) {
    Context app = context.getApplicationContext();
    Api api = Api.get(app);
    String account = api.sessionKey();
    // Replays the cached count at once when it belongs to the current account, before the network
    // answer arrives.
    if (account.equals(countSession)) for (BadgeListener listener : new ArrayList<>(listeners)) listener.update(unread);
    if (account.equals(countRequest)) return;
    long generation = countGeneration;
    countRequest = account;
    api.read(() -> load(api, account, 0, 0, 0, false), (response, error) -> {
      if (account.equals(countRequest)) countRequest = null;
      if (generation != countGeneration || !account.equals(api.sessionKey()) || response == null) return;
      // Phone notices are fetched only when the count is for a new account or has grown: cached 2
      // and response 3 triggers fetch, response 2 does not.
      boolean increased = !account.equals(countSession) || response.optInt("unreadCount") > unread;
      publish(api, account, response);
      if (increased && unread > 0 && isEnabled(app)) fetch(app, () -> {});
    });
  }

  /**
   * On the legacy route a limit of 0 becomes 1, a page request (beforeId not 0) returns an empty
   * items list, and a single-notice lookup loads up to 100 items and keeps only the matching id,
   * or none if it is not among them.
   */
  static JSONObject load(Api api, String account, int limit, long beforeId, long id, boolean phone) throws Exception {
    if (account.isEmpty()) api.registerGuest();
    String query = "&limit=" + limit + "&beforeId=" + beforeId + "&noticeId=" + id + "&unreadOnly=" + phone;
    try {
      return api.callWithSession(
          account, INBOX + "?versionCode=" + api.version.code + query, null);
    } catch (Api.HttpError missing) {
      if (!missingRoute(missing)) throw missing;
      if (beforeId != 0) return Api.data("items", new JSONArray());
      // Fall back to the legacy inbox when the current route is not available.
      JSONObject response = api.callWithSession(account,
          LEGACY + "?versionCode=" + api.version.code + "&limit=" + (id == 0 ? Math.max(1, limit) : 100), null);
      // Legacy responses carry no phoneEnabled flag, so it is taken from the policy's
      // notificationsEnabled.
      if (phone) response.put("phoneEnabled", api.policy(false).optBoolean("notificationsEnabled"));
      if (id != 0) {
        JSONArray source = response.optJSONArray("items");
        JSONArray filtered = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
          JSONObject item = source.optJSONObject(i);
          if (item != null && item.optLong("id") == id) { filtered.put(item); break; }
        }
        response.put("items", filtered);
      }
      return response;
    }
  }

  static JSONObject markRead(Api api, String account, long id) throws Exception {
    try {
      return api.callWithSession(account,
          INBOX + "/" + id + "/read?versionCode=" + api.version.code, Api.data());
    } catch (Api.HttpError missing) {
      // Same fallback as load; the legacy read route is called without a versionCode.
      if (!missingRoute(missing)) throw missing;
      return api.callWithSession(account, LEGACY + "/" + id + "/read", Api.data());
    }
  }

  static void readFinished(Context context, String account, long id, JSONObject response) {
    Api api = Api.get(context);
    if (response == null || !account.equals(api.sessionKey())) return;
    // Bumping the generation makes an in-flight fetch drop its list, which may still show this
    // notice as unread, and fetch again.
    lastReadGeneration++;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) {
      // Cancels both the tag form posted by deliver and a plain numeric id form.
      manager.cancel(PHONE_TAG + id, 0);
      manager.cancel((int) id);
    }
    if (response.has("unreadCount")) publish(api, account, response); else refreshBadge(context);
  }

  private static boolean missingRoute(Api.HttpError error) {
    // Only a bare 404 counts as a missing route; a 404 with any other detail is rethrown to the
    // caller.
    return error.status == 404 && (error.detail.isEmpty()
        || "Not Found".equalsIgnoreCase(error.detail));
  }

  static void schedule(Context context) {
    Context app = context.getApplicationContext();
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    if (scheduler == null) return;
    if (!isEnabled(app)) {
      scheduler.cancel(JOB_ID);
      clearPhoneNotices(app);
      return;
    }
    // A job that is already pending is left alone, since scheduling the same id would replace it;
    // only Push is restarted.
    if (scheduler.getPendingJob(JOB_ID) != null) { Push.start(app); return; }
    try {
      scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(app, NoticeJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(INTERVAL).setPersisted(true).build());
    } catch (RuntimeException error) {
      Log.w("SellaNiaNotices", "Could not schedule phone notifications", error);
    }
    // Push is started even when scheduling failed.
    Push.start(app);
  }

  static void accountChanged(Context context) {
    Push.accountChanged(context);
    // The previous account's notices are cleared before the new account's count and notices are
    // loaded.
    clearPhoneNotices(context);
    refreshBadge(context);
    if (isEnabled(context)) fetch(context, () -> {});
  }

  static void fetch(Context context, Runnable done) {
    Context app = context.getApplicationContext();
    // When disabled, done runs at once; otherwise it waits for the single in-flight request, and
    // all queued callbacks run together in the finally block, even if deliver throws.
    if (!isEnabled(app)) { if (done != null) done.run(); return; }
    if (done != null) completions.add(done);
    if (checkingPhone) return;
    checkingPhone = true;
    Api api = Api.get(app);
    String account = api.sessionKey();
    long generation = lastReadGeneration;
    api.read(() -> load(api, account, 30, 0, 0, true), (response, error) -> {
      checkingPhone = false;
      try {
        boolean unchanged = account.equals(api.sessionKey());
        if (unchanged && response != null && generation == lastReadGeneration) {
          publish(api, account, response);
          // The opt-in is checked again right before posting anything.
          if (response.optBoolean("phoneEnabled") && isEnabled(app)) {
            deliver(app, account, response.optJSONArray("items"));
          } else if (!response.optBoolean("phoneEnabled")) {
            clearPhoneNotices(app);
          }
        }
        // A stale result triggers one more fetch posted to the main thread with no callback; the
        // queued callbacks still run now, before that fetch finishes.
        if (!unchanged || generation != lastReadGeneration) Api.MAIN.post(() -> fetch(app, null));
      } finally {
        List<Runnable> callbacks = new ArrayList<>(completions);
        completions.clear();
        for (Runnable callback : callbacks) callback.run();
      }
    });
  }

  private static void clearPhoneNotices(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // Matches this class's notices by tag prefix, or on API 26+ by channel, so untagged ones on
    // the channel are cleared too.
    for (StatusBarNotification visible : manager.getActiveNotifications()) {
      String tag = visible.getTag();
      if ((tag != null && tag.startsWith(PHONE_TAG))
          || (Build.VERSION.SDK_INT >= 26
              && CHANNEL.equals(visible.getNotification().getChannelId())))
        manager.cancel(tag, visible.getId());
    }
  }

  static void deliver(Context context, String account, JSONArray items) {
    if (items == null || !isEnabled(context)) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Movies SellaNia messages", NotificationManager.IMPORTANCE_DEFAULT));
    SharedPreferences preferences = prefs(context);
    String delivered = deliveryKey(account);
    // Copied because the set returned by getStringSet must not be modified in place.
    Set<String> seen = new HashSet<>(preferences.getStringSet(delivered, Collections.emptySet()));
    // Walks items from the end to the start, so the first item is posted last.
    for (int index = items.length() - 1; index >= 0; index--) {
      JSONObject item = items.optJSONObject(index);
      if (item == null || item.optBoolean("read")) continue;
      long id = item.optLong("id");
      // Skips ids already posted for this account; for guests, ids at or below the stored last_id
      // are skipped as well.
      if (id <= 0 || seen.contains(Long.toString(id))
          || (account.isEmpty() && id <= preferences.getLong("last_id", 0))) continue;
      Intent open = new Intent(context, AccountActivity.class)
          .setData(android.net.Uri.parse("sellania://notification/" + id))
          .putExtra("sellania_page", "notifications")
          .putExtra("sellania_notice_id", id)
          .putExtra("sellania_notice_owner", deliveryKey(account))
          .putExtra("sellania_follow_notice",
              !item.optString("deepLink").isEmpty() && !item.isNull("deepLink"));
      // Request code 0 is shared, but each intent has its own data URI, so FLAG_UPDATE_CURRENT
      // does not overwrite another notice's intent.
      PendingIntent activity = PendingIntent.getActivity(context, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      String body = item.optString("body");
      Notification.Builder builder = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
      builder.setSmallIcon(ViralUi.drawable(context, "vt_bell")).setColor(0xff1ce096)
          .setContentTitle(item.optString("title", "Movies SellaNia"))
          .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
          .setContentIntent(activity).setAutoCancel(true).setOnlyAlertOnce(true)
          .setVisibility(Notification.VISIBILITY_PRIVATE);
      if (!item.optString("deepLink").isEmpty() && !item.isNull("deepLink"))
        builder.addAction(new Notification.Action.Builder(null, AppLinks.label(item), activity).build());
      try {
        manager.notify(PHONE_TAG + id, 0, builder.build());
        // An id is recorded only after notify succeeds, so a refused post is retried on a later
        // fetch.
        seen.add(Long.toString(id));
      } catch (SecurityException error) {
        // Posting was refused; stop and keep the remaining notices undelivered.
        break;
      }
    }
    // Keeps the 120 numerically largest ids: with ids 1 to 121 stored, 1 is dropped.
    if (seen.size() > 120) {
      List<String> values = new ArrayList<>(seen);
      values.sort(Comparator.<String>comparingLong(Long::parseLong).reversed());
      seen = new HashSet<>(values.subList(0, 120));
    }
    preferences.edit().putStringSet(delivered, seen).apply();
  }

  /**
   * The account key is hashed so it never appears in a preference name; all guests share one set.
   */
  static String deliveryKey(String account) {
    if (account.isEmpty()) return "delivered_guest";
    try {
      java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
      return "delivered_" + Base64.encodeToString(
          digest.digest(account.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (java.security.NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this is not expected to be reached.
      throw new AssertionError(impossible);
    }
  }
}
