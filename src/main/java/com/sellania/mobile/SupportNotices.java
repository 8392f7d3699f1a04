/*
 * Fetches the support summary for the current session, stores its unread count and posts at most
 * one notification for each new support message. check() merges overlapping calls: a caller that
 * arrives while a request is running only queues its callback, and every queued callback runs when
 * that single response returns, whatever the outcome. deliver() stores the highest message id
 * already notified for each owner in shared preferences, so a message is announced once.
 */
package com.sellania.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/* package */ final class SupportNotices {
    static final String TAG = "sellania_notice_support";
    private static final String CHANNEL = "sellania_messages";
    private static final String SUMMARY = "/onstream-client/support/summary";

    private static final List<Runnable> waiting = new ArrayList<>();
    /**
     * -1 means no summary has arrived yet; update() clamps later values, so a negative count
     * becomes 0.
     */
    private static int unread = -1;
    private static boolean checking;

    private SupportNotices() {}

    static int unread() { return unread; }
    static void update(int count) { unread = Math.max(0, count); }
    static void refresh(Context context) { check(context, null); }

    static void check(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        if (done != null) waiting.add(done);
        // A request is already running, and the callback just queued will run when it finishes.
        if (checking) return;
        checking = true;
        Api api = Api.get(app);
        // The session key is captured before the request, so a reply that arrives after the
        // session has changed is dropped instead of being applied to a different owner.
        String owner = api.sessionKey();
        api.read(() -> api.callWithSession(owner, SUMMARY, null), (data, failed) -> {
            // Cleared before the callbacks below run, so a callback that calls check() again
            // starts a new request rather than being parked forever.
            checking = false;
            try {
                if (data == null || !owner.equals(api.sessionKey())) return;
                update(data.optInt("unread"));
                deliver(app, owner, data.optJSONObject("latest"));
            } catch (RuntimeException error) {
                android.util.Log.w("SellaNiaSupport", "Could not show the support reply notification", error);
            } finally {
                // Iterating a copy lets a callback queue into waiting without disturbing this
                // loop; such a callback waits for the next response.
                List<Runnable> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (Runnable callback : callbacks) callback.run();
            }
        });
    }

    private static void deliver(Context context, String owner, JSONObject item) {
        if (item == null || !Notices.isEnabled(context)) return;
        long id = item.optLong("messageId");
        long ticket = item.optLong("ticketId");
        if (id <= 0 || ticket <= 0) return;
        SharedPreferences prefs = Notices.prefs(context);
        String stableOwner = Notices.deliveryKey(owner);
        String key = "support_" + stableOwner;
        // Ids are compared as increasing numbers: after 41 was posted, 41 is skipped and 42 is
        // posted.
        if (id <= prefs.getLong(key, 0L)) return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Movies SellaNia messages", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, SupportActivity.class)
                .setData(Uri.parse("sellania://support/" + ticket))
                .putExtra("sellania_support_ticket", ticket)
                .putExtra("sellania_support_owner", stableOwner)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The ticket id is both the request code and the notification id, so a newer reply on the
        // same ticket replaces its notification instead of adding one; the int cast truncates
        // large ids.
        PendingIntent action = PendingIntent.getActivity(context, (int) ticket, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String subject = item.optString("subject");
        String body = item.optString("body");
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(ViralUi.drawable(context, "vt_bell"))
                .setColor(0xFF1CE096)
                .setContentTitle("SellaNia Support replied")
                .setContentText(subject.isEmpty() ? body : subject + ": " + body)
                .setStyle(new Notification.BigTextStyle().setBigContentTitle("SellaNia Support · " + subject).bigText(body))
                .setContentIntent(action)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        try {
            manager.notify(TAG, (int) ticket, builder.build());
            // The id is saved only after notify succeeds, so a post refused by SecurityException
            // is tried again on the next check.
            prefs.edit().putLong(key, id).apply();
        } catch (SecurityException notificationWasRevoked) {
            android.util.Log.w("SellaNiaSupport", "Notification permission is off");
        }
    }
}
