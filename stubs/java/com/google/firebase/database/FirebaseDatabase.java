// STAND-IN: Firebase Realtime Database (firebase-database, not served here): an in-memory database shared by the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.FirebaseApp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The database: one tree of maps (leaves String, Boolean, Long or Double) that every reference of the
 * process reads and writes, as the clients of one server do. A write replaces the maps on its path
 * (nothing is changed in place, so a snapshot keeps what it saw) and raises an event for every value
 * listener whose data is now different, on the Android main thread; a write that changes nothing
 * raises nothing. The data and listeners last as long as the app: a new app (FirebaseApp) starts an
 * empty database.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private final FirebaseApp app;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
            // The data goes with the app here. With Firebase it stays on the server, so a new app
            // reads what earlier ones wrote.
            root = null;
            registrations.clear();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Query.split(path));
    }

    static synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (Registration registration : registrations) {
            registration.update();
        }
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(Query.KEYS);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = path.get(depth);
        Object child = put(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    static synchronized void listen(Query query, ValueEventListener listener) {
        // onCancelled is never called here. Firebase cancels a listener with a DatabaseError when
        // its security rules deny the read.
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.update();
    }

    static synchronized void once(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.key(), query.evaluate());
        post(() -> listener.onDataChange(snapshot));
    }

    static synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(registration -> {
            boolean match = registration.listener == listener && registration.query.sameSpec(query);
            registration.live &= !match;
            return match;
        });
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** A value listener; it hears the first value, then each different one. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last = this;
        volatile boolean live = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            Object now = query.evaluate();
            if (!Objects.equals(now, last)) {
                last = now;
                DataSnapshot snapshot = new DataSnapshot(query.key(), now);
                post(() -> {
                    if (live) {
                        listener.onDataChange(snapshot);
                    }
                });
            }
        }
    }
}
