/*
 * Opens the full-size image for one ad received in the intent and shows it once the download
 * finishes.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.firebase.storage.FirebaseStorage;

/**
 * Shows the full image of the ad passed as the Serializable extra "anons".
 */
public class showPicture extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_picture);
        Anons anons = (Anons) getIntent().getSerializableExtra("anons");
        // ImageFile starts with the SHOW_ANONS page, so the image is taken from the published
        // folder, saved under its server name in getFilesDir(), and set on the view only on
        // success.
        ImageFile imageFile = new ImageFile(anons, this, Anons.FileType.SERVER_IMAGE_FILE);
        imageFile.downloadToImageView((ImageView) findViewById(R.id.pictureImageView), FirebaseStorage.getInstance().getReference());
    }
}
