// Stand-in for Firebase Realtime Database's FirebaseDatabase (Firebase is not available here): a
// small working replacement that keeps one JSON tree in the process. Writes take effect at once;
// each read is answered once, on the main thread, and waits while the database is offline, as the
// real client does without a cache.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FirebaseDatabase {

    /** Maps values to and from the tree's JSON. */
    static final Gson GSON = new Gson();

    private static FirebaseDatabase instance;

    /** The whole database; null while it is empty. */
    private JsonElement root;
    private boolean online = true;
    /** Reads not answered yet, in the order they were made. */
    private final List<PendingRead> pendingReads = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {

        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** A reference to a "/"-separated path; "" or "/" is the root. */
    public DatabaseReference getReference(String path) {

        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return new DatabaseReference(this, Collections.unmodifiableList(parts));
    }

    /** Reads made from now on, and those not answered yet, wait for goOnline(). */
    public synchronized void goOffline() {
        online = false;
    }

    /** Answers the reads that waited while offline. */
    public synchronized void goOnline() {

        if (!online) {
            online = true;
            for (PendingRead read : pendingReads) {
                post(read);
            }
        }
    }

    synchronized void read(List<String> path, ValueEventListener listener) {

        PendingRead read = new PendingRead(path, listener);
        pendingReads.add(read);

        if (online) {
            post(read);
        }
    }

    synchronized void removeReads(List<String> path, ValueEventListener listener) {

        for (Iterator<PendingRead> it = pendingReads.iterator(); it.hasNext(); ) {
            PendingRead read = it.next();
            if (read.listener == listener && read.path.equals(path)) {
                it.remove();
            }
        }
    }

    synchronized void write(List<String> path, JsonElement value) {
        root = put(root, path, 0, value == null || value.isJsonNull() ? null : value);
    }

    private void post(final PendingRead read) {
        new Handler(Looper.getMainLooper()).post(() -> answer(read));
    }

    /** Runs on the main thread. A read that was removed, or waits for goOnline(), is skipped. */
    private void answer(PendingRead read) {

        DataSnapshot snapshot;

        synchronized (this) {

            if (!online || !pendingReads.remove(read)) {
                return;
            }

            JsonElement node = find(read.path);
            String key = read.path.isEmpty() ? null : read.path.get(read.path.size() - 1);
            snapshot = new DataSnapshot(key, node == null ? null : node.deepCopy());
        }

        read.listener.onDataChange(snapshot);
    }

    /** The node at path, or null. */
    private JsonElement find(List<String> path) {

        JsonElement node = root;

        for (String key : path) {

            if (node instanceof JsonObject) {
                node = ((JsonObject) node).get(key);
            } else if (node instanceof JsonArray && isIndexOf(key, (JsonArray) node)) {
                node = ((JsonArray) node).get(asIndex(key));
            } else {
                return null;
            }
        }
        return node;
    }

    /**
     * Returns node with value stored at path (from part i on). Parents are made as needed, and a
     * parent left with no children is removed, as Firebase keeps no empty nodes.
     */
    private static JsonElement put(JsonElement node, List<String> path, int i, JsonElement value) {

        if (i == path.size()) {
            return value;
        }

        String key = path.get(i);

        if (node instanceof JsonArray) {

            JsonArray array = (JsonArray) node;

            if (isIndexOf(key, array)) {
                int index = asIndex(key);
                JsonElement child = put(array.get(index), path, i + 1, value);
                array.set(index, child == null ? JsonNull.INSTANCE : child);
                return array;
            }

            // Any other key turns the list into a node keyed by index, as Firebase stores lists
            JsonObject object = new JsonObject();
            for (int index = 0; index < array.size(); index++) {
                if (!array.get(index).isJsonNull()) {
                    object.add(String.valueOf(index), array.get(index));
                }
            }
            node = object;
        }

        JsonObject object = node instanceof JsonObject ? (JsonObject) node : new JsonObject();
        JsonElement child = put(object.get(key), path, i + 1, value);

        if (child == null) {
            object.remove(key);
        } else {
            object.add(key, child);
        }
        return object.size() == 0 ? null : object;
    }

    private static boolean isIndexOf(String key, JsonArray array) {
        Integer index = asIndex(key);
        return index != null && index >= 0 && index < array.size();
    }

    /** The key as a 32-bit integer, or null when it is not one written plainly. */
    static Integer asIndex(String key) {

        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class PendingRead {

        final List<String> path;
        final ValueEventListener listener;

        PendingRead(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
