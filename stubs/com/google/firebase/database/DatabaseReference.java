// Stand-in for the Firebase Realtime Database client's reference to a location (see
// FirebaseDatabase): values are stored as a tree made with Jackson from the object's public
// fields and getters.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    /** Writes objects as trees and, for DataSnapshot, reads them back, ignoring unknown properties. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) childPath.add(segment);
        }
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** null removes the location; empty maps are not stored, as on the server. */
    public Task<Void> setValue(Object value) {
        return database.write(path, value == null ? null : toTree(MAPPER.valueToTree(value)));
    }

    private static Object toTree(JsonNode node) {
        if (node.isObject()) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                Object child = toTree(field.getValue());
                if (child != null) map.put(field.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (node.isIntegralNumber()) return node.longValue();
        if (node.isNumber()) return node.doubleValue();
        if (node.isBoolean()) return node.booleanValue();
        if (node.isTextual()) return new String(node.textValue()); // a copy: no reader gets the writer's instance
        return null;
    }

    public void addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.singleValue(path, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
