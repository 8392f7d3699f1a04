/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/** Records nothing; keeps the collection flag it is given. */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    public void logEvent(String name, Bundle params) { }
}
