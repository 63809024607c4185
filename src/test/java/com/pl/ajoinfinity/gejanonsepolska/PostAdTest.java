/*
 * Checks the new-ad form: signing in from it, what sending an ad writes to the database, and the
 * cap on ads per user. openForm reaches the form through the main screen each time, so a test that
 * needs a fresh form calls it again. The tests then compare the stored userinfo and ad maps with
 * what was typed.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 5 and 6: signing in from the new-ad form, and posting an ad. */
public class PostAdTest extends AppHost {

    private CreateNewAnons2 openForm() {
        // Goes through the main screen's button, as a user would, and returns the form activity it
        // started.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.noweAnonsButton).performClick();
        return next(main, CreateNewAnons2.class);
    }

    @Test
    public void signInFromTheFormAsksAgainForAnEmptyEmailThenGoesOn() {
        CreateNewAnons2 form = openForm();
        // An empty email keeps the sign-in screen open and leaves nobody signed in.
        SignInActivity screen = signIn(form, "");
        assertFalse(screen.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A fresh form is opened for the second attempt.
        form = openForm();
        signIn(form, "ola@example.pl");
        // After sign-in the form's user carries the Firebase uid, and that user's userinfo is
        // written.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), form.user.uid);
        assertNotNull(server("user/" + form.user.uid + "/userinfo"));
    }

    @Test
    public void sendWritesTheAdEverywhereAfterTheInterstitial() {
        signIn("ola@example.pl");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The profile is stored first, so the form can prefill name and age from it.
        new User(uid, "Ola", 30, "ola@example.pl", "600100200", "Polska", "mazowieckie", "Warszawa").sendUserInfo();
        CreateNewAnons2 form = openForm();
        assertEquals("Ola", form.imieEditText.getText().toString());
        assertEquals(30, form.wiekNumberPicker.getValue());
        assertEquals("600100200", ((Map<?, ?>) server("user/" + uid + "/userinfo")).get("telefon")); // opening keeps the profile

        form.imieEditText.setText("Aleksandra");
        // Focus loss is simulated by calling the listener directly, and the test expects that to
        // write the new name to userinfo.
        form.imieEditText.getOnFocusChangeListener().onFocusChange(form.imieEditText, false);
        idle();
        assertEquals("Aleksandra", ((Map<?, ?>) server("user/" + uid + "/userinfo")).get("imie"));

        form.findViewById(R.id.kategoriaButton).performClick();
        // Picks the category from the dialog that the button opened.
        choose(form, "Randka");
        ((EditText) form.findViewById(R.id.twojeOgloszenieEditText)).setText("Szukam towarzystwa na spacery.");
        form.findViewById(R.id.wyslijButton).performClick();
        idle();

        assertEquals("Ogłoszenie wysłane", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        Map<?, ?> mine = (Map<?, ?>) server("user/" + uid + "/anonse_list");
        // The user has a single ad here, so the first key is its aid.
        String aid = (String) mine.keySet().iterator().next();
        for (String path : PATHS) {
            Map<?, ?> ad = (Map<?, ?>) server("anonse/" + path + "/" + aid);
            assertEquals("Szukam towarzystwa na spacery.", ad.get("text"));
            assertEquals("Aleksandra", ad.get("imie"));
            // An ad with text starts unpublished as u at every path, and it also gets a moderation
            // copy.
            assertEquals("u", ad.get("PUBLISH_STATUS"));
        }
        assertNotNull(server("user/" + uid + "/last_anons"));
        assertNotNull(server("admin_anonse/dowolny/dowolne/dowolna/" + aid));
    }

    @Test
    public void theEleventhAdIsRefused() {
        signIn("ola@example.pl");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Ten ads fill the limit, so the form refuses the eleventh with a toast, stays open, and
        // the count stays at ten.
        for (int i = 0; i < 10; i++) send(uid, "Ola", 30, "mazowieckie", "Warszawa", "Randka", "Ogłoszenie " + i);
        CreateNewAnons2 form = openForm();
        form.findViewById(R.id.wyslijButton).performClick();
        idle();

        assertEquals("Możesz mieć najwyżej 10 ogłoszeń", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(10, count("user/" + uid + "/anonse_list"));
    }
}
