// Stand-in for com.google.firebase.database.ValueEventListener from the Firebase Realtime Database SDK, which can't be had here.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
