/*
 * Starts a Google sign-in flow and reads its result, building a fresh client with default
 * settings on every call.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

final class GoogleSignInSdk {
    private static SignInClient client(Activity activity) {
        return Identity.getSignInClient(activity);
    }

    /**
     * Returns the task for the sign-in intent for clientId; the other request fields stay unset.
     */
    static Task<PendingIntent> request(Activity activity, String clientId) {
        return client(activity).getSignInIntent(
            GetSignInIntentRequest.builder().setServerClientId(clientId).build());
    }

    /**
     * Reads the ID token of the credential taken from the result intent; failures surface as
     * ApiException.
     */
    static String token(Activity activity, Intent data) throws ApiException {
        return client(activity).getSignInCredentialFromIntent(data).getGoogleIdToken();
    }
}
