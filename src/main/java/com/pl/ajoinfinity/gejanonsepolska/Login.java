/*
 * Starts Firebase UI sign-in for a calling activity and reads the signed-in account's id; the
 * sign-in answer comes back through that activity's own onActivityResult.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Firebase sign-in. The result reaches the calling activity's onActivityResult with request code
 * 123.
 */
public class Login {
    static final int RC_SIGN_IN = 123;

    public static void login(Activity activity) {
        activity.startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), RC_SIGN_IN);
    }

    public static String getUid() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Null when nobody is signed in, so callers must check before building paths from it.
        return (user == null) ? null : user.getUid();
    }
}
