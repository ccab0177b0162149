// Stand-in for ObjectBox's Box: keeps one entity class's rows in memory as property values keyed by id.
package io.objectbox;

import db.EntityInfo;
import db.Property;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo info;
    private final BoxStore.CursorFactory<T> factory;
    /**
     * Rows live only in memory and vanish with the process, unlike ObjectBox, which keeps them in
     * database files.
     */
    private final Map<Long, Map<Integer, Object>> rows = new HashMap<>();
    private long lastId;

    Box(BoxStore store, EntityInfo info, BoxStore.CursorFactory<T> factory) {
        this.store = store;
        this.info = info;
        this.factory = factory;
    }

    public synchronized long put(T entity) {
        Cursor<T> cursor = factory.createCursor(new Transaction(), BoxStore.newHandle(), store);
        try {
            return cursor.put(entity);
        } finally {
            cursor.close();
        }
    }

    synchronized long write(long id, Map<Integer, Object> values) {
        id = id != 0 ? id : lastId + 1;
        lastId = Math.max(lastId, id);
        rows.put(id, values);
        return id;
    }

    synchronized void removeAll() {
        rows.clear();
    }

    /**
     * Returns a new entity with the stored values set on the fields the properties name, or null
     * when no row has this id. The id goes to the entity's field named "id" in any letter case.
     */
    @SuppressWarnings("unchecked")
    public synchronized T get(long id) {
        Map<Integer, Object> row = rows.get(id);
        if (row == null) {
            return null;
        }
        try {
            Class<?> type = info.getEntityClass();
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = (T) constructor.newInstance();
            for (Property property : info.getAllProperties()) {
                Object value = property.name == null ? (Object) id : row.get(property.id);
                if (value != null) {
                    Field field = field(type, property.name);
                    field.setAccessible(true);
                    field.set(entity, convert(field.getType(), value));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        if (name != null) {
            return type.getDeclaredField(name);
        }
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equalsIgnoreCase("id")) {
                return field;
            }
        }
        throw new NoSuchFieldException(type.getName() + ".id");
    }

    /** Dates, integers and booleans were written as longs or ints; strings and bytes as they are. */
    private static Object convert(Class<?> type, Object value) {
        if (type == Date.class) {
            return new Date(((Number) value).longValue());
        } else if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        } else if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        } else if (type == Boolean.class || type == boolean.class) {
            return ((Number) value).intValue() != 0;
        }
        return value;
    }
}
