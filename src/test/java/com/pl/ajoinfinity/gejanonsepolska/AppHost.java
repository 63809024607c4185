package com.pl.ajoinfinity.gejanonsepolska;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/**
 * What the tests share: a fresh database server, account and storage folder for every test, and
 * the steps that the host (Android) takes between the app's activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void freshServer() throws Exception {
        for (Class<?> standIn : new Class<?>[] {FirebaseDatabase.class, FirebaseAuth.class}) {
            java.lang.reflect.Field instance = standIn.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        System.clearProperty("firebase.admins");
        MainActivity.admin = false;
        MainActivity.anonseListViewPositionState = null;
        AppConfig.currentCountry = BuildConfig.FLAVOR;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the caller asked for, with the caller's intent. */
    static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the caller's pending request with what the started activity set as its result. */
    static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity started) {
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** The eight paths an ad in mazowieckie, Warszawa, Randka is written under, below anonse/. */
    static final String[] PATHS = {"mazowieckie/Warszawa/Randka", "dowolny/Warszawa/Randka", "mazowieckie/dowolne/Randka",
            "mazowieckie/Warszawa/dowolna", "dowolny/dowolne/Randka", "dowolny/Warszawa/dowolna", "mazowieckie/dowolne/dowolna",
            "dowolny/dowolne/dowolna"};

    static SignInActivity signIn(Activity caller, String email) {
        return signIn(caller, email, "");
    }

    /** Fills the sign-in screen that the caller started and hands its answer back. */
    static SignInActivity signIn(Activity caller, String email, String photo) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, new Intent(request.intent)).setup().get();
        ((TextView) screen.getWindow().getDecorView().findViewWithTag("email")).setText(email);
        ((TextView) screen.getWindow().getDecorView().findViewWithTag("photo")).setText(photo);
        screen.getWindow().getDecorView().findViewWithTag("signIn").performClick();
        if (screen.isFinishing()) answer(caller, request, screen);
        return screen;
    }

    /** Picks the item in the WybierzMiasto list that the caller started, and hands it back. */
    static void choose(Activity caller, String item) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        WybierzMiasto list = Robolectric.buildActivity(WybierzMiasto.class, new Intent(request.intent)).setup().get();
        for (int i = 0; i < list.miastoListView.getCount(); i++) {
            View button = row(list.miastoListView, i).findViewById(R.id.miastoButton);
            if (((TextView) button).getText().toString().equals(item)) button.performClick();
        }
        answer(caller, request, list);
    }

    /** Signs in through Login and the sign-in screen before the test's own steps. */
    static void signIn(String email) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        Login.login(caller);
        signIn(caller, email);
    }

    /** An ad sent through the app's own send path, as CreateNewAnons2 sends it, a moment after the last one. */
    static Anons send(String uid, String imie, int wiek, String region, String miasto, String kategoria, String text) {
        long last = System.currentTimeMillis(); // the app's timestamps are the real clock's
        while (System.currentTimeMillis() == last) Thread.yield();
        Anons anons = new Anons(uid, imie, wiek, text, "ola@example.pl", "600100200", kategoria, "Polska", region, miasto, false);
        anons.sendAnons(RuntimeEnvironment.getApplication());
        idle();
        return anons;
    }

    /** What the database server holds at the path, as plain maps and values (null for nothing). */
    static Object server(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static int count(String path) {
        Object value = server(path);
        return value == null ? 0 : ((Map<?, ?>) value).size();
    }

    /** The list's rows as the ListView builds them. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
