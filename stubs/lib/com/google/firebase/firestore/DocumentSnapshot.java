/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) { this.id = id; this.data = data == null ? null : Collections.unmodifiableMap(new HashMap<>(data)); }

    public String getId() { return id; }
    public boolean exists() { return data != null; }
    public Map<String, Object> getData() { return data == null ? null : new HashMap<>(data); }
    public Object get(String field) { return data == null ? null : data.get(field); }
    /**
     * Any non-null value becomes a string here, whereas Firestore throws when the field does not
     * hold a String.
     */
    public String getString(String field) { Object v = get(field); return v == null ? null : v.toString(); }

    /** Maps the fields onto the public fields of a new T: the field name or its @PropertyName. */
    public <T> T toObject(Class<T> valueType) {
        // Bean setters are not used here, whereas Firestore's mapper also fills properties through
        // them.
        if (data == null) return null;
        try {
            T obj = valueType.getDeclaredConstructor().newInstance();
            for (Field f : valueType.getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                PropertyName pn = f.getAnnotation(PropertyName.class);
                String key = pn != null ? pn.value() : f.getName();
                if (!data.containsKey(key)) continue;
                f.set(obj, convert(data.get(key), f.getType()));
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object to " + valueType.getName(), e);
        }
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(0, type)) : null;
        if (type.isInstance(v)) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == String.class) return n.toString();
        }
        if (type == Timestamp.class && v instanceof Date) return new Timestamp((Date) v);
        if (type == Date.class && v instanceof Timestamp) return ((Timestamp) v).toDate();
        // Numbers and other values become strings, and strings become booleans, in this stub;
        // Firestore's mapper throws on these type mismatches.
        if (type == String.class) return v.toString();
        if ((type == boolean.class || type == Boolean.class) && v instanceof String) return Boolean.parseBoolean((String) v);
        if (Collection.class.isAssignableFrom(type) && v instanceof Collection) return new ArrayList<>((Collection<?>) v);
        throw new RuntimeException("Could not convert " + v.getClass().getSimpleName() + " to " + type.getSimpleName());
    }

    @Override public String toString() { return "DocumentSnapshot{key=" + id + ", data=" + data + "}"; }
}
