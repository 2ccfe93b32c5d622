/*
 * Contract for lending objects out with acquire and taking them back with release.
 */
package app.objectpool;

public interface Pool<T extends Poolable<T>> {
    T acquire();
    void release(T element);
}
