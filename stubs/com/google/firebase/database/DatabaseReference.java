// Stand-in for com.google.firebase.database.DatabaseReference from the Firebase Realtime Database SDK, which can't be had here.
// Writes go to the in-memory tree (MemoryTree) and raise the listeners there.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandomChars = new int[12];
    private static long lastPushTime;

    DatabaseReference(List<String> path) {
        super(path, false, null, 0);
    }

    /** path is slash separated and relative to this location. */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(split(path));
        return new DatabaseReference(childPath);
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. Nothing is written. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the value here with a copy of value: a String, Boolean, number, Map, a List (stored
     * as children "0", "1", ...) or an object whose public fields and getters are stored. null
     * removes it.
     */
    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> writes = new HashMap<>();
        writes.put(new ArrayList<String>(), MemoryTree.toTree(value));
        MemoryTree.write(path, writes);
        return Tasks.forResult(null);
    }

    /** Sets only the listed children; a key may be a slash path below this location. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(split(entry.getKey()), MemoryTree.toTree(entry.getValue()));
        }
        MemoryTree.write(path, writes);
        return Tasks.forResult(null);
    }

    /** 8 characters of time in milliseconds, then 12 random ones, raised by one within the same millisecond. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) lastRandomChars[i]++;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(key);
    }
}
