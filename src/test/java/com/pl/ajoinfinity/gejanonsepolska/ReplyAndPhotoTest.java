/*
 * Checks how a listed ad is read and answered, and the photo steps of the new-ad form: camera,
 * library, account photo, rotation and upload. Pictures are made as blank bitmaps in the cache
 * dir. The form writes its working image and thumbnail into the files dir under Anons' upload
 * names, and saved() decodes those to check their sizes. shown() reads what an ImageView currently
 * displays, and intents are read through Robolectric's shadows. MediaStoreHost is registered under
 * the media authority so the camera path can get a Uri for its output file.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import static android.app.Activity.RESULT_OK;
import static android.provider.MediaStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;

/** Jobs 4 and 7: reading and answering an ad; the photo of a new ad. */
public class ReplyAndPhotoTest extends AppHost {

    /**
     * The permission the camera path asks for, plus short names for the two working files.
     */
    static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE", IMAGE = Anons.UPLOAD_IMAGE_FILE,
            THUMB = Anons.UPLOAD_THUMBNAIL_FILE;
    final Application app = RuntimeEnvironment.getApplication();

    File picture(String name, int w, int h) {
        // Writes a blank w by h bitmap into the cache dir and returns the file.
        File file = new File(app.getCacheDir(), name);
        Rozne.bitmapToFile(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), file);
        return file;
    }

    File local(String name) {
        return new File(app.getFilesDir(), name);
    }

    Bitmap saved(String name) {
        return BitmapFactory.decodeFile(local(name).getPath());
    }

    static Bitmap shown(Activity screen, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable();
        // A missing drawable gives null, which the tests read as no preview shown.
        return drawable == null ? null : drawable.getBitmap();
    }

    static String target(Intent intent) {
        // Joins action, scheme and address, so a dial intent on tel:123 becomes the dial action, a
        // space, then tel:123; data must not be null.
        return intent.getAction() + " " + intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    /** Opens the form from MainActivity and signs in with the given account photo. */
    CreateNewAnons2 openForm(String photo) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.noweAnonsButton).performClick();
        CreateNewAnons2 form = next(main, CreateNewAnons2.class);
        signIn(form, "ola@example.pl", photo);
        return form;
    }

    static IntentForResult addPhoto(CreateNewAnons2 form, int item) {
        // Opens the add-photo dialog and taps the given item, which the tests use as 0 for the
        // camera and 1 for the library. It returns whatever the form then started for a result.
        form.findViewById(R.id.dodajZdjecieButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return shadowOf(form).getNextStartedActivityForResult();
    }

    @Test
    public void aListedAdShowsItsDetailsReplyButtonsAndPhoto() throws Exception {
        // Builds the upload files from an 800 by 600 picture, the same way the form does.
        SelectPicture.bitmapToFiles(BitmapFactory.decodeFile(picture("p.jpg", 800, 600).getPath()), local(IMAGE), local(THUMB));
        Anons ad = new Anons("ola", "Ola", 30, "Szukam towarzystwa.", "ola@example.pl", "600100200", "Randka", "Polska", "mazowieckie", "Warszawa", true);
        ad.sendAnons(app);
        // The ad is sent and then published directly, with no moderator step.
        ad.publish_anons(app);
        // publishImage reads the files by server name, as the moderator's screen leaves them
        Files.move(local(IMAGE).toPath(), local(ad.serverImageFile).toPath());
        Files.move(local(THUMB).toPath(), local(ad.serverThumbnailFile).toPath());
        ad.publishImage(app);
        idle();
        for (File copy : new File(storage.getRoot(), "NOT_PUBLISHED/images/ola").listFiles()) copy.delete(); // only PUBLISHED may show

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        View row = row((ListView) main.findViewById(R.id.anonseListView), 0);
        idle();
        // The row shows the 200-wide thumbnail.
        assertEquals(200, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.anonsImageView)).getDrawable()).getBitmap().getWidth());
        row.findViewById(R.id.anonsItem).performClick();
        ShowAnons show = next(main, ShowAnons.class);
        View screen = show.getWindow().getDecorView();
        assertEquals("Ola", text(screen, R.id.anonsImieTextView));
        assertEquals("Szukam towarzystwa.", text(screen, R.id.anonsTextTextView));

        show.findViewById(R.id.btnSendEmail).performClick();
        // Email goes out through a chooser wrapping a SENDTO mailto intent, the phone button
        // dials, and SMS opens a VIEW intent on the sms scheme.
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO + " mailto:ola@example.pl", target((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        show.findViewById(R.id.btnPhone).performClick();
        assertEquals(Intent.ACTION_DIAL + " tel:600100200", target(shadowOf(show).getNextStartedActivity()));
        show.findViewById(R.id.btnSendSMS).performClick();
        assertEquals(Intent.ACTION_VIEW + " sms:600100200", target(shadowOf(show).getNextStartedActivity()));

        // The source was 800 wide but the stored image is 1080 wide on the page and in the
        // full-screen view, so the upload files are scaled to that width.
        assertEquals(1080, shown(show, R.id.photoImageView).getWidth());
        show.findViewById(R.id.photoImageView).performClick();
        assertEquals(1080, shown(next(show, showPicture.class), R.id.pictureImageView).getWidth());
    }

    /** The device's media store, which Android asks to scan the camera's output file. */
    public static class MediaStoreHost extends SearchRecentSuggestionsProvider {
        /**
         * There is nothing to set up, so creation always succeeds.
         */
        public boolean onCreate() { return true; }
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
    }

    @Test
    public void cameraAsksForStorageFirstAndACancelledShotChangesNothing() throws Exception {
        // Registers the provider under the media authority before the form opens.
        Robolectric.buildContentProvider(MediaStoreHost.class).create("media");
        // Runs AsyncTasks inline, so the account-photo fetch has finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CreateNewAnons2 form = openForm("file:///nowhere/me.jpg"); // an account photo that can't be fetched adds nothing
        assertEquals(123, addPhoto(form, 0).requestCode); // the permission request, no camera yet
        assertEquals(STORAGE, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        // A result of 0 is PERMISSION_GRANTED, which makes the form start the camera.
        form.onRequestPermissionsResult(123, new String[] {STORAGE}, new int[] {0});
        IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled shot leaves no preview and an image file of length 0; File.length also gives
        // 0 when the file does not exist.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shown(form, R.id.zdjeciePreview));
        assertEquals(0, local(IMAGE).length());

        // With the permission already held, the camera item starts the camera straight away.
        shadowOf(app).grantPermissions(STORAGE);
        camera = addPhoto(form, 0);
        // The test writes a 2160 by 1440 shot to the file the camera intent names in EXTRA_OUTPUT.
        File output = new File(((Uri) camera.intent.getParcelableExtra(EXTRA_OUTPUT)).getPath());
        Files.copy(picture("shot.jpg", 2160, 1440).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(form).receiveResult(camera.intent, RESULT_OK, null);
        // Scaling to width 1080 gives 1440 * 1080 / 2160 = 720 high, and the preview shows the
        // 200-wide thumbnail.
        assertEquals(720, saved(IMAGE).getHeight());
        assertEquals(200, shown(form, R.id.zdjeciePreview).getWidth());
    }

    @Test
    public void aLibraryPictureDroppedWithXIsNotSent() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        CreateNewAnons2 form = openForm("");
        // The library pick returns the picture's Uri as the result data.
        shadowOf(form).receiveResult(addPhoto(form, 1).intent, RESULT_OK, new Intent().setData(Uri.fromFile(picture("lib.jpg", 540, 720))));
        // Robolectric reads any picture Uri as a blank 100x100 one
        assertEquals(1080, saved(IMAGE).getWidth());
        assertEquals(200, shown(form, R.id.zdjeciePreview).getWidth());

        // The close button clears the preview, so the ad is then sent with hasImage false, no
        // image request and no NOT_PUBLISHED folder.
        form.findViewById(R.id.imageCloseButton).performClick();
        assertNull(shown(form, R.id.zdjeciePreview));
        form.findViewById(R.id.wyslijButton).performClick();
        idle();
        Map<?, ?> mine = (Map<?, ?>) server("user/" + form.user.uid + "/anonse_list");
        assertEquals(false, ((Map<?, ?>) mine.values().iterator().next()).get("hasImage"));
        assertNull(server("imageRequest"));
        assertFalse(new File(storage.getRoot(), "NOT_PUBLISHED").exists());
    }

    @Test
    public void theAccountPhotoIsRotatedAndSentForApproval() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The account photo is 300 by 200, and before any rotation the preview shows it 300 wide.
        CreateNewAnons2 form = openForm(Uri.fromFile(picture("me.jpg", 300, 200)).toString());
        assertEquals(300, shown(form, R.id.zdjeciePreview).getWidth());
        form.findViewById(R.id.imageRotateButton).performClick();
        // One turn gives 200 by 300, which at width 1080 is 1620 high; a second turn gives back
        // 1080 by 720, and the thumbnail stays 200 wide.
        assertEquals(1620, saved(IMAGE).getHeight());
        form.findViewById(R.id.imageRotateButton).performClick();
        assertEquals(720, saved(IMAGE).getHeight());
        assertEquals(200, saved(THUMB).getWidth());

        // A plain file where the folder should go makes the upload report Network error. Deleting
        // that file lets the second send go through.
        File blocked = storage.newFile("NOT_PUBLISHED"); // the first upload fails
        form.findViewById(R.id.wyslijButton).performClick();
        idle();
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        blocked.delete();
        form.findViewById(R.id.wyslijButton).performClick();
        idle();
        for (String name : new String[] {IMAGE, THUMB}) {
            // Each stored name is the MD5 of the local file's bytes as 32 zero-padded lowercase
            // hex digits plus .jpg, under the user's NOT_PUBLISHED folder.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(local(name).toPath()));
            String object = String.format("NOT_PUBLISHED/images/%s/%032x.jpg", form.user.uid, new BigInteger(1, md5));
            assertTrue(object, new File(storage.getRoot(), object).exists());
        }
        Map<?, ?> mine = (Map<?, ?>) server("user/" + form.user.uid + "/anonse_list");
        // After the retry, the ad has an image request under its aid.
        assertNotNull(server("imageRequest/" + mine.keySet().iterator().next()));
    }
}
