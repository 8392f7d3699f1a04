/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.android.gms.auth.api.identity;

public final class GetSignInIntentRequest {
    public final String serverClientId;

    GetSignInIntentRequest(String serverClientId) { this.serverClientId = serverClientId; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String serverClientId;

        public Builder setServerClientId(String id) { serverClientId = id; return this; }

        public GetSignInIntentRequest build() { return new GetSignInIntentRequest(serverClientId); }
    }
}
