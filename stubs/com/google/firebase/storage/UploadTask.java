// Stand-in for a Firebase Storage upload (see StorageTask).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }
}
