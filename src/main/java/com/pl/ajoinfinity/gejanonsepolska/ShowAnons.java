/*
 * Shows one ad received as the "anons" intent extra, in one of three modes given by the
 * "typStrony" extra. The mode decides which control groups are visible: viewer mode with contact
 * buttons, owner mode with delete, and admin mode with image moderation. In viewer mode, admin
 * controls appear only when a test write to admin/checkadmin succeeds. After the mode switch, the
 * text fields are filled, the image downloads start when the ad has one, and click handlers are
 * set for email, dialing, SMS, deleting the ad and the admin actions.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

public class ShowAnons extends AppCompatActivity {

    private static final String TAG = "ShowAnons";

    /**
     * Passed between screens as a serializable extra and also given to AnonseAdapter and
     * ImageFile.
     */
    enum TypStrony {
        SHOW_ANONS,
        USUN_ZMIEN_ANONS,
        ADMIN
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_anons);
        // The ad must be present, because it is dereferenced below without a check.
        Anons anons = (Anons) getIntent().getSerializableExtra("anons");
        final ImageView hasImageImageView = (ImageView) findViewById(R.id.hasImageImageView);


        TypStrony typStrony = (TypStrony) getIntent().getSerializableExtra("typStrony");
        Log.d(TAG, "onCreate: typStrony: " + typStrony);

        // The typStrony extra must be present; a switch on a null enum throws
        // NullPointerException.
        switch (typStrony)
        {
            case SHOW_ANONS:
                findViewById(R.id.usunZmienLinearLayout).setVisibility(View.GONE);
                findViewById(R.id.zadzwonSmsEmailLinearLayout).setVisibility(View.VISIBLE);

                // check if user is admin. if yes, display option
                if (FirebaseDatabase.getInstance() != null) {
                    DatabaseReference mDatabase;
                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    DatabaseReference checkAdmin = mDatabase.child("admin/checkadmin");
                    // The success of this write is the only signal used to reveal the admin
                    // controls; on failure they stay hidden.
                    checkAdmin.setValue(1).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            findViewById(R.id.usunZmienLinearLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.akceptujZdjecieButton).setVisibility(View.VISIBLE);
                            findViewById(R.id.AkceptujAnonsButton).setVisibility(View.VISIBLE);
                            findViewById(R.id.publish_status).setVisibility(View.VISIBLE);
                        }
                    });
                }

                break;
            case USUN_ZMIEN_ANONS:
                findViewById(R.id.usunZmienLinearLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.zadzwonSmsEmailLinearLayout).setVisibility(View.GONE);
                break;
            case ADMIN:
                findViewById(R.id.usunZmienLinearLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.zadzwonSmsEmailLinearLayout).setVisibility(View.GONE);
                findViewById(R.id.usunZdjecieButton).setVisibility(View.VISIBLE);
                findViewById(R.id.akceptujZdjecieButton).setVisibility(View.VISIBLE);


                ImageView thumbnailImageView =  (ImageView)findViewById(R.id.thumbnailAdmin);
                thumbnailImageView.setVisibility(View.VISIBLE);
                // Admin mode also loads the thumbnail into its own view, with the ImageFile
                // flagged ADMIN.
                ImageFile thumbnailImagefile = new ImageFile(anons, this, Anons.FileType.SERVER_THUMBNAIL_FILE);
                thumbnailImagefile.typStrony = TypStrony.ADMIN;
                thumbnailImagefile.downloadToImageView(thumbnailImageView, FirebaseStorage.getInstance().getReference());

                break;
            // Reached only by a constant added to TypStrony later; it falls back to the viewer
            // layout.
            default:
                Log.e(TAG, "onCreate: wrong typStrony: " + typStrony);
                findViewById(R.id.usunZmienLinearLayout).setVisibility(View.GONE);
                findViewById(R.id.zadzwonSmsEmailLinearLayout).setVisibility(View.VISIBLE);
                break;
        }


        Log.d(TAG, "onCreate: wiek: " + anons.getWiek());
        Log.d(TAG, "onCreate: text: " + anons.getText());
        Log.d(TAG, "onCreate: timestamp: " + anons.getTimestamp());
        // Set text

        ((TextView) findViewById(R.id.anonsImieTextView)).setText(anons.imie);
        ((TextView) findViewById(R.id.wiekTextView)).setText(String.valueOf(anons.getWiek()) + " lat");
        ((TextView) findViewById(R.id.telefonTextView)).setText(anons.telefon);
        ((TextView) findViewById(R.id.emailTextView)).setText(anons.email);
        ((TextView) findViewById(R.id.anonsTextTextView)).setText(anons.text);
        ((TextView) findViewById(R.id.kategoriaTextView)).setText(anons.kategoria);
        // "dowolne" and "dowolny" mean no specific place, so the view keeps its layout text;
        // calling equals on the literal also tolerates a null field.
        if(!"dowolne".equals(anons.miasto))
        {
            ((TextView) findViewById(R.id.miastoTextView)).setText(anons.miasto);
        }
        if(!"dowolny".equals(anons.region))
        {
            ((TextView) findViewById(R.id.regionTextView)).setText(anons.region);
        }


        ((TextView) findViewById(R.id.anonsTimeTextView)).setText(AnonseAdapter.timestampToString(anons.getTimestamp()));

        // Set button functions
        findViewById(R.id.btnSendEmail).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a mailto intent to the ad's address with a subject from resources
                        // and an empty body, offered through a chooser.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", anons.getEmail(), null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.odpowiedzNaOgloszenie));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        ShowAnons.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.wyslijEmail)));
                    }
                });

        findViewById(R.id.btnPhone).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri number = Uri.fromParts("tel", anons.telefon, null);
                        // ACTION_DIAL only fills in the number in the dialer and places no call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(number);
                        startActivity(callIntent);
                    }
                });

        // SEND SMS
        findViewById(R.id.btnSendSMS).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", anons.telefon, null));
                        startActivity(sendIntent);
                    }
                });

        if (anons.hasImage)
        {
            // Both downloads target the same ImageView; only the full-image file is flagged ADMIN
            // in admin mode.
            ImageFile thumbnailImageFile = new ImageFile(anons, this, Anons.FileType.SERVER_THUMBNAIL_FILE);
            ImageFile imageFile = new ImageFile(anons, this, Anons.FileType.SERVER_IMAGE_FILE);
            if(typStrony == TypStrony.ADMIN) {imageFile.typStrony=TypStrony.ADMIN;}


            final ImageView imageView = (ImageView) findViewById(R.id.photoImageView);

            thumbnailImageFile.downloadToImageView(imageView, FirebaseStorage.getInstance().getReference());
            imageFile.downloadToImageView(imageView, FirebaseStorage.getInstance().getReference());

            // Click to next activity
            final Context context = this;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the picture opens showPicture with the same ad.
                    Intent showPicture = new Intent(context, showPicture.class);
                    showPicture.putExtra("anons", anons);
                    startActivity(showPicture);
                }
            });
        }

        // Hide if no img
        if (anons.hasImage)
        {
            hasImageImageView.setVisibility(View.VISIBLE);
            findViewById(R.id.fotoCzekaNaAkceptacjeTextView).setVisibility(View.VISIBLE);
        } else {
            hasImageImageView.setVisibility(View.GONE);
            findViewById(R.id.fotoCzekaNaAkceptacjeTextView).setVisibility(View.GONE);
        }

        // Deleting the picture removes both server files and the pending image request, then
        // closes the screen; accepting publishes it and clears the request but leaves the screen
        // open.
        if(typStrony == TypStrony.ADMIN)
                {
                    Log.d(TAG, "onCreate: ADMIN");
                    final Context context = this;
                    findViewById(R.id.usunZdjecieButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "onClick: AdminClick. aid: " + anons.aid);
                            anons.deleteFile(context, Anons.FileType.SERVER_IMAGE_FILE);
                            anons.deleteFile(context, Anons.FileType.SERVER_THUMBNAIL_FILE);
                            anons.removeImagePublicRequest();
                            ((Activity) context).finish();
                        }
                    });

                    findViewById(R.id.akceptujZdjecieButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            anons.publishImage(context);
                            anons.removeImagePublicRequest();
                        }
                    });
                }

        // This is the activity itself, so the casts to Activity before finish hold.
        final Context context = this;

        // Mozna usunac nawet jesli istnieje prosba do Admina o zatwierdzenie zdjecia
        findViewById(R.id.usunAnonsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the ad from the user's list, deletes it, and drops it from the admin
                // list before closing.
                anons.delAnonsFromUserAnonsList();
                anons.deleteAnons(context);
                anons.removeFromAdminList(context);
                Toast.makeText(context, R.string.anonsUsuniety, Toast.LENGTH_SHORT).show();
                ((Activity) context).finish();
            }
        });



        // CZY ADMIN AKCEPTUJE CZY NIE ANONS
        String public_status = "NULL";
        // A missing status is shown as the text "NULL".
        if (anons.PUBLISH_STATUS != null)
        {
            public_status = anons.PUBLISH_STATUS;
        }
        Log.d(TAG, "onCreate: anons: " + anons);
        ((TextView)findViewById(R.id.publish_status)).setText("public? " + public_status);
        // In viewer mode this button appears only after the admin check succeeds; it publishes the
        // ad, removes it from the admin list and closes the screen.
        findViewById(R.id.AkceptujAnonsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anons.publish_anons(context);
                anons.removeFromAdminList(context);
                ((Activity) context).finish();
            }
        });
    }
}
