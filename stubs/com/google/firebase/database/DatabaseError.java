// Stand-in for the Firebase Realtime Database client's error type (see FirebaseDatabase): the
// in-memory server never cancels a listener, so nothing creates one.
package com.google.firebase.database;

public class DatabaseError {
}
