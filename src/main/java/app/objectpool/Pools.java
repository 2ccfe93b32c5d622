/*
 * Factory for a bounded pool; a maxSize of zero or less makes construction throw.
 */
package app.objectpool;

public class Pools {
    public static <T extends Poolable<T>> Pool<T> create(PoolCallbacks<T> callbacks, int maxSize) {
        return new FinitePool<>(callbacks, maxSize);
    }
}
