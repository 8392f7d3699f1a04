/*
 * Keeps a start mark from the elapsed-realtime clock in static state and logs, at most once per
 * start(), how long passed until ready() was called.
 */
package com.sellania.mobile;

import android.os.SystemClock;
import android.util.Log;

/** Measures the time from source resolution until Media3 reports READY. */
public final class StartupTiming {
    private static long startMs;
    private static boolean reported;

    public static void start() {
        startMs = SystemClock.elapsedRealtime();
        reported = false;
        Log.i("SellaNiaStartup", "Source resolution started (inline autoplay)");
    }

    /** Call once Media3 reports READY; only the first call after start() is logged. */
    public static void ready() {
        // startMs stays 0 until start() runs, so ready() without a prior start logs nothing, and
        // reported drops every repeat call.
        if (!reported && startMs > 0) {
            reported = true;
            long frame = SystemClock.elapsedRealtime() - startMs;
            Log.i("SellaNiaStartup", "Media3 READY; source+startup elapsedMs=" + frame);
        }
    }
}
