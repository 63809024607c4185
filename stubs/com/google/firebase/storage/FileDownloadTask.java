// Stand-in for a Firebase Storage download to a file (see StorageTask).
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }
}
