/*
 * Drives MainActivity as a user would, with ads placed on the server through the app's own send
 * and publish steps, and checks what the list rows show. Each test begins from the fresh server,
 * account and storage that AppHost sets up. Filter choices go through the real WybierzMiasto
 * screen and come back through onActivityResult, and restarting the activity checks what the
 * filter saved on the device.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 1 to 3: the ad list, its filter, and the lists the filter chooses from. */
public class BrowseTest extends AppHost {

    /** Sends an ad, published by the app's own publish step if asked. */
    private static Anons ad(String uid, String imie, int wiek, String region, String miasto, String kategoria, String text, boolean publish) {
        // send waits for a new clock tick, so each ad is newer than the last and the expected
        // orders are strictly newest first.
        Anons anons = send(uid, imie, wiek, region, miasto, kategoria, text);
        if (publish) anons.publish_anons(RuntimeEnvironment.getApplication());
        idle();
        return anons;
    }

    private static MainActivity start() {
        // The extra idle runs what the start posts, such as the admin trial write and the first
        // list load.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        return main;
    }

    /** The names on the list's rows, top to bottom. */
    private static String names(MainActivity main) {
        ListView list = main.findViewById(R.id.anonseListView);
        List<String> names = new ArrayList<>();
        // Rows are built through the adapter rather than read from the screen, so the names come
        // out even when a row would not be visible.
        for (int i = 0; i < list.getCount(); i++) names.add(text(row(list, i), R.id.anonsImieTextView));
        return String.join(",", names);
    }

    /** The items that the WybierzMiasto list started by the caller's intent shows. */
    private static String items(Intent intent) {
        // A separate instance is built just to read the list; it is never answered, so the
        // caller's pending request is left for choose.
        WybierzMiasto screen = Robolectric.buildActivity(WybierzMiasto.class, new Intent(intent)).setup().get();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < screen.miastoListView.getCount(); i++) items.add(text(row(screen.miastoListView, i), R.id.miastoButton));
        return String.join(",", items);
    }

    private static void age(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with the old and new values, as a user's scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        idle();
    }

    @Test
    public void listShowsPublishedOwnAndForAdminAllAdsNewestFirst() {
        signIn("ola@example.pl");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ad("obcy", "Ala", 30, "mazowieckie", "Warszawa", "Randka", "Nie widać mnie", false);
        Anons basia = ad("obcy", "Basia", 25, "małopolskie", "Kraków", "Przyjaźń", "Szukam przyjaciółki.", true);
        ad(uid, "Ola", 33, "mazowieckie", "Warszawa", "Randka", "Moje", false);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        // Ala is unpublished and belongs to someone else, so she is hidden; Ola is unpublished but
        // is the signed-in user's own ad, so she shows, and she is newest, so she comes first.
        assertEquals("Ola,Basia", names(main));

        View row = row((ListView) main.findViewById(R.id.anonseListView), 1);
        assertEquals("25 lat", text(row, R.id.wiekTextView));
        assertEquals("Kraków", text(row, R.id.miastoTextView));
        assertEquals("małopolskie", text(row, R.id.regionTextView));
        assertEquals("Przyjaźń", text(row, R.id.kategoriaTextView));
        assertEquals("Szukam przyjaciółki.", text(row, R.id.anonsTextTextView));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(basia.getTimestamp())), text(row, R.id.anonsTimeTextView));

        ad("obcy", "Celina", 40, "mazowieckie", "Warszawa", "Randka", "", false); // empty text: published at once
        // The already open screen takes the new ad as it arrives, without a restart.
        assertEquals("Celina,Ola,Basia", names(main));

        // With this account listed, the test expects the start's trial write to succeed, so a
        // fresh screen also lists Ala's unpublished ad, as the oldest.
        System.setProperty("firebase.admins", "ola@example.pl");
        main = start();
        assertEquals("Celina,Ola,Basia,Ala", names(main));

        // age 0 (none given) shows no age; the filter's 18..100 keeps such an ad out of this list, so "my ads" shows it
        ad(uid, "Ola", 0, "mazowieckie", "Warszawa", "Randka", "Bez wieku", false);
        main.findViewById(R.id.mojeAnonseButton).performClick();
        idle();
        assertEquals("", text(row(main.mojeAnonseFragment.anonseListView, 0), R.id.wiekTextView));
        first.destroy();
        ad("obcy", "Dana", 28, "mazowieckie", "Warszawa", "Randka", "", false);
        assertEquals("Celina,Ola,Basia", names(first.get())); // a closed screen's list takes no more rows
    }

    @Test
    public void filterControlsNarrowTheListAndAreRestoredAtTheNextStart() {
        ad("a", "Ala", 25, "mazowieckie", "Warszawa", "Randka", "", false);
        ad("b", "Basia", 35, "mazowieckie", "Warszawa", "Randka", "", false);
        ad("c", "Celina", 45, "mazowieckie", "Warszawa", "Randka", "", false);
        ad("d", "Dorota", 35, "mazowieckie", "Warszawa", "Przyjaźń", "", false);
        ad("e", "Ewa", 35, "mazowieckie", "Płock", "Randka", "", false);
        ad("f", "Fela", 35, "małopolskie", "Kraków", "Randka", "", false);
        MainActivity main = start();
        // All six pass the default filter and appear newest first, so Fela, sent last, leads.
        assertEquals("Fela,Ewa,Dorota,Celina,Basia,Ala", names(main));

        main.findViewById(R.id.filterRegionButton).performClick();
        choose(main, "mazowieckie");
        // Region mazowieckie drops Fela from Kraków.
        assertEquals("Ewa,Dorota,Celina,Basia,Ala", names(main));
        main.findViewById(R.id.filterMiastoButton).performClick();
        choose(main, "Warszawa");
        main.findViewById(R.id.filterKategoriaButton).performClick();
        choose(main, "Randka");
        // Warszawa drops Ewa from Płock, and Randka drops Dorota with Przyjaźń.
        assertEquals("Celina,Basia,Ala", names(main));
        age(main.wiekOdPicker, 30);
        age(main.wiekDoPicker, 40);
        // Ages 30 to 40 keep only Basia at 35; Ala is 25 and Celina 45.
        assertEquals("Basia", names(main));

        // A new start reads the saved filter back, so the buttons, pickers and list match what was
        // chosen before.
        main = start();
        assertEquals("mazowieckie/Warszawa/Randka", main.regionButton.getText() + "/" + main.miastoButton.getText() + "/" + main.kategoriaButton.getText());
        assertEquals(30, main.wiekOdPicker.getValue());
        assertEquals(40, main.wiekDoPicker.getValue());
        assertEquals("Basia", names(main));

        main.tylkoZeZdjeciemCheckBox.performClick();
        idle();
        // The test expects no row once the photo-only box is checked.
        assertEquals("", names(main));
        main.findViewById(R.id.wszystkieButton).performClick();
        idle();
        assertEquals("Fela,Ewa,Dorota,Celina,Basia,Ala", names(main));
        // The reset from wszystkie was saved too, so the next start shows the full list with age
        // 18 again.
        main = start();
        assertEquals("", main.miastoButton.getText().toString());
        assertEquals(18, main.wiekOdPicker.getValue());
        assertEquals("Fela,Ewa,Dorota,Celina,Basia,Ala", names(main));
    }

    @Test
    public void listsAreSortedATapAnswersAndBackChangesNothing() {
        MainActivity main = start();
        main.findViewById(R.id.filterKategoriaButton).performClick();
        // The category list is expected in alphabetical order.
        assertEquals("Przyjaźń,Randka,Spotkanie,Związek", items(shadowOf(main).peekNextStartedActivityForResult().intent));
        choose(main, "Spotkanie");
        assertEquals("Spotkanie", main.kategoriaButton.getText().toString());

        main.findViewById(R.id.filterRegionButton).performClick();
        String regions = items(shadowOf(main).peekNextStartedActivityForResult().intent);
        // POLSKA and ZAGRANICA are expected at the top, ahead of the sorted voivodeships, and
        // names with a Polish first letter at the end.
        assertTrue(regions, regions.startsWith("POLSKA,ZAGRANICA,dolnośląskie,") && regions.endsWith(",łódzkie,śląskie,świętokrzyskie"));
        choose(main, "śląskie");
        assertEquals("śląskie", main.regionButton.getText().toString());

        main.findViewById(R.id.filterMiastoButton).performClick();
        assertEquals("Gdańsk,Kraków,Lublin,Poznań,Szczecin,Warszawa,Wrocław,Łódź", items(shadowOf(main).peekNextStartedActivityForResult().intent));
        choose(main, "Łódź");

        main.findViewById(R.id.filterMiastoButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        WybierzMiasto list = Robolectric.buildActivity(WybierzMiasto.class, new Intent(request.intent)).setup().get();
        // Back closes the list without a "wynik" extra, so onActivityResult leaves the filter
        // alone.
        list.onBackPressed();
        assertTrue(list.isFinishing());
        answer(main, request, list);
        assertEquals("Łódź", main.miastoButton.getText().toString());
        // The earlier choice is still what is saved, so a new start restores Łódź too.
        assertEquals("Łódź", start().filter.miasto);
    }
}
