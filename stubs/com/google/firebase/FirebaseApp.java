/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp getInstance() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        return type == FirebaseCrashlytics.class ? (T) FirebaseCrashlytics.getInstance() : null;
    }
}
