/*
 * Lets the user pick a photo from the camera or the gallery and writes the result into three
 * files: a fixed-name original in the app's files directory, the resized destination file, and its
 * thumbnail. The thumbnail is then shown in the preview view. selectPicture must run first,
 * because it stores the target files and the preview view that the result handlers write to. When
 * the permission check fails on a dialog click, the remembered choice in userChoosenTask is
 * resumed from onRequestPermissionsResult after a grant. Results come back through
 * onActivityResult, keyed by the two request codes.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class SelectPicture extends AppCompatActivity{
    private static final String TAG = "SelectPicture";
    /**
     * The camera writes its full-size output here; it is recreated on each dialog click and after
     * a permission grant.
     */
    File destinationFileTemp;
    /**
     * A fixed name, so every selection overwrites the same original file.
     */
    static String originalBitmapFileString = "originalBitmapFile.bmp";
    File originalBitmapFile;
    File destinationFile;
    File destinationThumbnailFile;
    static final int MAX_FILE_SIZE = 200000;


    /**
     * Request codes that let onActivityResult tell camera results from gallery results.
     */
    int RC_REQUEST_CAMERA = 200;
    int RC_SELECT_FILE = 201;
    /**
     * The exact dialog label of the last choice, matched by string in onRequestPermissionsResult
     * to decide which intent to start.
     */
    String userChoosenTask;
    ImageView picPreview;

    /**
     * It has to run on a live activity, because getFilesDir and the dialog need its context.
     */
    public void selectPicture(ImageView picPreview_arg, File destinationFile_arg, File destinationThumbnailFile_arg)
    {
        // These targets must be stored before any result arrives, since both result handlers write
        // to them.
        picPreview = picPreview_arg;

        destinationThumbnailFile = destinationThumbnailFile_arg;
        destinationFile = destinationFile_arg;

        originalBitmapFile = new File(getFilesDir(), originalBitmapFileString);
        try {
            // createNewFile simply returns false if the file already exists; an IOException is
            // only logged.
            originalBitmapFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final CharSequence[] items = { "Take Photo", "Choose from Library", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // When this is false, no intent starts from this click; after a grant,
                // onRequestPermissionsResult for request code 123 starts it.
                boolean result= Rozne.checkPermission(SelectPicture.this);

                // create targetFile (file where picture will be stored)
                try {
                    // Runs for every item, Cancel included; if it fails, Take Photo does nothing,
                    // while the gallery, which does not use this file, still works.
                    destinationFileTemp = Rozne.createTemporaryFile(".tmp", ".jpg");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Labels are compared as text, so any change to the items array must be matched
                // here and in onRequestPermissionsResult.
                if (items[item].equals("Take Photo")) {
                    userChoosenTask = "Take Photo";
                    Log.d(TAG, "onClick: take photo");
                    if (result && destinationFileTemp != null)
                    {
                        cameraIntent();
                    }
                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask = "Choose from Library";
                    Log.d(TAG, "onClick: library");
                    if (result)
                        galleryIntent();
                } else if (items[item].equals("Cancel")) {
                    Log.d(TAG, "onClick: cancel");
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Uruchamia aparat, zdjecie zapisywane jest do destinationFileTemp.
     */
    private void cameraIntent(){
        Log.d(TAG, "cameraIntent: destinationFileTemp: "+destinationFileTemp);
        Log.d(TAG, "cameraIntent: Uri.fromFile destinationFileTemp: "+Uri.fromFile(destinationFileTemp));

        // usun pliki, jesli istnieja

        if(destinationFileTemp.exists())
            destinationFileTemp.delete();

        // Deleting the old thumbnail means a cancelled capture leaves no earlier preview file
        // behind.
        if(destinationThumbnailFile.exists())
            destinationThumbnailFile.delete();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image into the file, which is why
        // onCaptureImageResult reads the file instead of the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destinationFileTemp));
        startActivityForResult(intent, RC_REQUEST_CAMERA);
    }

    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT with any image type; the picked image's Uri comes back in
        // data.getData().
        startActivityForResult(Intent.createChooser(intent, "Select File"),RC_SELECT_FILE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: SelectPicture.");
        switch (requestCode) {
            case 123:
                // A permission result that arrives without a dialog choice is ignored; an empty
                // grantResults counts as a denial.
                if (userChoosenTask != null)
                {
                    if(grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // create targetFile (file where picture will be stored)
                        try {
                            destinationFileTemp = Rozne.createTemporaryFile(".tmp", ".jpg");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (userChoosenTask.equals("Take Photo") && destinationFileTemp != null) {
                            cameraIntent();
                        } else if (userChoosenTask.equals("Choose from Library")) {
                            galleryIntent();
                        }
                    }
                }

                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, leaving the files as they were.
        if(resultCode == RESULT_OK){
            if (requestCode == RC_SELECT_FILE) {
                onSelectFromGalleryResult(data);
            }
            else if (requestCode == RC_REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }



    private void onCaptureImageResult(Intent data) {
        Log.d(TAG, "onCaptureImageResult: 1 destinationfile size: " + destinationFileTemp.length());
        Bitmap bm = Rozne.fileToBitmap(destinationFileTemp);

        // Downscale if too big
        if(bm.getWidth() > 1080)
        {
            bm= Rozne.resizeBitmap(bm);
        }

        Rozne.bitmapToFile(bm, originalBitmapFile, false);
        Rozne.bitmapToFile(bm, destinationFile);
        // The thumbnail is derived from the written destination file, not from the bitmap in
        // memory.
        Rozne.imageToThumbnail(destinationFile, destinationThumbnailFile);

        Log.d(TAG, "onCaptureImageResult: 2 destinationfile size: " + destinationFile.length());
        picPreview.setImageBitmap(Rozne.fileToBitmap(destinationThumbnailFile));
    }

    /**
     * Unlike the camera path, this static helper always resizes, then writes the file and builds
     * the thumbnail from the resized bitmap.
     */
    public static void bitmapToFiles(Bitmap bm, File file, File thumbnail)
    {
        Bitmap bitmap = Rozne.resizeBitmap(bm);
        // save resized bitmap
        Rozne.bitmapToFile(bitmap, file);

        // create thumbnail
        Rozne.bitmapToThumbnail(bitmap, thumbnail);
    }


    private void onSelectFromGalleryResult(Intent data) {
        Log.d(TAG, "onSelectFromGalleryResult: ...");
        if (data != null) {
            try {
                // Gallery images are always resized, with no width check.
                Bitmap bm = Rozne.resizeBitmap(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData()));
                Rozne.bitmapToFile(bm, originalBitmapFile,false);
                Rozne.bitmapToThumbnail(bm, destinationThumbnailFile);
                Rozne.bitmapToFile(bm, destinationFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs even when data is null or loading failed, so the preview shows whatever the
        // thumbnail file already holds.
        picPreview.setImageBitmap(Rozne.fileToBitmap(destinationThumbnailFile));
    }

}
