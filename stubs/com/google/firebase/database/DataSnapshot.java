// Stand-in for com.google.firebase.database.DataSnapshot from the Firebase Realtime Database SDK, which can't be had here.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The value at one location when the event was raised. Every getValue call returns a new copy:
 * numbers as Long (Double when fractional), maps as HashMap.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;
    private final List<String> order;

    /** order: the child keys in query order, or null for key order. */
    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** null, a String, Boolean, Long, Double or HashMap. */
    public Object getValue() {
        return MemoryTree.toPlain(value);
    }

    /**
     * The value as valueType: null when absent; an object is filled by Gson from the stored map,
     * so its field names must match the stored keys.
     */
    public <T> T getValue(Class<T> valueType) {
        Object plain = MemoryTree.toPlain(value);
        if (plain == null) return null;
        if (valueType.isInstance(plain)) return valueType.cast(plain);
        return MemoryTree.gson.fromJson(MemoryTree.gson.toJsonTree(plain), valueType);
    }

    /** path is slash separated and relative to this snapshot. */
    public DataSnapshot child(String path) {
        List<String> parts = Query.split(path);
        return new DataSnapshot(parts.isEmpty() ? key : parts.get(parts.size() - 1), MemoryTree.get(value, parts), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The children in query order, or in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(value instanceof Map)) return children;
        Map<String, Object> map = (Map<String, Object>) value;
        List<String> keys = order;
        if (keys == null) {
            keys = new ArrayList<>(map.keySet());
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Query.compareKeys(a, b);
                }
            });
        }
        for (String childKey : keys) {
            children.add(new DataSnapshot(childKey, map.get(childKey), null));
        }
        return children;
    }
}
