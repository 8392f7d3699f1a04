/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.firebase.crashlytics;

import android.util.Log;

/** Sends nothing; keeps the collection flag and writes log lines to logcat. */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    public boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    public void log(String message) { Log.d("FirebaseCrashlytics", message); }
}
