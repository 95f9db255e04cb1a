// STAND-IN: Firebase Realtime Database's Query (firebase-database, not served here): orderByChild/equalTo/endAt/limitToFirst.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location, with the children ordered by a child's value (orderByChild) or else by priority (never
 * set here, so every child ties and the key decides), filtered by equalTo/endAt on that value and
 * cut by limitToFirst.
 */
public class Query {
    static final Object NONE = new Object();
    /** Firebase's key order: keys that are 32-bit integers first, by value; then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Long x = asInt(a), y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    final List<String> path;
    final String orderBy;
    final Object start;
    final Object end;
    final int limit;

    Query(List<String> path, String orderBy, Object start, Object end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        // A second orderByChild replaces the first here, and a path such as "a/b" is looked up as
        // one key. Firebase throws on a second orderBy call and follows such a path into nested
        // children.
        return new Query(path, child, start, end, limit);
    }

    public Query equalTo(boolean value) {
        // There is no check here for a point that is already set. Firebase throws when equalTo is
        // combined with endAt or with another equalTo.
        return new Query(path, orderBy, value, value, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query limitToFirst(int limit) {
        // A limit of 0 or below means no limit here. Firebase throws IllegalArgumentException for
        // a limit that is not positive and for a second limit call.
        return new Query(path, orderBy, start, end, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.once(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    boolean isDefault() {
        return orderBy == null && start == NONE && end == NONE && limit == 0;
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && (other.isDefault() || String.valueOf(orderBy).equals(String.valueOf(other.orderBy))
                && start.equals(other.start) && end.equals(other.end) && limit == other.limit);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The value this query sees now: the node, or its matching children in order. */
    Object evaluate() {
        Object node = FirebaseDatabase.read(path);
        if (isDefault() || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object value = index(child.getValue());
            if ((start == NONE || compare(value, start) >= 0) && (end == NONE || compare(value, end) <= 0)) {
                children.add(child);
            }
        }
        children.sort((a, b) -> {
            int byValue = compare(index(a.getValue()), index(b.getValue()));
            return byValue != 0 ? byValue : KEYS.compare(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (limit > 0 && result.size() == limit) {
                break;
            }
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object index(Object child) {
        return orderBy != null && child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
    }

    /** Firebase's value order: null, false, true, numbers, strings, objects. */
    static int compare(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    private static Long asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeIf(String::isEmpty);
        return segments;
    }
}
