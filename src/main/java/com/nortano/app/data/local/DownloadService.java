/*
 * Keeps a foreground service running while downloads are active, with one notification that sums
 * up every download record. onCreate sets up the notification channels and enters the foreground
 * through DownloadForeground, then sets isRunning. Each start command rebuilds the notification
 * from DownloadEngine's current records. When the builder returns nothing, the service removes its
 * notification and stops itself. Other code can read isRunning to learn whether the service
 * exists, since binding is not offered.
 */
package com.nortano.app.data.local;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.sellania.mobile.DownloadForeground;
import android.content.pm.ServiceInfo;

import androidx.core.app.ServiceCompat;

import java.util.List;

/**
 * Foreground service that shows the aggregate download progress notification
 * and stops itself once there is nothing left to show.
 */
public final class DownloadService extends Service {

    /** True while the service is alive; set in onCreate, cleared in onDestroy. */
    public static volatile boolean isRunning = false;

    /**
     * Returning null means clients cannot bind, so the service is driven only by start commands.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadNotifier.ensureChannels(this);
        DownloadForeground.enter(this);
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs again on every start, so the channels exist before the notification below is
        // built.
        DownloadNotifier.ensureChannels(this);
        // Build the aggregate progress notification based on the current
        // in-memory state. If there is nothing to show, stop quietly.
        List records = (List) DownloadEngine.records.getValue();
        Notification n = DownloadNotifier.buildProgressNotification(this, records);
        if (n == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // API 29 and above go through ServiceCompat with the data-sync type; older versions call startForeground
            // directly with the fixed id 3341.
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this, 3341, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(3341, n);
            }
        } catch (Throwable t) {
            // A refused foreground promotion is only logged.
            Log.w("DownloadService", "startForeground failed: " + t.getMessage());
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
