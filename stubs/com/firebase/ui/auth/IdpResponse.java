// Stand-in for FirebaseUI Auth's sign-in response (see AuthUI): what SignInActivity puts in its
// result.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    static final String EXTRA = "com.firebase.ui.auth.IdpResponse";

    final String email;

    IdpResponse(String email) {
        this.email = email;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : (IdpResponse) resultIntent.getSerializableExtra(EXTRA);
    }
}
