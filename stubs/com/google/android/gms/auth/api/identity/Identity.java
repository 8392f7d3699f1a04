/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    public static SignInClient getSignInClient(Activity activity) { return new SignInClient(activity); }
}
