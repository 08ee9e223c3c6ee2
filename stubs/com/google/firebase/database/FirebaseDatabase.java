// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database cannot be had
// here): one tree of values in this process instead of the Realtime Database server. Writes
// replace maps along the path (copy on write, so stored values are never changed in place); value
// listeners are told on the main looper, as the real client does, when they are added and
// whenever the value at their path changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static FirebaseApp instanceApp;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {}

    /** One database for each FirebaseApp, as the real one keeps: a new app (a new process) starts empty. */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instanceApp != app) {
            instance = new FirebaseDatabase();
            instanceApp = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    // ---- the tree, used by Query and DatabaseReference ----

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static List<String> join(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        out.addAll(split(path));
        return Collections.unmodifiableList(out);
    }

    synchronized void set(List<String> path, Object value) {
        root = setIn(root, path, 0, normalize(value));
        changed();
    }

    synchronized void update(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            root = setIn(root, join(base, e.getKey()), 0, normalize(e.getValue()));
        }
        changed();
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean once) {
        Registration r = new Registration(path, listener, once);
        r.last = get(path);
        if (!once) registrations.add(r);
        deliverLater(r, r.last);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Tells every listener whose value is now different. */
    private void changed() {
        for (Registration r : registrations) {
            Object now = get(r.path);
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliverLater(r, now);
            }
        }
    }

    private void deliverLater(Registration r, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!r.once && !registrations.contains(r)) return;
            }
            r.listener.onDataChange(new DataSnapshot(value));
        });
    }

    /** The node with value put at path[i..]; null and empty maps are left out, as the server does. */
    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        HashMap<String, Object> map = node instanceof Map
                ? new HashMap<>(castMap(node)) : new HashMap<>();
        Object child = setIn(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    /** Stores values as the server gives them back. */
    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        if (v instanceof Map) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) out.put(String.valueOf(e.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof List || v instanceof Object[]) {
            List<?> list = v instanceof List ? (List<?>) v : Arrays.asList((Object[]) v);
            HashMap<String, Object> out = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) out.put(String.valueOf(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        throw new IllegalArgumentException(
                "The stand-in database stores String, Boolean, numbers, Map and List, not " + v.getClass());
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
