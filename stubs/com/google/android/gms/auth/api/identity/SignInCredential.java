/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.auth.api.identity;

public final class SignInCredential {
    private final String googleIdToken;

    SignInCredential(String googleIdToken) { this.googleIdToken = googleIdToken; }

    public String getGoogleIdToken() { return googleIdToken; }
}
