// Stand-in for com.google.firebase.database.ChildEventListener from the Firebase Realtime Database SDK, which can't be had here.
package com.google.firebase.database;

/**
 * The in-memory stand-in raises onChildAdded, onChildChanged and onChildRemoved. It never raises
 * onChildMoved or onCancelled.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
