/*
 * Starts a Google sign-in flow and reads its result, building a fresh client with default
 * SignInSettings on every call.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.internal.auth_api.zbap;
import com.google.android.gms.tasks.Task;

import signin.SignInRequest;
import signin.SignInSettings;

final class GoogleSignInSdk {
    private static zbap client(Activity activity) {
        SignInSettings settings = new SignInSettings();
        return new zbap(activity, settings);
    }

    /**
     * Returns the task for the sign-in intent for clientId; the other request fields stay null,
     * false or 0.
     */
    static Task request(Activity activity, String clientId) {
        return client(activity).getSignInIntent(
            new SignInRequest(clientId, null, null, null, false, 0));
    }

    /**
     * Reads a field of the credential taken from the result intent; failures surface as
     * ApiException.
     */
    static String token(Activity activity, Intent data) throws ApiException {
        return client(activity).getSignInCredentialFromIntent(data).X;
    }
}
