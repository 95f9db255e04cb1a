// STAND-IN: Firebase Realtime Database's DatabaseReference (firebase-database, not served here): child, push, set, remove.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(List<String> path) {
        super(path, null, NONE, NONE, 0);
    }

    public DatabaseReference child(String pathString) {
        // No key is checked here. Firebase throws DatabaseException for a path containing '.',
        // '#', '$', '[' or ']'.
        List<String> child = new ArrayList<>(path);
        child.addAll(split(pathString));
        return new DatabaseReference(child);
    }

    /** A new child with a push id: 8 characters of the time, then 12 random ones, so ids sort by creation. */
    public DatabaseReference push() {
        StringBuilder id = new StringBuilder();
        synchronized (PUSH_CHARS) {
            long now = System.currentTimeMillis();
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            for (int i = 0; i < 8; i++) {
                id.insert(0, PUSH_CHARS.charAt((int) (now % 64)));
                now /= 64;
            }
            int i = 11;
            if (sameTime) {
                // a second id in the same millisecond: the random part counted up by one keeps the order
                for (; i >= 0 && lastRandom[i] == 63; i--) {
                    lastRandom[i] = 0;
                }
                lastRandom[Math.max(i, 0)]++;
            } else {
                for (; i >= 0; i--) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
            }
            for (int r : lastRandom) {
                id.append(PUSH_CHARS.charAt(r));
            }
        }
        return child(id.toString());
    }

    public String getKey() {
        return key();
    }

    /** Replaces the data here (null removes it); an object is stored as Firebase maps it. */
    public void setValue(Object value) {
        // This returns nothing, and the write is applied before it returns. Firebase's setValue
        // returns a Task that completes when the server accepts the write.
        FirebaseDatabase.write(path, CustomClassMapper.toNode(value));
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public void removeValue() {
        setValue(null);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
