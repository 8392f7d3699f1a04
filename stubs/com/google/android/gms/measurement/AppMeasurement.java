/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.measurement;

import android.content.Context;

/** No measurement service: there is no app instance id. */
public final class AppMeasurement {
    private static final AppMeasurement INSTANCE = new AppMeasurement();

    public static AppMeasurement getInstance(Context context) { return INSTANCE; }

    public String getAppInstanceId() { return null; }
}
