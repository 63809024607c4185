// Stand-in for FirebaseUI Auth (not served by any reachable registry): the sign-in intent opens
// the stand-in's own screen, SignInActivity.
package com.firebase.ui.auth;

import android.content.Intent;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        public Intent build() {
            return new Intent(SignInActivity.ACTION_SIGN_IN);
        }
    }
}
