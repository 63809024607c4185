/*
 * Collects the fields of a new Anons in a form, keeps the signed-in user's stored profile in step
 * with that form, and sends the Anons. onCreate builds the views and an interstitial ad. It then
 * either starts sign-in or calls setupAfterLogin, which loads the account photo, reads the stored
 * user into the form and starts counting the user's existing Anonse. sendClick shows a loaded ad
 * first and lets onAdClosed continue into sendClick2, which checks the count limit, builds the
 * Anons from the form and uploads it. The fields user, zdjecieDodane, liczba_anons and
 * sendClickView carry state between these callbacks.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CreateNewAnons2 extends SelectPicture {

    /**
     * Working profile record: uid comes from auth, the other fields come from the stored snapshot,
     * and sendUser overwrites them from the form before each write.
     */
    public User user = new User();
    /**
     * Holds only the account's email and first name, which sendUser uses when the name or email
     * field is left empty.
     */
    User firstUser = new User();
    FirebaseAuth auth = FirebaseAuth.getInstance();
    DatabaseReference mDatabase;
    DatabaseReference dbRef;
    ValueEventListener userListener;
    DatabaseReference dbRefAnonsList;
    ChildEventListener liczbaAnonsListener;
    InterstitialAd mInterstitialAd;
    /**
     * True while an image, picked or downloaded from the account photo, should go with the next
     * Anons. sendClick2 clears it once it has been copied into hasImage, and sets it again when
     * the upload fails.
     */
    boolean zdjecieDodane = false;
    /**
     * Number of entries under the user's Anons list. When the listener is attached, onChildAdded
     * fires once for each existing entry and then once for each new one. sendClick2 refuses to
     * send from 10 upward.
     */
    int liczba_anons = 0;

    Button miastoButton;
    Button regionButton;
    Button kategoriaButton;
    EditText imieEditText;
    EditText emailEditText;
    EditText telefonEditText;
    ImageView zdjeciePreviewImageView;
    NumberPicker wiekNumberPicker;

    Anons anons;
    /**
     * Button passed to sendClick while the ad is shown, so onAdClosed can hand it on to
     * sendClick2. sendClick2 casts it to Button.
     */
    View sendClickView;

    /**
     * These request codes let onActivityResult tell which picker, or sign-in, has returned.
     */
    private static final int RC_WYBIERZ_MIASTO = 710;
    private static final int RC_WYBIERZ_KATEGORIE = 711;
    private static final int RC_WYBIERZ_REGION = 712;
    private static final String TAG = "CreateNewAnons";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_new_anons2);

        // In these two flavors the city button is hidden and the region button is labelled as a
        // country.
        if (BuildConfig.FLAVOR.equals("world") || BuildConfig.FLAVOR.equals(AppConfig.ASEXUALWORLD)) {
            findViewById(R.id.newAnonsMiastoButton).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.newAnonsRegionButton)).setHint("Country");
        }

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.app_ID));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        Log.d(TAG, "onCreate: app id: "+getResources().getString(R.string.app_ID));
        Log.d(TAG, "onCreate: ad unit id: "+getResources().getString(R.string.interstitial_ad_unit_id));

        // When the ad is closed, a fresh ad starts loading and the send that sendClick deferred
        // goes on. Without this, a send that showed an ad would never happen.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                sendClick2(sendClickView);
            }
        });

        zdjeciePreviewImageView = (ImageView)findViewById(R.id.zdjeciePreview);

        // Loads the first ad early so it may be ready by the first send. sendClick checks isLoaded
        // and does not wait for it.
        requestNewInterstitial();

        miastoButton = (Button)findViewById(R.id.newAnonsMiastoButton);
        kategoriaButton = (Button)findViewById(R.id.kategoriaButton);
        wiekNumberPicker = (NumberPicker)findViewById(R.id.newAnonsWiekEditText);
        // Age is limited to 18 to 99 and starts at 35. onDataChange replaces 35 only with a
        // non-zero stored age.
        wiekNumberPicker.setMinValue(18);
        wiekNumberPicker.setMaxValue(99);
        wiekNumberPicker.setValue(35);
        imieEditText = (EditText)findViewById(R.id.newAnonsImieEditText);
        emailEditText = (EditText)findViewById(R.id.newAnonsEmailEditText);
        telefonEditText = (EditText)findViewById(R.id.newAnonsTelefonEditText);
        regionButton = (Button) findViewById(R.id.newAnonsRegionButton);

        // Leaving any field saves the whole form through sendUser. Before sign-in, user.uid is
        // null and sendUser only logs.
        View.OnFocusChangeListener saveUserListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "onFocusChange: ");
                if (!hasFocus) {
                    Log.d(TAG, "onFocusChange: sendUser...");
                    sendUser();
                }
            }
        };

        miastoButton.setOnFocusChangeListener(saveUserListener);
        wiekNumberPicker.setOnFocusChangeListener(saveUserListener);
        imieEditText.setOnFocusChangeListener(saveUserListener);
        emailEditText.setOnFocusChangeListener(saveUserListener);
        telefonEditText.setOnFocusChangeListener(saveUserListener);
        regionButton.setOnFocusChangeListener(saveUserListener);

        // Reads the stored user once, fills the form and writes it back. The uid is carried across
        // so the one taken from auth survives replacing user with the snapshot's value.
        userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange: dataSnapshot: "+dataSnapshot);
                Log.d(TAG, "onDataChange: user: "+user);
                User tmp_user = dataSnapshot.getValue(User.class);
                // tmp_user is null when no record is stored yet, and the form then keeps its
                // defaults.
                if (tmp_user != null) {
                    tmp_user.uid = user.uid;
                    user = dataSnapshot.getValue(User.class);
                    user.uid = tmp_user.uid;

                    regionButton.setText(user.region);
                    miastoButton.setText(user.miasto);
                    imieEditText.setText(user.imie);
                    if (user.wiek != 0) {
                        wiekNumberPicker.setValue(user.wiek);
                    }
                    emailEditText.setText(user.email);
                    telefonEditText.setText(user.telefon);
                }
                // Runs even without a stored record, so a first visit stores the form, with
                // firstUser's name and email filling empty fields.
                sendUser();
                Log.d(TAG, "onDataChange: user: "+user);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        // Sign-in reports back through onActivityResult with Login.RC_SIGN_IN, which then calls
        // setupAfterLogin.
        if (auth.getCurrentUser() == null) {
            Log.d(TAG, "onCreate: login.");
            Login.login(this);
        } else {
            setupAfterLogin();
        }

    }


    /**
     * Needs a signed-in user, because getCurrentUser() is dereferenced without a check. Sets
     * user.uid, which sendUser, getUser_2 and the Anons list reference all depend on.
     */
    public void setupAfterLogin() {
        Log.d(TAG, "setupAfterLogin: ok");
        user.uid = auth.getCurrentUser().getUid();
        if (auth.getCurrentUser().getPhotoUrl() != null) {
            String photoUrl = auth.getCurrentUser().getPhotoUrl().toString();
            // Runs in the background. Its onPostExecute writes the image files and sets
            // zdjecieDodane, so the account photo becomes the default image.
            new DownloadImageTask(zdjeciePreviewImageView).execute(photoUrl);
        }
        Log.d(TAG, "onCreate: user.uid: "+user.uid);
        // getUser_2 only starts an asynchronous read. The form is written back once the read has
        // filled it, so the stored record is not overwritten with the defaults.
        getUser_2();

        Log.d(TAG, "setupAfterLogin: Adding rotate and x buttons.");
        Button imageCloseButton = (Button)findViewById(R.id.imageCloseButton);
        imageCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The files stay on disk, but with the flag false sendClick2 does not set
                // hasImage.
                zdjecieDodane = false;
                zdjeciePreviewImageView.setImageBitmap(null);
            }
        });
        Button imageRotateButton = (Button)findViewById(R.id.imageRotateButton);
        imageRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click rotates the saved original by 90 degrees and writes the result back
                // as the new original, so four clicks return the starting image. The upload and
                // thumbnail files are rebuilt from the rotated bitmap each time.
                if (zdjecieDodane) {
                    File imageFile = new File(getFilesDir(), Anons.UPLOAD_IMAGE_FILE);
                    File thumbnailFile = new File(getFilesDir(), Anons.UPLOAD_THUMBNAIL_FILE);
                    File originalBitmapFile = new File(getFilesDir(), SelectPicture.originalBitmapFileString);
                    Log.d(TAG, "onClick: originalBitmapFile: "+originalBitmapFile);
                    if (originalBitmapFile.exists()) {
                        Log.d(TAG, "onClick: originalBitmapFile exists.");
                        Bitmap bm = Rozne.RotateBitmap(Rozne.fileToBitmap(originalBitmapFile), 90);
                        zdjeciePreviewImageView.setImageBitmap(bm);
                        bitmapToFiles(bm, imageFile, thumbnailFile);
                        Rozne.bitmapToFile(bm, originalBitmapFile, false);
                    } else {
                        Log.d(TAG, "onClick: originalBitmapFile does not exist.");
                    }
                }
            }
        });

        // The count listener is attached only once uid is known, because the list path is built
        // from user.
        if (user.uid != null && FirebaseDatabase.getInstance() != null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
            String dbRefAnonsListString = user.getDatabaseReferenceString(User.DatabaseReferenceType.USER_ANONSE_LIST);
            dbRefAnonsList = mDatabase.child(dbRefAnonsListString);
            // Reset before attaching, because the listener replays every existing child and would
            // otherwise add to an old count.
            liczba_anons = 0;
            dbRefAnonsList.addChildEventListener(liczbaAnonsListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    liczba_anons++;
                }
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    liczba_anons--;
                }
                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }


    /**
     * Makes sure both target files exist before selectPicture writes into them. createNewFile
     * leaves an existing file untouched, and a failure is only printed. The flag is set here,
     * before any picture is chosen.
     */
    public void dodajZdjecie (View view) {

        File imageFile = new File(getFilesDir(), Anons.UPLOAD_IMAGE_FILE);
        File thumbnailFile = new File(getFilesDir(), Anons.UPLOAD_THUMBNAIL_FILE);
        Log.d(TAG, "dodajZdjecie: imageFile: "+imageFile);
        Log.d(TAG, "dodajZdjecie: thumbnailFile: "+thumbnailFile);
        try {
            imageFile.createNewFile();
            thumbnailFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        zdjecieDodane = true;

        // Let the user take or pick the picture
        selectPicture(zdjeciePreviewImageView, imageFile, thumbnailFile);

        Toast.makeText(this, R.string.zdjecieZostanieOpublikowanePoAkceptacji, Toast.LENGTH_LONG).show();
    }



    /**
     * Click handler for send. With an ad loaded, the send waits for onAdClosed; otherwise it runs
     * at once.
     */
    public void sendClick (View view) {

        Log.d(TAG, "sendClick: user: "+user);
        if (mInterstitialAd.isLoaded()) {
            Log.d(TAG, "sendClick: REKLAMA");
            sendClickView = view;
            mInterstitialAd.show();
        } else {
            Log.d(TAG, "sendClick: BRAK REKLAMY");
            sendClick2(view);
        }


    }

    /**
     * Order of checks: first the limit (liczba_anons of 10 or more shows a message), then sign-in
     * (it starts login and sends nothing), and only then the send.
     */
    public void sendClick2 (View view) {

        Log.d(TAG, "sendClick: user: "+user);
        Log.d(TAG, "sendClick: user.uid: "+user.uid);

        if (liczba_anons > 9) {
            Toast.makeText(this, R.string.max10ogloszen, Toast.LENGTH_LONG).show();
        } else if (auth.getCurrentUser() == null) {
            Log.d(TAG, "onCreate: login.");
            Login.login(this);
        } else {
            user.uid = auth.getCurrentUser().getUid();
            Log.d(TAG, "onCreate: user.uid: "+user.uid);
            // Writes the current form to the stored profile before the Anons is built.
            sendUser();
            Anons anons = new Anons(
                    user.uid,
                    user.imie,
                    user.wiek,
                    "",
                    user.email,
                    user.telefon,
                    "",
                    user.panstwo,
                    user.region,
                    user.miasto,
                    false
            );
            // The constructor's values from user are replaced by the form's current contents, so
            // the Anons matches what is on screen. panstwo always comes from the default_panstwo
            // resource.
            anons.imie = imieEditText.getText().toString();
            anons.wiek = wiekNumberPicker.getValue();
            anons.email = emailEditText.getText().toString();
            anons.telefon = telefonEditText.getText().toString();
            anons.panstwo = this.getResources().getString(R.string.default_panstwo);
            anons.region = regionButton.getText().toString();
            anons.miasto = miastoButton.getText().toString();
            anons.kategoria = kategoriaButton.getText().toString();
            anons.text = ((EditText)findViewById(R.id.twojeOgloszenieEditText)).getText().toString();

            Log.d(TAG, "sendClick: sending anons: " + anons);
            Log.d(TAG, "sendClick: user.uid: " + user.uid);
            Log.d(TAG, "sendClick: anons.kategoria: " + anons.kategoria);
            Log.d(TAG, "sendClick: anons.region: " + anons.region);
            Log.d(TAG, "sendClick: anons.miasto: " + anons.miasto);

            // view must be a Button. It is disabled and relabelled until the outcome, to stop a
            // second send, and its old label is kept for restoring.
            final Button buttonView = (Button) view;
            view.setClickable(false);
            final String viewText = (String) buttonView.getText();
            buttonView.setText(R.string.wysylam);

            // The flag is consumed here so the image is not attached to a later send. A failed
            // upload sets it again, so a retry sends the image.
            if (zdjecieDodane) {
                anons.hasImage = true;
                zdjecieDodane = false;
                Log.d(TAG, "sendClick: zdjecie dodane.");
            }
            final Activity activity = this;
            // A null task means there was nothing to wait for. The Anons is then treated as sent
            // and the form closes at once.
            UploadTask uploadTask = anons.sendAnons(this);
            if (uploadTask != null) {
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Gives the image back to the form and re-enables the button, so the user
                        // can retry with the same picture.
                        zdjecieDodane = anons.hasImage;
                        buttonView.setClickable(true);
                        buttonView.setText(viewText);
                        Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Toast.makeText(activity, R.string.ogloszenieWyslane, Toast.LENGTH_SHORT).show();
                        // The form closes only after a successful upload.
                        activity.finish();
                    }
                });
            } else {
                buttonView.setClickable(true);
                buttonView.setText(viewText);
                Toast.makeText(this, R.string.ogloszenieWyslane, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    /**
     * All three pickers open WybierzMiasto. The "cowybieram" extra selects category or region, and
     * the city picker sends no extra. Each result comes back in the "wynik" extra to
     * onActivityResult.
     */
    public void wybierzMiasto (View view) {
        Intent wybierzMiastoIntent = new Intent(this, WybierzMiasto.class);
        startActivityForResult(wybierzMiastoIntent, RC_WYBIERZ_MIASTO);
    }

    public void wybierzKategorie (View view) {
        Intent wybierzKategorieIntent = new Intent(this, WybierzMiasto.class);
        wybierzKategorieIntent.putExtra("cowybieram","KATEGORIA");
        startActivityForResult(wybierzKategorieIntent, RC_WYBIERZ_KATEGORIE);
    }

    public void wybierzRegion (View view) {
        Intent wybierzRegionIntent = new Intent(this, WybierzMiasto.class);
        wybierzRegionIntent.putExtra("cowybieram","REGION");
        startActivityForResult(wybierzRegionIntent, RC_WYBIERZ_REGION);
    }



    /**
     * Copies every form field into user and writes it with sendUserInfo. An empty name or email
     * falls back to firstUser. Without a uid nothing is written.
     */
    private void sendUser() {
        Log.d(TAG, "sendUser: user: "+user);
        Log.d(TAG, "sendUser: user.uid: "+user.uid);
        if (user.uid != null) {
            Log.d(TAG, "sendUser: user.uid: "+user.uid);
            mDatabase = FirebaseDatabase.getInstance().getReference();
            user.region = regionButton.getText().toString();
            user.miasto = miastoButton.getText().toString();
            user.imie = imieEditText.getText().toString();
            if (user.imie.equals("")) { user.imie = firstUser.imie; }
            user.wiek = wiekNumberPicker.getValue();
            user.email = emailEditText.getText().toString();
            if (user.email.equals("")) { user.email = firstUser.email; }
            user.telefon = telefonEditText.getText().toString();
            user.sendUserInfo();

        } else {
            Log.d(TAG, "sendUser: error");
        }
    }


    /**
     * Takes the uid from Login.getUid if it is still unset, fills firstUser from the signed-in
     * account, then starts a single asynchronous read that userListener handles.
     */
    private void getUser_2() {
        Log.d(TAG, "getUser: user.uid: "+user.uid);
        if (user.uid == null) { user.uid = Login.getUid(); }
        Log.d(TAG, "getUser: user.uid: "+user.uid);
        if (user.uid != null) {
            Log.d(TAG, "getUser: user: "+user);
            FirebaseUser fbUser = null;
            if (FirebaseAuth.getInstance() != null) {
                fbUser = FirebaseAuth.getInstance().getCurrentUser(); }
            if (fbUser != null) {
                firstUser.email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
                firstUser.imie = fbUser.getDisplayName();
                // The display name is cut to its first word, so "Alex Smith" becomes "Alex".
                if (firstUser.imie != null && firstUser.imie.contains(" ")) {
                    firstUser.imie = firstUser.imie.substring(0, firstUser.imie.indexOf(" "));
                }
            }
            mDatabase = FirebaseDatabase.getInstance().getReference();
            dbRef = user.getUserDatabaseReference(mDatabase);
            dbRef.addListenerForSingleValueEvent(userListener);
        } else {
            Log.d(TAG, "getUser: error");
        }
    }


    /**
     * Downloads the account photo and saves it as the upload image, the thumbnail and the original
     * that rotation works from. Then marks the image as added. A failed download changes nothing.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        File imageFile = new File(getFilesDir(), Anons.UPLOAD_IMAGE_FILE);
        File thumbnailFile = new File(getFilesDir(), Anons.UPLOAD_THUMBNAIL_FILE);

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // The stream is closed by try-with-resources. Any failure, including a bad URL, leaves
            // bitmap null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e));
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A failed download leaves the form without a picture.
            if (result == null) return;
            Rozne.bitmapToFile(result, imageFile);
            Rozne.bitmapToFile(result, thumbnailFile);

            // Points the originalBitmapFile field at the file that the rotate button reads.
            originalBitmapFile = new File(getFilesDir(), originalBitmapFileString);
            try {
                originalBitmapFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Rozne.bitmapToFile(result, originalBitmapFile, false);

            bmImage.setImageBitmap(result);
            zdjecieDodane = true;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker result is applied only when data and "wynik" are present, so a cancelled picker
        // leaves the button text unchanged.
        if (requestCode == RC_WYBIERZ_MIASTO && data != null) {
            String miasto = data.getStringExtra("wynik");
            if (miasto != null) {
                miastoButton.setText(miasto);
            }

        } else if (requestCode == RC_WYBIERZ_KATEGORIE && data != null) {
            String kategoria = data.getStringExtra("wynik");
            if (kategoria != null) {
                kategoriaButton.setText(kategoria);
            }

        } else if (requestCode == RC_WYBIERZ_REGION && data != null) {
            String region = data.getStringExtra("wynik");
            if (region != null) {
                regionButton.setText(region);
            }

        } else if (requestCode == Login.RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            // Successfully signed in
            if (resultCode == RESULT_OK) {
                setupAfterLogin();
                user.uid = auth.getCurrentUser().getUid();
                getUser_2();
                return;
            } else {
                if (response != null) {
                    Log.d(TAG, "onActivityResult: login error.");
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // The count listener attached in setupAfterLogin goes with the form.
        if (dbRefAnonsList != null) dbRefAnonsList.removeEventListener(liczbaAnonsListener);
        super.onDestroy();
    }

    /**
     * Starts loading a fresh ad. isLoaded in sendClick turns true only once that load has
     * finished.
     */
    private void requestNewInterstitial() {
        Log.d(TAG, "requestNewInterstitial: ");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }


}
