// Stand-in for a Firebase Storage task (see FirebaseStorage): the transfer is done when the task
// is made; its outcome reaches each listener through the main looper unless the task is
// cancelled first.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class StorageTask<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private T result;
    private Exception exception;
    private boolean cancelled = false;

    void succeed(T result) {
        this.result = result;
    }

    void fail(Exception exception) {
        this.exception = exception;
    }

    public StorageTask<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && exception == null) listener.onSuccess(result);
            }
        });
        return this;
    }

    public StorageTask<T> addOnFailureListener(final OnFailureListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && exception != null) listener.onFailure(exception);
            }
        });
        return this;
    }

    public boolean cancel() {
        cancelled = true;
        return true;
    }
}
