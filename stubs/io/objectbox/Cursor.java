// Stand-in for ObjectBox's Cursor: gathers one entity's values by property id and writes them to its box.
package io.objectbox;

import db.EntityInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cursor<T> {
    private static final Map<Long, Cursor<?>> open = new ConcurrentHashMap<>();

    protected final long cursor;
    private final Box<?> box;
    private final Map<Integer, Object> values = new HashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo info, BoxStore boxStore) {
        this.cursor = cursor;
        this.box = boxStore.boxFor(info.getEntityClass());
        open.put(cursor, this);
    }

    public abstract long getId(T entity);

    public abstract long put(T entity);

    void close() {
        open.remove(cursor);
    }

    public static long collect400000(long cursor, long id, int flags,
            int s1, String v1, int s2, String v2, int s3, String v3, int s4, String v4) {
        return collect(cursor, id, flags, s1, v1, s2, v2, s3, v3, s4, v4);
    }

    public static long collect313311(long cursor, long id, int flags,
            int s1, String v1, int s2, String v2, int s3, String v3, int b1, byte[] w1,
            int l1, long x1, int l2, long x2, int l3, long x3, int i1, int y1, int i2, int y2, int i3, int y3,
            int f1, float z1, int d1, double u1) {
        return collect(cursor, id, flags, s1, v1, s2, v2, s3, v3, b1, w1, l1, x1, l2, x2, l3, x3,
                i1, y1, i2, y2, i3, y3, f1, z1, d1, u1);
    }

    /**
     * Takes (property id, value) pairs, id 0 marking an absent value. Flag 1 starts a row, flag 2
     * completes it: the row is stored under the given id (0 = a new id) and that id is returned.
     */
    private static long collect(long cursor, long id, int flags, Object... pairs) {
        Cursor<?> c = open.get(cursor);
        if ((flags & 1) != 0) {
            c.values.clear();
        }
        for (int i = 0; i < pairs.length; i += 2) {
            if ((Integer) pairs[i] != 0) {
                c.values.put((Integer) pairs[i], pairs[i + 1]);
            }
        }
        return (flags & 2) != 0 ? c.box.write(id, new HashMap<>(c.values)) : 0;
    }
}
