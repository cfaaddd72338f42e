// Stand-in for Firebase Realtime Database's DatabaseReference (Firebase is not available here): a
// location in the FirebaseDatabase stand-in's JSON tree that can also be written.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /**
     * Stores the value (mapped to JSON by Gson) at this location, replacing what was there; null
     * removes it. The write takes effect at once, so the Task is already complete.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value == null ? null : FirebaseDatabase.GSON.toJsonTree(value));
        return Tasks.forResult(null);
    }
}
