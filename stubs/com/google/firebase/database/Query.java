// Stand-in for com.google.firebase.database.Query from the Firebase Realtime Database SDK, which can't be had here.
// Only the query members the app calls; listeners are kept by MemoryTree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A location plus an optional end bound and limit. Children are in key order; endAt keeps the
 * children whose key is at or before the bound; limitToLast keeps the last n of those.
 */
public class Query {

    private static final Pattern INT_KEY = Pattern.compile("-?[1-9][0-9]{0,9}|0");

    final List<String> path;
    final boolean hasEnd;
    final String endKey;
    final int limitLast;

    Query(List<String> path, boolean hasEnd, String endKey, int limitLast) {
        this.path = path;
        this.hasEnd = hasEnd;
        this.endKey = endKey;
        this.limitLast = limitLast;
    }

    /** Children are always in key order here. */
    public Query orderByKey() {
        return this;
    }

    public Query limitToLast(int limit) {
        return new Query(path, hasEnd, endKey, limit);
    }

    /** The last key kept. */
    public Query endAt(String key) {
        return new Query(path, true, key, limitLast);
    }
    /** Fires now with the current value, then whenever the value of this query changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.addValueListener(this, listener, false);
        return listener;
    }

    /** Fires once, with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.addValueListener(this, listener, true);
    }

    /** Raises onChildAdded for every child there now, then added, changed and removed as they happen. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryTree.addChildListener(this, listener);
        return listener;
    }

    /** Detaches the listener from this location; events not yet delivered are dropped. */
    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryTree.removeListener(this, listener);
    }

    boolean isPlain() {
        return !hasEnd && limitLast <= 0;
    }

    /** The children of node this query keeps, in its order. */
    LinkedHashMap<String, Object> view(Object node) {
        List<String> keys = new ArrayList<>();
        if (node instanceof Map) {
            for (String key : ((Map<String, Object>) node).keySet()) {
                if (!hasEnd || compareKeys(key, endKey) <= 0) {
                    keys.add(key);
                }
            }
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareKeys(a, b);
            }
        });
        if (limitLast > 0 && keys.size() > limitLast) {
            keys = keys.subList(keys.size() - limitLast, keys.size());
        }
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (String key : keys) {
            view.put(key, ((Map<String, Object>) node).get(key));
        }
        return view;
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!INT_KEY.matcher(key).matches()) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }
}
