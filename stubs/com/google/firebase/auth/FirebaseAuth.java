/* Stand-in for the closed SDK (not served to this build): only the members the app calls. */
package com.google.firebase.auth;

/** Signed out unless a user is set through updateCurrentUser. */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public void updateCurrentUser(FirebaseUser user) { currentUser = user; }

    public void signOut() { currentUser = null; }
}
