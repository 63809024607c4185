/*
 * Hashes a file's bytes with MD5 and returns the digest as a hex string.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content hash used to name the image files on the server.
 */
public class MD5 {
    private static final String TAG = "MD5";

    /**
     * Returns 32 lowercase hex digits, or null when the file cannot be read.
     */
    public static String calculateMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            try {
                // The file is streamed in 8 KB chunks, so large images are never read into memory
                // whole.
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of file, which ends the loop.
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                // Closing in finally releases the file even when a read throws.
                is.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // "%02x" pads each byte to two digits, so 0x0a becomes "0a" rather than "a"; the
                // 16 digest bytes always give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.e(TAG, "calculateMD5: " + e);
            return null;
        }
    }
}
