// Stand-in for Firebase Realtime Database's ValueEventListener (Firebase is not available here):
// receives the answer to a read from the FirebaseDatabase stand-in, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    /** The data at the read location, at the time of the answer. */
    void onDataChange(DataSnapshot snapshot);

    /** The read failed. */
    void onCancelled(DatabaseError error);
}
