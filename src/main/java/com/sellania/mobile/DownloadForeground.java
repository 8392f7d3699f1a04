/*
 * Moves a service into the foreground with a fixed ongoing Preparing downloads notification under
 * id 3341. On API 26 and later the builder uses the downloads channel, and on API 29 and later a
 * foreground service type of 1 is passed. A RuntimeException from startForeground is logged rather
 * than rethrown, so enter always returns normally.
 */
package com.sellania.mobile;

import android.app.Notification;
import android.app.Service;
import android.os.Build;
import android.util.Log;

public final class DownloadForeground {
	private static final int DOWNLOAD_NOTIFICATION = 3341;
	private DownloadForeground() {}
	public static void enter(Service service) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(service, "downloads") : new Notification.Builder(service);
		Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle("Cinebox").setContentText("Preparing downloads")
				.setOngoing(true).setOnlyAlertOnce(true).build();
		try {
			if (Build.VERSION.SDK_INT >= 29)
				service.startForeground(DOWNLOAD_NOTIFICATION, notification, 1);
			else service.startForeground(DOWNLOAD_NOTIFICATION, notification);
		} catch (RuntimeException e) {
			Log.w("CineboxDownloads", "Could not start the download service in foreground", e);
		}
	}
}
