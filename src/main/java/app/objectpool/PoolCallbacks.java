/*
 * Hooks a pool calls to build an object, and on each acquire and release.
 */
package app.objectpool;

public interface PoolCallbacks<T extends Poolable<T>> {
    T create();
    void onAcquired(T element);
    void onReleased(T element);
}
