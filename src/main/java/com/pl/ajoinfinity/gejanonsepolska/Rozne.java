package com.pl.ajoinfinity.gejanonsepolska;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap and file helpers shared by the picture screens.
 */
public class Rozne {
    private static final String TAG = "Rozne";
    static final int THUMBNAIL_WIDTH = 200;

    public static Bitmap fileToBitmap(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Writes a JPEG, lowering the quality until it fits in SelectPicture.MAX_FILE_SIZE bytes.
     */
    public static void bitmapToFile(Bitmap bitmap, File file) {
        bitmapToFile(bitmap, file, true);
    }

    /**
     * compress false writes it lossless, so an original can be rewritten without losing quality.
     */
    public static void bitmapToFile(Bitmap bitmap, File file, boolean compress) {
        int quality = 90;
        try {
            do {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(compress ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
                out.close();
                quality -= 10;
            } while (compress && file.length() > SelectPicture.MAX_FILE_SIZE && quality > 0);
        } catch (IOException e) {
            Log.e(TAG, "bitmapToFile: " + e);
        }
    }

    /**
     * Scales to 1080 px wide, keeping the proportions.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        return scaleToWidth(bitmap, 1080);
    }

    private static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void bitmapToThumbnail(Bitmap bitmap, File thumbnail) {
        bitmapToFile(scaleToWidth(bitmap, THUMBNAIL_WIDTH), thumbnail);
    }

    public static void imageToThumbnail(File image, File thumbnail) {
        bitmapToThumbnail(fileToBitmap(image), thumbnail);
    }

    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Asks for storage reading with request code 123 when it is not granted yet;
     * SelectPicture.onRequestPermissionsResult answers it.
     */
    public static boolean checkPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        return false;
    }

    /**
     * A new file in shared storage, where the camera app can write.
     */
    public static File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = new File(Environment.getExternalStorageDirectory(), ".temp");
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new IOException("cannot create " + tempDir);
        }
        return File.createTempFile(part, ext, tempDir);
    }
}
