/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;

/** No Play services here: sign-in is unavailable and the user stays signed out, unless an account is
 *  picked ({@link #account}, e.g. by a test); its chooser then answers with an ID token (a JWT with email and name). */
public final class SignInClient {
    static final int API_NOT_CONNECTED = 17;
    /** The Google account the chooser picks, {email, name}; null: none on this device. */
    public static volatile String[] account;
    private final Activity activity;

    SignInClient(Activity activity) { this.activity = activity; }

    public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
        if (account == null) return new Task<>(null, new ApiException(API_NOT_CONNECTED, "Google sign-in unavailable"));
        return new Task<>(PendingIntent.getActivity(activity, 0, new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"), PendingIntent.FLAG_IMMUTABLE), null);
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String[] who = account;
        if (who == null) throw new ApiException(API_NOT_CONNECTED, "Google sign-in unavailable");
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String claims = "{\"email\":\"" + who[0] + "\",\"name\":\"" + who[1] + "\"}";
        return new SignInCredential(Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".");
    }
}
