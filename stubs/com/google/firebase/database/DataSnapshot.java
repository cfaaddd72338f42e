// Stand-in for Firebase Realtime Database's DataSnapshot (Firebase is not available here): a copy
// of one node of the FirebaseDatabase stand-in's JSON tree.
package com.google.firebase.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** The node, or null when there is no data at the location. */
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value == null || value.isJsonNull() ? null : value;
    }

    /** The last part of the location's path; null for the root. */
    public String getKey() {
        return key;
    }

    /**
     * The child nodes in key order, as Firebase orders them: keys that are integers first, by
     * value, then the other keys as strings. A list's elements are keyed by their index.
     */
    public Iterable<DataSnapshot> getChildren() {

        List<DataSnapshot> children = new ArrayList<>();

        if (value instanceof JsonObject) {

            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) value).entrySet()) {
                keys.add(entry.getKey());
            }
            Collections.sort(keys, DataSnapshot::compareKeys);

            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, ((JsonObject) value).get(childKey)));
            }

        } else if (value instanceof JsonArray) {

            JsonArray array = (JsonArray) value;
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i).isJsonNull()) {
                    children.add(new DataSnapshot(String.valueOf(i), array.get(i)));
                }
            }
        }

        return children;
    }

    /** Maps the node to the given class with Gson; null when there is no data. */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(value, valueType);
    }

    private static int compareKeys(String a, String b) {

        Integer indexA = FirebaseDatabase.asIndex(a);
        Integer indexB = FirebaseDatabase.asIndex(b);

        if (indexA != null && indexB != null) {
            return indexA.compareTo(indexB);
        }
        if (indexA != null || indexB != null) {
            return indexA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
