// Stand-in for the Firebase Realtime Database client and its server (the real one is not served
// by any reachable registry). One in-memory tree per process stands for the server; every
// listener call is posted to the main looper, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The server's data: nested TreeMaps of strings, numbers and booleans, never changed in place. */
    private Object root = null;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushId = 0;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** A key that sorts after every key pushed before it. */
    synchronized String nextPushKey() {
        // Real push keys are 20 characters mixing a timestamp with random characters; here the key
        // is a dash and the time in milliseconds times 1000, bumped by one whenever that would not
        // rise, so it is unique only within this process.
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis() * 1000);
        return "-" + lastPushId;
    }

    /** The one rule: writes at or under admin/ only for accounts listed in firebase.admins. */
    private static boolean allowed(List<String> path) {
        // Real security rules live on the server; here only this check applies, so everything
        // outside admin is writable even when signed out, and admin access comes from the
        // comma-separated e-mail list in the firebase.admins system property.
        if (path.isEmpty() || !path.get(0).equals("admin")) return true;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String admins = System.getProperty("firebase.admins", "");
        return user != null && user.getEmail() != null
                && Arrays.asList(admins.split(",")).contains(user.getEmail());
    }

    synchronized Task<Void> write(List<String> path, Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!allowed(path)) {
            source.setException(new Exception("Permission denied: /" + String.join("/", path)));
            return source.getTask();
        }
        Object oldRoot = root;
        root = put(root, path, 0, value);
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.dispatchChanges(valueAt(oldRoot, registration.path), valueAt(root, registration.path));
        }
        source.setResult(null);
        return source.getTask();
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        registration.dispatchChanges(null, valueAt(root, path));
    }

    synchronized void removeListener(Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    synchronized void singleValue(List<String> path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), valueAt(root, path));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** A child listener at a path; events queued for it are dropped once it is removed. */
    private class Registration {
        final List<String> path;
        final ChildEventListener listener;
        boolean active = true;

        Registration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        void dispatchChanges(Object oldValue, Object newValue) {
            Map<String, Object> before = oldValue instanceof Map ? (Map<String, Object>) oldValue : new TreeMap<String, Object>();
            Map<String, Object> after = newValue instanceof Map ? (Map<String, Object>) newValue : new TreeMap<String, Object>();
            for (String key : before.keySet()) {
                if (!after.containsKey(key)) post(2, new DataSnapshot(key, before.get(key)), null);
            }
            String previous = null;
            // Children come in String order of their keys, whereas the real client puts keys that
            // parse as 32-bit integers first, in numeric order.
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!before.containsKey(entry.getKey())) post(0, snapshot, previous);
                else if (!before.get(entry.getKey()).equals(entry.getValue())) post(1, snapshot, previous);
                previous = entry.getKey();
            }
        }

        private void post(final int kind, final DataSnapshot snapshot, final String previous) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!active) return;
                    if (kind == 0) listener.onChildAdded(snapshot, previous);
                    else if (kind == 1) listener.onChildChanged(snapshot, previous);
                    else listener.onChildRemoved(snapshot);
                }
            });
        }
    }
}
