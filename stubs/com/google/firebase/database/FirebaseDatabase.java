// Stand-in for com.google.firebase.database.FirebaseDatabase from the Firebase Realtime Database SDK, which can't be had here.
// The database is a tree kept in memory, one per process (see MemoryTree).
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** path is slash separated, e.g. "conversations/a/b". */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Query.split(path));
    }
}
