/*
 * Keeps released objects in a linked stack that runs through each object's own next link, holding
 * at most maxSize of them. acquire pops the most recently released object, or asks the callbacks
 * to create one when the stack is empty. release pushes the object if there is room. Each object's
 * pooled flag stops the same object from being pushed twice.
 */
package app.objectpool;

class FinitePool<T extends Poolable<T>> implements Pool<T> {
    private final PoolCallbacks<T> callbacks;
    private final boolean unlimited;
    private final int maxSize;
    private T head;
    private int poolSize;

    FinitePool(PoolCallbacks<T> callbacks, int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The pool limit must be > 0");
        } else {
            this.callbacks = callbacks;
            this.unlimited = false;
            this.maxSize = maxSize;
        }
    }

    @Override
    public void release(T element) {
        if (!element.isPooled()) {
            // When the stack already holds maxSize objects, the element is dropped, but onReleased
            // is still called for it.
            if (this.unlimited || this.poolSize < this.maxSize) {
                ++this.poolSize;
                element.setNextPoolable(this.head);
                element.setPooled(true);
                this.head = element;
            }

            this.callbacks.onReleased(element);
        } else {
            // Releasing an element that is still in the stack is only logged, so it cannot appear
            // twice or raise poolSize.
            System.out.print("[FinitePool] Element is already in pool: " + element);
        }

    }

    @Override
    public T acquire() {
        T element;
        if (this.head != null) {
            element = this.head;
            this.head = this.head.getNextPoolable();
            --this.poolSize;
        } else {
            // If create returns null, the block below is skipped and null is returned without
            // onAcquired.
            element = this.callbacks.create();
        }

        if (element != null) {
            element.setNextPoolable(null);
            element.setPooled(false);
            this.callbacks.onAcquired(element);
        }

        return element;
    }
}
