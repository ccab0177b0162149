// Stand-in for ObjectBox's BoxStore: an in-memory store with one Box per registered entity class.
package io.objectbox;

import db.EntityInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class BoxStore {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, BoxStore> stores = new ConcurrentHashMap<>();

    private final long nativeStore = handles.incrementAndGet();
    private final Map<Class<?>, Box<?>> boxes = new ConcurrentHashMap<>();

    public interface CursorFactory<T> {
        Cursor<T> createCursor(Transaction tx, long cursorHandle, BoxStore store);
    }

    public BoxStore() {
        stores.put(nativeStore, this);
    }

    public <T> void register(EntityInfo info, CursorFactory<T> factory) {
        boxes.put(info.getEntityClass(), new Box<>(this, info, factory));
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        // Null for an unregistered class, unlike ObjectBox, which throws.
        return (Box<T>) boxes.get(entityClass);
    }

    public void runInTx(Runnable runnable) {
        // No transaction here, unlike ObjectBox, which runs the runnable in a write transaction.
        runnable.run();
    }

    public long getNativeStore() {
        return nativeStore;
    }

    public static void nativeDropAllData(long nativeStore) {
        for (Box<?> box : stores.get(nativeStore).boxes.values()) {
            box.removeAll();
        }
    }

    static long newHandle() {
        return handles.incrementAndGet();
    }
}
