/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** No Play services here: sign-in is unavailable and the user stays signed out. */
public final class SignInClient {
    static final int API_NOT_CONNECTED = 17;

    public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
        return new Task<>(null, new ApiException(API_NOT_CONNECTED, "Google sign-in unavailable"));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        throw new ApiException(API_NOT_CONNECTED, "Google sign-in unavailable");
    }
}
