/*
 * An ad that extends User and is written as a whole object to several Firebase Realtime Database
 * paths, with its pictures going to Firebase Storage. sendAnons is the central path. It names the
 * server image files after hashes of the local upload files, and writes the ad to the user's list,
 * which assigns aid on the first send. It then writes the user's last-ad slot, the admin list and
 * eight region/city/category paths, and finally uploads the images and files an image request.
 * Delete and publish modes reuse the same path builder, so they must run with the same aid,
 * region, miasto, kategoria and AppConfig.currentCountry as the original send.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public class Anons extends User implements Serializable {
    // uid, imie, wiek, email, telefon, region, miasto
    private static final String TAG = "Anons";
    protected String text;
    protected String kategoria;
    public boolean hasImage;
    private Bitmap bitmap = null;

    public String aid;

    public String serverImageFile;
    public String serverThumbnailFile;

    /**
     * Stored values of PUBLISH_STATUS; sendAnons in publish mode writes PUBLISHED into each path's
     * PUBLISH_STATUS child.
     */
    static final String PUBLISHED = "p";
    static final String UNPUBLISHED = "u";

    public String PUBLISH_STATUS = UNPUBLISHED;
    static final String UNCLEAR_PUBLISH_STATUS = null;

    /**
     * Path prefix recorded in every build except ADMIN, where it is read back to rebuild this ad's
     * paths.
     */
    public String anons_country = null;

    /**
     * Holds no connection until requestImagePublic, removeImagePublicRequest, sendAnons or one of
     * the user-list methods assigns it. removeFromAdminList uses it without assigning it.
     */
    private transient DatabaseReference mDatabase;
    /**
     * Set once per send in sendAnons before aid is generated, so it also fixes the ordering prefix
     * of aid.
     */
    private long timestamp;

    public Anons() {}

    public Anons(String uid, String imie, int wiek, String text, String email, String telefon, String kategoria, String panstwo, String region, String miasto, boolean hasImage) {
        this.uid = uid;
        this.imie = myTrim(imie);
        this.wiek = wiek;
        this.email = myTrim(email);
        this.telefon = myTrim(telefon);
        this.panstwo = myTrim(panstwo);
        this.region = myTrim(region);
        this.miasto = myTrim(miasto);
        this.kategoria = myTrim(kategoria);
        this.text = myTrim(text);
        this.hasImage = hasImage;
        // Every ad built here starts unpublished; sendAnons may switch it to PUBLISHED when the
        // text is blank.
        this.PUBLISH_STATUS = Anons.UNPUBLISHED;
    }

    public Bitmap dajBitmap() {
        return bitmap;
    }

    public void ustawBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Only the constant name reaches storage paths, because getImageStorageString concatenates the
     * enum, whose toString is not overridden; imageStatus is not used in this class.
     */
    enum PublicStatus {
        PUBLISHED("public"),
        NOT_PUBLISHED("not_public");
        String imageStatus;

        PublicStatus(String imageStatus) {
            this.imageStatus = imageStatus;
        }

    }

    enum FileType {
        SERVER_IMAGE_FILE,
        SERVER_THUMBNAIL_FILE
    }

    public static final String UPLOAD_IMAGE_FILE = "uploadImageFile.jpg";
    public static final String UPLOAD_THUMBNAIL_FILE = "uploadThumbnailFile.jpg";

    /**
     * Returns the server name last set by updateImageFileName, or null if that has not yet run for
     * this type.
     */
    public String getFileName(FileType fileType) {
        Log.d(TAG, "getFileName: fileType: " + fileType);
        String filename = null;
        switch (fileType) {
            case SERVER_IMAGE_FILE: {
                Log.d(TAG, "getFileName: serverImageFile: " + serverImageFile);
                filename = serverImageFile;
                break;
            }
            case SERVER_THUMBNAIL_FILE: {
                Log.d(TAG, "getFileName: serverThumbnailFile: " + serverThumbnailFile);
                filename = serverThumbnailFile;
                break;
            }
            default: {
                Log.e(TAG, "getFileName: wrong fileType: " + fileType);
            }
        }
        return filename;
    }

    private String myTrim(String s) {
        if (s == null)
            return null;
        else
            return s.trim();
    }

    public static String getAdminListDatabaseReferencesString(){
        return "imageRequest";
    }

    /**
     * Writes the whole ad under "imageRequest/<aid>", the node AdminMainActivity lists, so aid
     * must already be assigned.
     */
    public void requestImagePublic() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference imageRequestRef = mDatabase.child(getAdminListDatabaseReferencesString());
        imageRequestRef.child(aid).setValue(this);
    }

    public void removeImagePublicRequest() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference imageRequestRef = mDatabase.child(getAdminListDatabaseReferencesString());
        imageRequestRef.child(aid).setValue(null);
    }

    /**
     * Uploads to the PUBLISHED storage prefix, using a local file that carries the server name in
     * the app's files directory; a missing file is caught in StoreImage, and then that upload is
     * skipped. The request entry is removed whether or not any upload started.
     */
    public void publishImage(Context context) {
        Log.d(TAG, "publishImage: serverImageFile: " + serverImageFile);
        Log.d(TAG, "publishImage: serverThumbnailFile: " + serverThumbnailFile);
        if (serverImageFile != null && !serverImageFile.equals("")) StoreImage(context, serverImageFile, FileType.SERVER_IMAGE_FILE, false, PublicStatus.PUBLISHED);
        if (serverThumbnailFile != null && !serverThumbnailFile.equals("")) StoreImage(context, serverThumbnailFile, FileType.SERVER_THUMBNAIL_FILE, false, PublicStatus.PUBLISHED);
        removeImagePublicRequest();
    }

    public UploadTask sendAnons(Context context) {
        return sendAnons(context, false, false);
    }

    /**
     * Clears all eight region/city/category paths, then the entry in the user's list.
     */
    public void deleteAnons(Context context) {
        sendAnons(context, true, false);
        delAnonsFromUserAnonsList();
    }

    public void publish_anons(Context context){
        sendAnons(context, false, true);
    }

    public UploadTask sendAnons(Context context, boolean deleteAnons, boolean publish_anons) {
        // Text must be non-null. An ad with blank text is marked published straight away;
        // otherwise it keeps the status it already has.
        if (text.trim().equals("")) this.PUBLISH_STATUS = Anons.PUBLISHED;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        Log.d(TAG, "sendAnons: uid: " + uid);
        // Publish mode keeps the existing server names. Delete and plain send recompute them from
        // the local upload files, when hasImage is true.
        if (!publish_anons) {
            updateImageFileName(context, UPLOAD_THUMBNAIL_FILE, FileType.SERVER_THUMBNAIL_FILE);
            updateImageFileName(context, UPLOAD_IMAGE_FILE, FileType.SERVER_IMAGE_FILE);
        }
        if (mDatabase != null && uid != null) {
            timestamp = System.currentTimeMillis();

            // sendAnonsToUserAnonsList has to come before the path loop, because on a first send
            // it assigns aid, which ends every path built below.
            if (!deleteAnons && !publish_anons) {
                sendAnonsToUserAnonsList();
                sendAnonsToUserLastAnons();
                // An admin build does not copy the ad into the admin list.
                if (!AppConfig.currentCountry.equals(AppConfig.ADMIN))
                    sendAnonsToAdminAnonsList(context);
            }

            DatabaseReference anonsDatabaseReference;
            Log.d(TAG, "sendAnons: for?");
            // every combination of "any region / any city / any category" paths
            for (boolean czyRegion : new boolean[] {true, false} )
                for (boolean czyMiasto : new boolean[] {true, false} )
                    for (boolean czyKategoria : new boolean[] {true, false} ) {
                        // Eight writes in total: each flag that is true replaces its field with
                        // the wildcard value. Example: region "R", miasto "M", kategoria "K", with
                        // czyRegion true and the other two false, gives
                        // "<prefix>anonse/dowolny/M/K/<aid>".
                        Log.d(TAG, "sendAnons: for. ");
                        anonsDatabaseReference = mDatabase.child(getAnonsDatabaseReferenceString(context, czyRegion, czyMiasto, czyKategoria));
                        if (deleteAnons) {
                            anonsDatabaseReference.setValue(null);
                        } else if (publish_anons) {
                            Log.d(TAG, "sendAnons: publish_anons: " + publish_anons);
                            // Only the status child changes, so the rest of each stored copy stays
                            // as it was.
                            anonsDatabaseReference.child("PUBLISH_STATUS").setValue(PUBLISHED);
                            Log.d(TAG, "sendAnons: anonsDatabaseReference: " + anonsDatabaseReference);
                            Log.d(TAG, "sendAnons: anonsDatabaseReference.child(publish_status): " + anonsDatabaseReference.child("PUBLISH_STATUS"));
                        } else
                            anonsDatabaseReference.setValue(this);
                        }
            // Images are uploaded only on a plain send. The thumbnail's UploadTask is not kept, so
            // callers can track only the main image upload.
            if (hasImage && !deleteAnons && !publish_anons) {
                Log.d(TAG, "sendAnons: hasImage = true");
                requestImagePublic();
                StoreImage(context, UPLOAD_THUMBNAIL_FILE, FileType.SERVER_THUMBNAIL_FILE);
                return StoreImage(context, UPLOAD_IMAGE_FILE, FileType.SERVER_IMAGE_FILE);
            }
        }
        Log.d(TAG, "sendAnons: mDatabase: " + mDatabase);
        Log.d(TAG, "sendAnons: uid: " + uid);
        // Also reached with no image, in delete or publish mode, and when uid is null.
        return null;
    }

    /**
     * The trailing true forces the "admin_" prefix, the same prefix
     * getAnonsListDatabaseReferencesString uses when the current country is ADMIN.
     */
    private void sendAnonsToAdminAnonsList(Context context) {
        DatabaseReference anonsDatabaseReference;
        anonsDatabaseReference = mDatabase.child(getAnonsDatabaseReferenceString(context, true, true, true, true));
        Log.d(TAG, "sendAnonsToAdminAnonsList: addtoadminlist:" + anonsDatabaseReference);
        anonsDatabaseReference.setValue(this);
    }

    public void removeFromAdminList(Context context) {
        DatabaseReference anonsDatabaseReference;
        anonsDatabaseReference = mDatabase.child(getAnonsDatabaseReferenceString(context, true, true, true, true));
        Log.d(TAG, "sendAnonsToAdminAnonsList: removefromadminlist:" + anonsDatabaseReference);
        anonsDatabaseReference.setValue(null);
    }

    /**
     * Identical file contents give the same server name: the MD5.calculateMD5 result for the local
     * upload file plus ".jpg".
     */
    private void updateImageFileName(Context context, String uploadFileName, FileType fileType) {
        if (hasImage) {
            Log.d(TAG, "updateImageFileName: updating filenames.");
            String serverFileName = MD5.calculateMD5(new File(context.getFilesDir(), uploadFileName)) + "." + "jpg";
            switch (fileType) {
                case SERVER_IMAGE_FILE: {
                    serverImageFile = serverFileName;
                    break;
                }
                case SERVER_THUMBNAIL_FILE: {
                    serverThumbnailFile = serverFileName;
                    break;
                }
                default: {
                    Log.e(TAG, "updateImageFileName: wrong fileType: " + fileType);
                }
            }
            Log.d(TAG, "updateImageFileName: serverFileName: " + serverFileName);
        }
    }

    private UploadTask StoreImage(Context context, String uploadFileName, FileType fileType) {
        return StoreImage(context, uploadFileName, fileType, false);
    }

    public void deleteFile(Context context, FileType fileType) {
        // The upload name is ignored on the delete branch, so any placeholder works.
        StoreImage(context, "bez_znaczenia", fileType, true);
    }

    private UploadTask StoreImage(Context context, String uploadFileName, FileType fileType, boolean deleteFile) {
        return StoreImage(context, uploadFileName, fileType, deleteFile, PublicStatus.NOT_PUBLISHED);
    }
    /**
     * Does nothing and returns null when the chosen server name is null. A delete removes both the
     * given-status copy and the PUBLISHED copy, so a default call clears both storage prefixes.
     */
    private UploadTask StoreImage(Context context, String uploadFileName, FileType fileType, boolean deleteFile, PublicStatus publicStatus) {
        String serverFileName = null;
        switch (fileType) {
            case SERVER_IMAGE_FILE: {
                serverFileName = serverImageFile;
                break;
            }
            case SERVER_THUMBNAIL_FILE: {
                serverFileName = serverThumbnailFile;
                break;
            }
            default: {
                Log.e(TAG, "StoreImage: wrong fileType: " + fileType);
            }
        }
        Log.d(TAG, "StoreImage: uploadFileName: " + uploadFileName);
        Log.d(TAG, "StoreImage: fileType: " + fileType);
        Log.d(TAG, "StoreImage: deleteFile: " + deleteFile);
        Log.d(TAG, "StoreImage: serverFileName: " + serverFileName);

        UploadTask uploadTask = null;
        if (serverFileName != null) {
            StorageReference imageRef = FirebaseStorage.getInstance().getReference(getImageStorageString(serverFileName, publicStatus));
            Log.d(TAG, "StoreImage: imageRef: " + imageRef);
            if (deleteFile) {
                imageRef.delete();
                StorageReference imageRef_tmp = FirebaseStorage.getInstance().getReference(getImageStorageString(serverFileName, PublicStatus.PUBLISHED));
                imageRef_tmp.delete();
            } else {
                InputStream stream = null;
                try {
                    stream = new FileInputStream(new File(context.getFilesDir(), uploadFileName));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Upload starts only when the local file opened; otherwise null is returned.
                if (stream != null) uploadTask = imageRef.putStream(stream);
            }
        }
        return uploadTask;
    }

    /**
     * Example: uid "u1", file "abc.jpg", NOT_PUBLISHED gives "NOT_PUBLISHED/images/u1/abc.jpg".
     * The path uses uid, but it returns null whenever aid is still null.
     */
    public String getImageStorageString(String imageFileName, PublicStatus publicStatus) {
        String result = null;
        if (aid == null) {
            Log.d(TAG, "getImageStorageString: ERROR: aid == null.");
        } else {
            result = publicStatus +  "/images/" + uid + "/" + imageFileName;
        }
        return result;
    }

    public String getAnonsDatabaseReferenceString(Context context, boolean czyRegion, boolean czyMiasto, boolean czyKategoria) {
        return getAnonsDatabaseReferenceString(context, czyRegion, czyMiasto, czyKategoria, false);
    }
    /**
     * region, miasto and kategoria must be non-null; an empty value falls back to the same
     * wildcard as a true flag. Example: country RUSSIA, region "R", miasto "", kategoria "K", all
     * flags false gives "russia_anonse/R/dowolne/K/<aid>".
     */
    public String getAnonsDatabaseReferenceString(Context context, boolean czyRegion, boolean czyMiasto, boolean czyKategoria, boolean sendToAdminList) {
        String tmpRegion = region;
        String tmpMiasto = miasto;
        String tmpKategoria = kategoria;
        if (czyRegion || region.equals("")) tmpRegion = "dowolny";
        if (czyMiasto || miasto.equals("")) tmpMiasto = "dowolne";
        if (czyKategoria || kategoria.equals("")) tmpKategoria = "dowolna";
        String country = "";
        if (AppConfig.currentCountry.equals(AppConfig.UKRAINE)) country = "ukraine_";
        if (AppConfig.currentCountry.equals(AppConfig.RUSSIA)) country = "russia_";
        if (AppConfig.currentCountry.equals(AppConfig.ASEXUALWORLD)) country = "asexualworld_";
        if (AppConfig.currentCountry.equals(AppConfig.KRAKOW)) country = "krakow_";
        if (AppConfig.currentCountry.equals(AppConfig.SPAIN)) country = "spain_";
        if (AppConfig.currentCountry.equals(AppConfig.ARGENTINA)) country = "argentina_";
        if (AppConfig.currentCountry.equals(AppConfig.OTPOLSKA)) country = "OTpolska_";
        // Outside ADMIN the computed prefix is saved into the ad, which then carries it on later
        // writes. In ADMIN the saved prefix is reused, and "error/" stands in when none was saved.
        if (AppConfig.currentCountry.equals(AppConfig.ADMIN))
            country = anons_country;
        else
            anons_country = country;
        if (country == null) country = "error/";
        if (sendToAdminList) country = "admin_";
        return country + "anonse/" + tmpRegion + "/" + tmpMiasto + "/" + tmpKategoria + "/" + aid;
    }

    /**
     * Builds the list path that the per-ad paths sit under: same prefix and wildcards, trailing
     * slash, no aid. The filter fields must be non-null.
     */
    public static String getAnonsListDatabaseReferencesString(Context context, Filter filter){
        Log.d(TAG, "getAnonsListDatabaseReferencesString: filter: region: " + filter.region );
        Log.d(TAG, "getAnonsListDatabaseReferencesString: filter: miasto: " + filter.miasto );
        Log.d(TAG, "getAnonsListDatabaseReferencesString: filter: kategoria: " + filter.kategoria );
        String tmpRegion = filter.region;
        String tmpMiasto = filter.miasto;
        String tmpKategoria = filter.kategoria;
        if (filter.region.equals("")) tmpRegion = "dowolny";
        if (filter.miasto.equals("")) tmpMiasto = "dowolne";
        if (filter.kategoria.equals("")) tmpKategoria = "dowolna";
        String country = "";
        if (AppConfig.currentCountry.equals(AppConfig.UKRAINE)) country = "ukraine_";
        if (AppConfig.currentCountry.equals(AppConfig.RUSSIA)) country = "russia_";
        if (AppConfig.currentCountry.equals(AppConfig.ASEXUALWORLD)) country = "asexualworld_";
        if (AppConfig.currentCountry.equals(AppConfig.KRAKOW)) country = "krakow_";
        if (AppConfig.currentCountry.equals(AppConfig.SPAIN)) country = "spain_";
        if (AppConfig.currentCountry.equals(AppConfig.ARGENTINA)) country = "argentina_";
        if (AppConfig.currentCountry.equals(AppConfig.OTPOLSKA)) country = "OTpolska_";
        if (AppConfig.currentCountry.equals(AppConfig.ADMIN)) country = "admin_";

        String returnString = country + "anonse/" + tmpRegion + "/" + tmpMiasto + "/" + tmpKategoria + "/";
        Log.d(TAG, "getAnonsListDatabaseReferencesString: returnString: " + returnString);
        return returnString;
    }

    public void sendAnonsToUserAnonsList() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        if (mDatabase != null && uid != null) {
            String dbRefAnonsListString = getDatabaseReferenceString(DatabaseReferenceType.USER_ANONSE_LIST);
            DatabaseReference dbRefAnonsList = mDatabase.child(dbRefAnonsListString);
            DatabaseReference dbRefUserAnons;
            // The push key makes aid unique, and the prefix orders it by time. Example: timestamp
            // 1500000000000 gives prefix 98500000000000, and later timestamps give smaller
            // prefixes, so newer ads sort first as strings. Called outside sendAnons with
            // timestamp still 0, the prefix is 100000000000000.
            if (aid == null) {
                dbRefUserAnons = dbRefAnonsList.push();
                // descending time prefix so newer entries sort first
                aid  = String.valueOf(100000000000000L - timestamp) + dbRefUserAnons.getKey();
                dbRefUserAnons.setValue(null);
                dbRefUserAnons = dbRefAnonsList.child(aid);
            } else {
                dbRefUserAnons = dbRefAnonsList.child(aid);
            }
            dbRefUserAnons.setValue(this);
        }
    }
    /**
     * aid must already be set; it is the key being cleared.
     */
    public void delAnonsFromUserAnonsList() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        if (mDatabase != null && uid != null) {
            String dbRefAnonsListString = getDatabaseReferenceString(DatabaseReferenceType.USER_ANONSE_LIST);
            DatabaseReference dbRefAnonsList = mDatabase.child(dbRefAnonsListString);
            dbRefAnonsList.child(aid).setValue(null);
        }
    }
    /**
     * A single slot, overwritten by each send.
     */
    public void sendAnonsToUserLastAnons() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        if (mDatabase != null && uid != null) {
            String dbRefAnonsListString = getDatabaseReferenceString(DatabaseReferenceType.USER_LAST_ANONS);
            DatabaseReference dbRef = mDatabase.child(dbRefAnonsListString);
            dbRef.setValue(this);
        }
    }
    public String getUid() {
        return uid;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public String getText() {
        return text;
    }
    @Override
    public String getEmail() {
        return email;
    }
    @Override
    public String getTelefon() {
        return telefon;
    }
    public String getKategoria() {
        return kategoria;
    }
    @Override
    public String getRegion() {return region;}
    @Override
    public String getMiasto() {return miasto;}

}
