/*
 * Drives the app's screens under Robolectric to check four things: the user's own ads list, an
 * owner deleting an ad, and a moderator accepting an ad or accepting and deleting photos. Each
 * check reads both the views and the database and storage contents that AppHost exposes. The
 * helpers at the top open the my-ads list, tap a row by its text and count what an adapter holds.
 * Ads are sent only after signIn, because uid() reads the current user. Each click is followed by
 * idle() so queued callbacks land before the assertions read the server or the lists.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/** Jobs 8 to 11: my ads, deleting one's own ad, and the moderator's work on ads and photos. */
public class MyAdsAndModerationTest extends AppHost {

    /**
     * Throws a NullPointerException when nobody is signed in, since getCurrentUser then returns
     * null, so call it only after signIn.
     */
    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static ListView myAds(MainActivity main) {
        // The click creates the fragment and idle() lets it load, so its list view is filled
        // before it is returned.
        main.findViewById(R.id.mojeAnonseButton).performClick();
        idle();
        return main.mojeAnonseFragment.anonseListView;
    }

    /** Taps the row showing the text and opens the ShowAnons that it asks for. */
    private static ShowAnons open(Activity caller, ListView list, String text) {
        // The loop does not stop at the first match, so rows sharing a text would each be clicked;
        // the tests keep ad texts unique.
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            if (text(row, R.id.anonsTextTextView).equals(text)) row.findViewById(R.id.anonsTextTextView).performClick();
        }
        return next(caller, ShowAnons.class);
    }

    private static int shown(ListView list) {
        // Counts the items the list's adapter holds, which is what these tests treat as the number
        // of ads shown.
        return list.getAdapter().getCount();
    }

    @Test
    public void myAdsAsksWhoIsSignedInThenListsTheirAdsAndLinksThePrivacyPolicy() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Before anyone signs in the list is empty.
        assertEquals(0, shown(myAds(main)));
        signIn(main, "ola@example.pl");
        send(uid(), "Ola", 30, "mazowieckie", "Warszawa", "Randka", "Pierwsze");
        send(uid(), "Ola", 30, "mazowieckie", "Kraków", "Randka", "Drugie");
        // Posted under a different uid, so this ad must stay out of the signed-in user's list,
        // which should hold two rows.
        send("someone-else", "Ewa", 25, "mazowieckie", "Warszawa", "Randka", "Cudze");

        ListView list = main.mojeAnonseFragment.anonseListView;
        // The list was opened before the ads were sent, so this also proves it updates while open.
        assertEquals(2, shown(list));
        // Row 1 holds the ad that was sent second, which pins the order of this list.
        assertEquals("Kraków", text(row(list, 1), R.id.miastoTextView));
        View privacy = main.mojeAnonseFragment.getView().findViewById(R.id.textViewPrivacyPolicy);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        privacy.performClick();
        // The privacy text starts a VIEW intent on the policy page rather than an in-app screen.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://privacy.example/privacy_policy.html", link.getDataString());
    }

    @Test
    public void deleteFromMyAdsRemovesTheAdEverywhere() {
        signIn("ola@example.pl");
        // A second ad is kept so the test can show that deleting touches only the chosen one.
        String aid = send(uid(), "Ola", 30, "mazowieckie", "Warszawa", "Randka", "Do usunięcia").aid;
        String kept = send(uid(), "Ola", 30, "mazowieckie", "Warszawa", "Randka", "Zostaje").aid;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = myAds(main);
        ShowAnons ad = open(main, list, "Do usunięcia");
        // Opened from my ads, the page is in its delete-or-change mode, which is what shows the
        // delete button.
        assertEquals(ShowAnons.TypStrony.USUN_ZMIEN_ANONS, ad.getIntent().getSerializableExtra("typStrony"));
        ad.findViewById(R.id.usunAnonsButton).performClick();
        idle();

        assertEquals("Ogłoszenie usunięte", ShadowToast.getTextOfLatestToast());
        assertTrue(ad.isFinishing());
        // After deletion the user's own list holds just the kept ad.
        Map<?, ?> mine = (Map<?, ?>) server("user/" + uid() + "/anonse_list");
        assertEquals(1, mine.size());
        assertTrue(mine.containsKey(kept));
        // Every path in PATHS loses the deleted ad and still holds the kept one.
        for (String path : PATHS) {
            assertNull(server("anonse/" + path + "/" + aid));
            assertNotNull(server("anonse/" + path + "/" + kept));
        }
        // The moderation copy of the ad goes as well.
        assertNull(server("admin_anonse/dowolny/dowolne/dowolna/" + aid));
        // last_anons moves to the remaining ad instead of keeping the deleted one.
        assertEquals(kept, ((Map<?, ?>) server("user/" + uid() + "/last_anons")).get("aid"));
        // The list that was already open drops the row without being reopened.
        assertEquals(1, shown(list));
        assertEquals("Zostaje", text(row(list, 0), R.id.anonsTextTextView));
    }

    @Test
    public void moderatorAcceptsAnAdAndThenEveryoneSeesIt() {
        signIn("ola@example.pl");
        String aid = send(uid(), "Ola", 30, "mazowieckie", "Warszawa", "Randka", "Czekam na akceptację").aid;
        // The owner's main list shows their own ad even while it waits for acceptance, while
        // another user sees nothing.
        ListView owners = Robolectric.setupActivity(MainActivity.class).anonseFragment.anonseListView;
        idle();
        assertEquals(1, shown(owners));
        signIn("ewa@example.pl");
        assertEquals(0, shown(Robolectric.setupActivity(MainActivity.class).anonseFragment.anonseListView));

        // The test names this account in the property before signing it in, and then expects
        // MainActivity.admin to be true once the screen has loaded.
        System.setProperty("firebase.admins", "mod@example.pl");
        signIn("mod@example.pl");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        assertTrue(MainActivity.admin);
        ShowAnons ad = open(main, main.anonseFragment.anonseListView, "Czekam na akceptację");
        // All three moderator controls are visible on the page.
        for (int id : new int[] {R.id.AkceptujAnonsButton, R.id.akceptujZdjecieButton, R.id.publish_status}) {
            assertEquals(View.VISIBLE, ad.findViewById(id).getVisibility());
        }
        // Before acceptance the status line shows the unpublished code u.
        assertEquals("public? u", text(ad.getWindow().getDecorView(), R.id.publish_status));
        ad.findViewById(R.id.AkceptujAnonsButton).performClick();
        idle();

        assertTrue(ad.isFinishing());
        // Acceptance sets PUBLISH_STATUS to p at every path and removes the ad from the admin
        // list.
        for (String path : PATHS) assertEquals("p", ((Map<?, ?>) server("anonse/" + path + "/" + aid)).get("PUBLISH_STATUS"));
        assertNull(server("admin_anonse/dowolny/dowolne/dowolna/" + aid));
        assertEquals(1, shown(owners)); // the owner's open list shows the accepted ad once
        assertEquals(1, shown(main.anonseFragment.anonseListView)); // and so does the moderator's
        signIn("ewa@example.pl");
        // A fresh screen for another user now shows exactly the accepted ad.
        ListView list = Robolectric.setupActivity(MainActivity.class).anonseFragment.anonseListView;
        idle();
        assertEquals(1, shown(list));
        assertEquals("Czekam na akceptację", text(row(list, 0), R.id.anonsTextTextView));
    }

    /** Posts an ad with a photo of one colour, as CreateNewAnons2 sends it. */
    private static Anons sendWithPhoto(String text, int colour) throws Exception {
        // Both upload files are rewritten on each call: the image is 400 by 300 and the thumbnail
        // 200 by 150, from width * 3 / 4. A different colour gives different bytes, so two ads get
        // different content-based server names.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        for (String name : new String[] {Anons.UPLOAD_IMAGE_FILE, Anons.UPLOAD_THUMBNAIL_FILE}) {
            int width = name.equals(Anons.UPLOAD_IMAGE_FILE) ? 400 : 200;
            Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            Rozne.bitmapToFile(bitmap, new File(dir, name));
        }
        Anons anons = new Anons(uid(), "Ola", 30, text, "ola@example.pl", "600100200", "Randka", "Polska", "mazowieckie", "Warszawa", true);
        anons.sendAnons(RuntimeEnvironment.getApplication());
        idle();
        return anons;
    }

    private File stored(String folder, String name) {
        // Local storage path laid out as folder/images/uid/name, the same layout the app uploads
        // into.
        return new File(storage.getRoot(), folder + "/images/" + uid() + "/" + name);
    }

    @Test
    public void moderatorAcceptsOnePhotoAndDeletesAnother() throws Exception {
        signIn("ola@example.pl");
        Anons accepted = sendWithPhoto("Zdjęcie dobre", Color.RED);
        Anons deleted = sendWithPhoto("Zdjęcie złe", Color.BLUE);
        // Before any moderation the photo sits in NOT_PUBLISHED.
        assertTrue(stored("NOT_PUBLISHED", deleted.serverImageFile).exists());
        // Built through a controller so the screen can be destroyed at the end of the test.
        ActivityController<AdminMainActivity> screen = Robolectric.buildActivity(AdminMainActivity.class).setup();
        AdminMainActivity admin = screen.get();
        idle();
        ListView list = (ListView) admin.findViewById(R.id.requestImagesListView);
        // Each photo ad puts one row in the moderator's request list.
        assertEquals(2, shown(list));

        ShowAnons ad = open(admin, list, "Zdjęcie dobre");
        assertEquals(ShowAnons.TypStrony.ADMIN, ad.getIntent().getSerializableExtra("typStrony"));
        ImageView thumbnail = (ImageView) ad.findViewById(R.id.thumbnailAdmin);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The admin thumbnail shows the 200-wide thumbnail file rather than the 400-wide image.
        assertEquals(200, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        ad.findViewById(R.id.akceptujZdjecieButton).performClick();
        idle();
        // Accepting puts both files under PUBLISHED, removes the image request and drops the row
        // from the list.
        assertTrue(stored("PUBLISHED", accepted.serverImageFile).exists());
        assertTrue(stored("PUBLISHED", accepted.serverThumbnailFile).exists());
        assertNull(server("imageRequest/" + accepted.aid));
        assertEquals(1, shown(list));
        ad.findViewById(R.id.photoImageView).performClick();
        // Writing the extras into a Parcel fails if any of them cannot be parcelled.
        Parcel.obtain().writeBundle(shadowOf(ad).getNextStartedActivity().getExtras()); // as Android hands it on

        ad = open(admin, list, "Zdjęcie złe");
        ad.findViewById(R.id.usunZdjecieButton).performClick();
        idle();
        assertTrue(ad.isFinishing());
        // Deleting removes both files from NOT_PUBLISHED and the last request, and closes the
        // page.
        assertFalse(stored("NOT_PUBLISHED", deleted.serverImageFile).exists());
        assertFalse(stored("NOT_PUBLISHED", deleted.serverThumbnailFile).exists());
        assertEquals(0, count("imageRequest"));
        assertEquals(0, shown(list));
        // The screen is destroyed before the next ad is sent, so the final check covers a closed
        // screen.
        screen.destroy();
        sendWithPhoto("Po zamknięciu", Color.GREEN);
        assertEquals(0, shown(list)); // a closed screen takes no more requests
    }
}
