// Stand-in for com.google.firebase.database.DatabaseError from the Firebase Realtime Database SDK, which can't be had here.
// The app only uses the type; the in-memory stand-in has no server that could refuse a listener,
// so no error is ever raised.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
