// Stand-in for Firebase Realtime Database's Query (Firebase is not available here): a location in
// the FirebaseDatabase stand-in's JSON tree that can be read once.
package com.google.firebase.database;

import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Reads this location once. The listener gets a snapshot on the main thread; while the
     * database is offline the read waits for goOnline().
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.read(path, listener);
    }

    /** Drops this listener's reads of this location that have not been answered yet. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeReads(path, listener);
    }
}
