// Part of the stand-in for the Firebase Realtime Database SDK, which can't be had here: the data
// tree itself, kept in memory, one per process, and the listeners attached to it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.ToNumberPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A node is null (absent), a String, Boolean, Long, Double, or a HashMap of its children, which
 * is never empty. Stored nodes are never changed: a write copies the maps along its path, so a
 * snapshot can keep the nodes it was made from. Listener callbacks are posted to the main thread,
 * in the order the writes happened.
 */
final class MemoryTree {

    private static final Object lock = new Object();
    /**
     * The whole database is this one static value, so data is shared only within this process and
     * is gone when the process ends, unlike Firebase, where the data is kept on the server and
     * shared by every client of the database.
     */
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .registerTypeAdapter(Map.class, new InstanceCreator<Map<?, ?>>() {
                @Override
                public Map<?, ?> createInstance(Type type) {
                    return new HashMap<>();
                }
            })
            .create();

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean removed;
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private MemoryTree() {
    }

    static void addValueListener(Query query, ValueEventListener listener, boolean once) {
        synchronized (lock) {
            Registration registration = new Registration(query, listener, null);
            registration.last = valueView(query);
            if (!once) registrations.add(registration);
            postValue(registration);
        }
    }

    static void addChildListener(Query query, ChildEventListener listener) {
        synchronized (lock) {
            Registration registration = new Registration(query, null, listener);
            registration.last = new LinkedHashMap<String, Object>();
            registrations.add(registration);
            refresh(registration);
        }
    }

    static void removeListener(Query query, Object listener) {
        synchronized (lock) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if ((registration.valueListener == listener || registration.childListener == listener)
                        && registration.query.path.equals(query.path)) {
                    registration.removed = true;
                    it.remove();
                }
            }
        }
    }

    /** Applies every write (path relative to base, value already a tree) at once, then raises the listeners. */
    static void write(List<String> base, Map<List<String>, Object> writes) {
        synchronized (lock) {
            Object newRoot = root;
            for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
                List<String> path = new ArrayList<>(base);
                path.addAll(entry.getKey());
                newRoot = setAt(newRoot, path, 0, entry.getValue());
            }
            root = newRoot;
            for (Registration registration : new ArrayList<>(registrations)) {
                refresh(registration);
            }
        }
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        HashMap<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<String, Object>();
        Object child = setAt(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** A plain location: its node. A query: the children it keeps, or null when none. */
    private static Object valueView(Query query) {
        Object node = get(root, query.path);
        if (query.isPlain()) return node;
        LinkedHashMap<String, Object> view = query.view(node);
        return view.isEmpty() ? null : view;
    }

    private static void refresh(final Registration registration) {
        if (registration.valueListener != null) {
            Object now = valueView(registration.query);
            if (!Objects.equals(now, registration.last)) {
                registration.last = now;
                postValue(registration);
            }
            return;
        }
        LinkedHashMap<String, Object> old = (LinkedHashMap<String, Object>) registration.last;
        LinkedHashMap<String, Object> now = registration.query.view(get(root, registration.query.path));
        registration.last = now;
        final ChildEventListener listener = registration.childListener;
        for (final Map.Entry<String, Object> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue(), null));
                    }
                });
            }
        }
        String previous = null;
        for (final Map.Entry<String, Object> entry : now.entrySet()) {
            final String previousKey = previous;
            final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue(), null);
            if (!old.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!entry.getValue().equals(old.get(entry.getKey()))) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = entry.getKey();
        }
    }

    /**
     * onCancelled is never called in this stub, since no read is ever refused, whereas Firebase
     * calls it when its security rules deny a listener its location.
     */
    private static void postValue(Registration registration) {
        final ValueEventListener listener = registration.valueListener;
        Query query = registration.query;
        String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
        final DataSnapshot snapshot;
        if (registration.last instanceof LinkedHashMap) {
            LinkedHashMap<String, Object> view = (LinkedHashMap<String, Object>) registration.last;
            snapshot = new DataSnapshot(key, new HashMap<>(view), new ArrayList<>(view.keySet()));
        } else {
            snapshot = new DataSnapshot(key, registration.last, null);
        }
        post(registration, new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static void post(final Registration registration, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) callback.run();
            }
        });
    }

    /**
     * A stored copy of value: integral numbers become Long, other numbers Double, maps and objects
     * HashMaps (an object's public fields, then its getters), lists maps keyed "0", "1", ...;
     * nulls and empty maps are left out.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        Map<String, Object> fields = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                fields.put((String) entry.getKey(), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                fields.put(String.valueOf(i++), item);
            }
        } else {
            // An array has no public fields and no getters of its own here, so it is stored as
            // nothing, while Firebase refuses to serialize arrays and throws. The @Exclude and
            // @PropertyName annotations that Firebase honours are not looked at either, so every
            // public field and getter is stored under its own name.
            try {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        fields.put(field.getName(), field.get(value));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String property = propertyName(method);
                    if (property != null) fields.put(property, method.invoke(value));
                }
            } catch (Exception e) {
                throw new RuntimeException("Can't store " + value.getClass().getName(), e);
            }
        }
        HashMap<String, Object> node = new HashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) node.put(entry.getKey(), child);
        }
        return node.isEmpty() ? null : node;
    }

    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        String property;
        if (name.startsWith("get") && name.length() > 3) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            property = name.substring(2);
        } else {
            return null;
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    /** A copy the caller may change: every map a new HashMap. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return copy;
    }
}
