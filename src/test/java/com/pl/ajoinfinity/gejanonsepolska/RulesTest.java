/*
 * Checks the rules the screen tests rest on: Filter's clauses, the database and storage paths
 * Anons builds, the order of aids, the list's row cap, what a non-moderator sees, and image size
 * and MD5 naming. anons() builds a fixed ad with aid A1 so that path strings can be compared
 * exactly. The country tests set AppConfig.currentCountry and read the paths it changes.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.TreeMap;

/** The rules that the jobs rest on. */
public class RulesTest extends AppHost {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Anons anons(String region, String miasto, String kategoria, int wiek, boolean hasImage) {
        // The fixed uid u1 and aid A1 keep the expected paths below constant.
        Anons anons = new Anons("u1", "Ola", wiek, "Cześć", "ola@example.pl", "600100200", kategoria, "Polska", region, miasto, hasImage);
        anons.aid = "A1";
        return anons;
    }

    @Test
    public void filterRejectsOnEachClause() {
        // A new Filter accepts the ad; each block then breaks one clause and puts it back.
        Filter filter = new Filter(context, Robolectric.setupActivity(Activity.class));
        Anons ad = anons("mazowieckie", "Warszawa", "Randka", 30, false);
        assertTrue(filter.includes(ad));

        filter.kategoria = "Przyjaźń";
        assertFalse(filter.includes(ad));
        filter.kategoria = "Randka";
        filter.miasto = "Kraków";
        assertFalse(filter.includes(ad));
        filter.miasto = "";
        filter.region = "śląskie";
        assertFalse(filter.includes(ad));
        // POLSKA admits a Polish region but not an ad whose region is ZAGRANICA, which only the
        // ZAGRANICA filter admits.
        filter.region = "POLSKA";
        assertTrue(filter.includes(ad));
        assertFalse(filter.includes(anons("ZAGRANICA", "Berlin", "Randka", 30, false)));
        filter.region = "ZAGRANICA";
        assertTrue(filter.includes(anons("ZAGRANICA", "Berlin", "Randka", 30, false)));

        filter.region = "";
        // Age bounds are inclusive: 30 to 30 keeps a 30-year-old, while a minimum of 31 or a
        // maximum of 29 drops them.
        filter.wiekMin = 30;
        filter.wiekMax = 30;
        assertTrue(filter.includes(ad));
        filter.wiekMin = 31;
        assertFalse(filter.includes(ad));
        filter.wiekMin = 18;
        filter.wiekMax = 29;
        assertFalse(filter.includes(ad));

        filter.wiekMax = 100;
        // With only-with-photo set, an ad whose hasImage is false is dropped.
        filter.tylkoZeZdjeciem = true;
        assertFalse(filter.includes(ad));
        assertTrue(filter.includes(anons("mazowieckie", "Warszawa", "Randka", 30, true)));
    }

    @Test
    public void pathsUseWildcardsAndCountryPrefixes() {
        Anons ad = anons("mazowieckie", "", "Randka", 30, false);
        // An empty city becomes dowolne. The first flag turns the region into dowolny and the
        // third turns the category into dowolna. The four-argument form with all flags true
        // switches the root to admin_anonse.
        assertEquals("anonse/mazowieckie/dowolne/Randka/A1", ad.getAnonsDatabaseReferenceString(context, false, false, false));
        assertEquals("anonse/dowolny/dowolne/dowolna/A1", ad.getAnonsDatabaseReferenceString(context, true, false, true));
        assertEquals("admin_anonse/dowolny/dowolne/dowolna/A1", ad.getAnonsDatabaseReferenceString(context, true, true, true, true));
        assertEquals("user/u1/anonse_list", ad.getDatabaseReferenceString(User.DatabaseReferenceType.USER_ANONSE_LIST));
        assertEquals("PUBLISHED/images/u1/x.jpg", ad.getImageStorageString("x.jpg", Anons.PublicStatus.PUBLISHED));

        Filter filter = new Filter(context, Robolectric.setupActivity(Activity.class));
        filter.miasto = "Warszawa";
        // A filter with only a city gives wildcards for region and category and ends in a slash,
        // ready for an aid.
        assertEquals("anonse/dowolny/Warszawa/dowolna/", Anons.getAnonsListDatabaseReferencesString(context, filter));

        // Changing the country swaps the root prefix of both kinds of path.
        AppConfig.currentCountry = AppConfig.UKRAINE;
        assertEquals("ukraine_anonse/mazowieckie/dowolne/dowolna/A1", ad.getAnonsDatabaseReferenceString(context, false, false, true));
        assertEquals("ukraine_anonse/dowolny/Warszawa/dowolna/", Anons.getAnonsListDatabaseReferencesString(context, filter));

        // The moderators' build reads the admin list and rebuilds the author's paths from anons_country.
        AppConfig.currentCountry = AppConfig.ADMIN;
        assertEquals("admin_anonse/dowolny/Warszawa/dowolna/", Anons.getAnonsListDatabaseReferencesString(context, filter));
        assertEquals("ukraine_anonse/mazowieckie/dowolne/Randka/A1", ad.getAnonsDatabaseReferenceString(context, false, false, false));
        // Without anons_country, the admin build falls back to an error root.
        ad.anons_country = null;
        assertEquals("error/anonse/mazowieckie/dowolne/Randka/A1", ad.getAnonsDatabaseReferenceString(context, false, false, false));
    }

    @Test
    public void newerAdsGetSmallerAidsAndListFirst() {
        Anons older = send("u1", "Starsza", 40, "mazowieckie", "Warszawa", "Randka", ""); // no text: published at once
        Anons newer = send("u1", "Nowsza", 20, "mazowieckie", "Warszawa", "Randka", "");
        // Newer aids compare smaller, which is why the list puts the newer ad first.
        assertTrue(newer.aid.compareTo(older.aid) < 0);
        assertEquals(2, count("user/u1/anonse_list"));

        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.anonseListView);
        idle();
        assertEquals("Nowsza", text(row(list, 0), R.id.anonsImieTextView));
        // The age row shows the number followed by lat.
        assertEquals("20 lat", text(row(list, 0), R.id.wiekTextView));
        assertEquals("Starsza", text(row(list, 1), R.id.anonsImieTextView));
    }

    @Test
    public void theListStopsAtAThousandRowsWithAPlaceholder() {
        TreeMap<String, Anons> ads = new TreeMap<>();
        // 1002 published ads with zero-padded aids from 00000 to 01001, so key order matches
        // number order.
        for (int i = 0; i < 1002; i++) {
            Anons ad = anons("mazowieckie", "Warszawa", "Randka", 30, false);
            ad.aid = String.format("%05d", i);
            ad.PUBLISH_STATUS = Anons.PUBLISHED;
            ads.put(ad.aid, ad);
        }
        FirebaseDatabase.getInstance().getReference().child("anonse/dowolny/dowolne/dowolna").setValue(ads);
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.anonseListView);
        idle();
        // Only 1000 ads are listed and the 1001st row is the placeholder, so the last of the 1002
        // is left out.
        assertEquals(1001, list.getCount());
        assertEquals("Set Filter to see older entries", text(row(list, 1000), R.id.anonsTextTextView));
    }

    @Test
    public void anAccountThatMayNotWriteAdminGetsNoModeration() {
        // Only the moderator account is named, so the signed-in account is no admin. It sees no
        // unaccepted ads, and the page hides the edit and accept controls.
        System.setProperty("firebase.admins", "moderator@example.pl");
        signIn("ola@example.pl");
        Anons ad = send("u2", "Ewa", 25, "mazowieckie", "Warszawa", "Randka", "Hej");
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.anonseListView);
        idle();
        assertFalse(MainActivity.admin);
        assertEquals(0, list.getCount());

        // Opened in plain show mode, as a reader would open it.
        Intent show = new Intent(context, ShowAnons.class).putExtra("anons", ad).putExtra("typStrony", ShowAnons.TypStrony.SHOW_ANONS);
        ShowAnons page = Robolectric.buildActivity(ShowAnons.class, show).setup().get();
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.usunZmienLinearLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.AkceptujAnonsButton).getVisibility());
    }

    @Test
    public void imagesAreCappedInSizeAndNamedByTheirContent() throws Exception {
        Random random = new Random(1);
        int[] pixels = new int[1080 * 1920];
        // Red rises every five columns across each row and green is random noise, so the image
        // does not compress small; the fixed seed makes the size repeatable.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (i % 1080 / 5 << 16) | random.nextInt(48) << 8;
        File file = new File(storage.getRoot(), "noise.jpg");
        // About 700 kB as a JPEG of quality 90.
        Rozne.bitmapToFile(Bitmap.createBitmap(pixels, 1080, 1920, Bitmap.Config.ARGB_8888), file);
        // The encoded file must be non-empty and within SelectPicture.MAX_FILE_SIZE.
        assertTrue(file.length() > 0 && file.length() <= SelectPicture.MAX_FILE_SIZE);

        File abc = storage.newFile();
        FileOutputStream out = new FileOutputStream(abc);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        // calculateMD5 returns the digest of the file's bytes as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5(abc));
    }
}
