package com.pl.ajoinfinity.gejanonsepolska;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;

import java.io.File;

/**
 * One of an Anons' server image files. It is downloaded into getFilesDir() under its server name,
 * where AnonseAdapter looks for thumbnails and Anons.publishImage reads it back.
 */
public class ImageFile {
    private static final String TAG = "ImageFile";

    Anons anons;
    Context context;
    Anons.FileType fileType;
    /**
     * ADMIN reads the NOT_PUBLISHED folder, every other page the PUBLISHED one.
     */
    ShowAnons.TypStrony typStrony = ShowAnons.TypStrony.SHOW_ANONS;

    public ImageFile(Anons anons, Context context, Anons.FileType fileType) {
        this.anons = anons;
        this.context = context;
        this.fileType = fileType;
    }

    public StorageTask downloadToImageView(final ImageView imageView, StorageReference root) {
        String fileName = anons.getFileName(fileType);
        Anons.PublicStatus publicStatus = (typStrony == ShowAnons.TypStrony.ADMIN) ? Anons.PublicStatus.NOT_PUBLISHED : Anons.PublicStatus.PUBLISHED;
        final File localFile = new File(context.getFilesDir(), fileName);
        StorageReference imageRef = root.child(anons.getImageStorageString(fileName, publicStatus));
        Log.d(TAG, "downloadToImageView: imageRef: " + imageRef);
        return imageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                imageView.setImageBitmap(Rozne.fileToBitmap(localFile));
            }
        });
    }
}
