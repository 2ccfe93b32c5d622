/*
 * State a pooled object carries itself: an in-pool flag and a link to the next one.
 */
package app.objectpool;

public interface Poolable<T> {
    boolean isPooled();
    T getNextPoolable();
    void setNextPoolable(T nextPoolable);
    void setPooled(boolean pooled);
}
