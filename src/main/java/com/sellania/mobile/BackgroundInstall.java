/*
 * Installs a downloaded update APK through a PackageInstaller session on Android 12 and later, and
 * receives that session's result broadcast. Static state guarded by the class lock holds an update
 * armed for when the app is hidden, the release now installing, and the last release that failed.
 * start() streams the APK into a session on one worker thread and commits it with a PendingIntent
 * aimed back at this receiver. onReceive ignores success, marks the release failed otherwise, and
 * when the system wants confirmation posts a notification that opens its installer screen.
 */
package com.sellania.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundInstall extends BroadcastReceiver {
    static final String ACTION = "com.sellania.mobile.UPDATE_RESULT";
    private static final String CHANNEL = "sellania_updates";

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Set by arm() and consumed once by appHidden().
     */
    private static AppUpdates.Ready armed;
    private static long installingId;
    private static long failedId;

    static boolean supported(Context context) {
        // Requires API 31, the level where setRequireUserAction exists, plus
        // ReleaseUpdate.canInstall.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ReleaseUpdate.canInstall(context);
    }

    static synchronized void arm(Context context, AppUpdates.Ready ready) {
        // A release that already failed is never armed, so hiding the app does not retry it.
        if (ready != null && ready.release.id != failedId) armed = ready;
    }

    static synchronized boolean failed(long releaseId) {
        return releaseId == failedId;
    }

    static void appHidden(Context context) {
        AppUpdates.Ready ready;
        // Take-and-clear under the lock means concurrent calls start an armed update at most once;
        // start() runs outside the lock.
        synchronized (BackgroundInstall.class) {
            ready = armed;
            armed = null;
        }
        if (ready != null) start(context.getApplicationContext(), ready);
    }

    static void start(Context context, AppUpdates.Ready ready) {
        if (ready == null || !ready.exists() || !supported(context)) return;
        synchronized (BackgroundInstall.class) {
            // Repeat starts for the installing release are ignored, and a failed release is never
            // retried while these static fields last.
            if (installingId == ready.release.id || ready.release.id == failedId) return;
            installingId = ready.release.id;
        }
        WORKER.execute(() -> {
            try {
                install(context, ready.apk);
            } catch (Exception exception) {
                Log.w("SellaNiaUpdate", "Background install could not start", exception);
                markFailed(ready.release.id);
            }
        });
    }

    /**
     * Clearing installingId lets a later start() proceed for another release.
     */
    private static synchronized void markFailed(long releaseId) {
        failedId = releaseId;
        installingId = 0L;
    }

    private static void install(Context context, File apk) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package.
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks for no confirmation; if the system still needs it, the result arrives as
            // STATUS_PENDING_USER_ACTION.
            params.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            );
        }
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0L, apk.length())) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                // fsync flushes the written bytes before the stream closes and the session
                // commits.
                session.fsync(output);
            }
            Intent result = new Intent(context, BackgroundInstall.class).setAction(ACTION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 requires explicit mutability, and the installer adds status extras to
                // this intent.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // The session id as request code gives each session its own PendingIntent instead of
            // FLAG_UPDATE_CURRENT overwriting a shared one.
            PendingIntent callback = PendingIntent.getBroadcast(context, id, result, flags);
            session.commit(callback.getIntentSender());
        } catch (Exception exception) {
            // Any failure abandons the session so no half-written session lingers; close() runs
            // either way.
            session.abandon();
            throw exception;
        } finally {
            session.close();
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        // A missing status is read as failure.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        long releaseId;
        synchronized (BackgroundInstall.class) {
            // The result is attributed to whichever release is currently recorded as installing.
            releaseId = installingId;
        }
        // Even a confirmation request marks the release failed, so background installs stop
        // retrying and the user finishes via the notification.
        markFailed(releaseId);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Log.w(
                    "SellaNiaUpdate",
                    "Background install failed: "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            );
            return;
        }
        Parcelable value = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent launch = value instanceof Intent ? (Intent) value : null;
        if (launch == null) return;
        // Needed to start an activity from a receiver's non-activity context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT
            ));
        }
        // Immutable because nothing edits it later; with FLAG_UPDATE_CURRENT a later prompt
        // updates this fixed request code's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                app,
                7701,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, CHANNEL)
                : new Notification.Builder(app);
        builder
                .setSmallIcon(ViralUi.drawable(app, "ic_download_box"))
                .setColor(0xFF1CE096)
                .setContentTitle("Movies SellaNia update ready")
                .setContentText("Tap to install the new version.")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        try {
            // A fixed tag and id make a new prompt replace the previous notification; a
            // SecurityException is swallowed so the receiver still returns normally.
            manager.notify("vt-update", 0, builder.build());
        } catch (SecurityException ignored) {
        }
    }
}
