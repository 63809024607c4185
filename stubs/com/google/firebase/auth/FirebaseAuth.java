// Stand-in for Firebase Auth (not served by any reachable registry): it only holds the account
// that the sign-in stand-in (com.firebase.ui.auth.SignInActivity) signed in.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Called by the sign-in screen alone. */
    public void signIn(FirebaseUser user) {
        currentUser = user;
    }
}
