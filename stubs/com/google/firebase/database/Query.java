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
 * A location plus an optional ordering, end bound and limit. Children are ordered by key unless
 * orderByChild is used; endAt keeps the children whose ordering value is at or before the bound;
 * limitToLast keeps the last n of those.
 */
public class Query {

    private static final Pattern INT_KEY = Pattern.compile("-?[1-9][0-9]{0,9}|0");

    final List<String> path;
    final String orderChild;
    final boolean hasEnd;
    final Object endValue;
    final int limitLast;

    Query(List<String> path, String orderChild, boolean hasEnd, Object endValue, int limitLast) {
        this.path = path;
        this.orderChild = orderChild;
        this.hasEnd = hasEnd;
        this.endValue = endValue;
        this.limitLast = limitLast;
    }

    /** Orders children by the value at this child path (null, false, true, numbers, strings, maps), then by key. */
    public Query orderByChild(String path) {
        return new Query(this.path, path, hasEnd, endValue, limitLast);
    }

    public Query orderByKey() {
        return new Query(path, null, hasEnd, endValue, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderChild, hasEnd, endValue, limit);
    }

    /** With orderByKey: the last key kept. With orderByChild: the last child value kept. */
    public Query endAt(String value) {
        return new Query(path, orderChild, true, value, limitLast);
    }

    public Query endAt(double value) {
        return new Query(path, orderChild, true, value, limitLast);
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
        return orderChild == null && !hasEnd && limitLast <= 0;
    }

    /** The children of node this query keeps, in its order. */
    LinkedHashMap<String, Object> view(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                if (!hasEnd || compareValues(sortValue(entry), endValue, orderChild == null) <= 0) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = compareValues(sortValue(a), sortValue(b), orderChild == null);
                return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
            }
        });
        if (limitLast > 0 && entries.size() > limitLast) {
            entries = entries.subList(entries.size() - limitLast, entries.size());
        }
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            view.put(entry.getKey(), entry.getValue());
        }
        return view;
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        return orderChild == null ? entry.getKey() : MemoryTree.get(entry.getValue(), split(orderChild));
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    private static int compareValues(Object a, Object b, boolean keys) {
        int c = rank(a) - rank(b);
        if (c != 0) return c;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return keys ? compareKeys((String) a, (String) b) : ((String) a).compareTo((String) b);
        return 0;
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
