// Stand-in for the Firebase Realtime Database client's snapshot of a location (see
// FirebaseDatabase); getValue maps the stored tree onto a class with Jackson.
package com.google.firebase.database;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : DatabaseReference.MAPPER.convertValue(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
