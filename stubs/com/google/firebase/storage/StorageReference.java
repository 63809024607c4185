// Stand-in for a Firebase Storage object's reference (see FirebaseStorage).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = (path + "/" + childPath).replaceAll("/+", "/");
        return new StorageReference(joined.startsWith("/") ? joined.substring(1) : joined);
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    public StorageTask<Void> delete() {
        StorageTask<Void> task = new StorageTask<>();
        if (file().delete()) task.succeed(null);
        else task.fail(new FileNotFoundException("Object does not exist: " + path));
        return task;
    }

    /**
     * Unlike Firebase Storage, which transfers in the background, the whole stream is copied to a
     * local file on the calling thread before the task is returned; getFile and delete likewise
     * finish before returning.
     */
    public UploadTask putStream(InputStream stream) {
        UploadTask task = new UploadTask();
        try {
            file().getParentFile().mkdirs();
            copy(stream, new FileOutputStream(file()));
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            copy(new FileInputStream(file()), new FileOutputStream(destination));
            task.succeed(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public String toString() {
        return "gs://stand-in/" + path;
    }
}
