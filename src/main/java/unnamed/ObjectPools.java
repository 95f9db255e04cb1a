/*
 * Static registry that keeps one libGDX pool per class, created on first request as a
 * ReflectionPool with initial capacity 4. obtain and getPool create pools with a maximum of 100.
 * release and releaseAll look up the pool by an object's exact runtime class and skip objects that
 * have no pool.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.ReflectionPool;

public class ObjectPools {
    public static final ObjectMap<Class, Pool> pools = new ObjectMap<>();

    /**
     * The max only applies when the pool is created; later calls for the same class return the
     * existing pool whatever max they pass.
     */
    public static <T> Pool<T> getOrCreatePool(Class<T> type, int max) {
        Pool pool = pools.get(type);
        if (pool == null) {
            pool = new ReflectionPool<T>(type, 4, max);
            pools.put(type, pool);
        }
        return pool;
    }

    public static <T> T obtain(Class<T> type) {
        return ObjectPools.<T>getPool(type).obtain();
    }

    public static <T> Pool<T> getPool(Class<T> type) {
        return getOrCreatePool(type, 100);
    }

    public static void release(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Object cannot be null.");
        }

        // Lookup uses getClass, so a subclass instance is not freed into its superclass's pool.
        Pool pool = pools.get(obj.getClass());
        if (pool == null) {
            return;
        }
        pool.free(obj);
    }

    // With samePool set, the pool found for the first object is reused for all following objects.
    public static void releaseAll(Array objects, boolean samePool) {
        if (objects == null) {
            throw new IllegalArgumentException("Objects cannot be null.");
        }
        int size = objects.size;
        Pool pool = null;
        for (int i = 0; i < size; i++) {
            Object obj = objects.get(i);
            if (obj == null) {
                continue;
            }
            if (pool == null) {
                pool = pools.get(obj.getClass());
                // When no pool is found, pool stays null, so the next object is looked up again
                // even with samePool set.
                if (pool == null) {
                    continue;
                }
            }
            pool.free(obj);
            if (!samePool) {
                pool = null;
            }
        }
    }
}
