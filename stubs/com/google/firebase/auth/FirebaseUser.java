/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String displayName;
    private final String email;

    public FirebaseUser(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() { return displayName; }

    public String getEmail() { return email; }
}
