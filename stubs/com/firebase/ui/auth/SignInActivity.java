// Stand-in for FirebaseUI Auth's sign-in screen (see AuthUI): e-mail, name and photo address;
// the same e-mail always signs in the same account.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInActivity extends Activity {

    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = field(layout, "email", "E-mail");
        final EditText name = field(layout, "name", "Imię");
        final EditText photo = field(layout, "photo", "Zdjęcie (adres, opcjonalnie)");
        Button signIn = new Button(this);
        signIn.setTag("signIn");
        signIn.setText("Zaloguj");
        layout.addView(signIn);
        setContentView(layout);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (address.isEmpty()) return;
                // Unlike FirebaseUI, no password or provider check is made: any non-empty address
                // signs in, and the uid is a name-based UUID of the address, so one address always
                // gets one uid.
                String uid = UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8)).toString();
                String photoUrl = photo.getText().toString().trim();
                FirebaseAuth.getInstance().signIn(new FirebaseUser(uid, address, name.getText().toString().trim(),
                        photoUrl.isEmpty() ? null : Uri.parse(photoUrl)));
                setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA, new IdpResponse(address)));
                finish();
            }
        });
    }

    private EditText field(LinearLayout layout, String tag, String hint) {
        EditText field = new EditText(this);
        field.setTag(tag);
        field.setHint(hint);
        layout.addView(field);
        return field;
    }
}
