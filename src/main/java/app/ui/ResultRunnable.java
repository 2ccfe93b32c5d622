package app.ui;

import java.math.BigInteger;

/**
 * Applies a FreeSpaceTask total on delayHandler, but only when the total is current and the
 * fragment is added.
 */
class ResultRunnable implements Runnable {
    private final FreeSpaceTask task;
    private final BigInteger total;

    ResultRunnable(FreeSpaceTask task, BigInteger total) {
        this.task = task;
        this.total = total;
    }

    @Override
    public void run() {
        if (task.snapshot != task.outer.refreshCounter) {
            // The result of this task is too old.
            // Abort silently.
            return;
        }
        if (!task.outer.isAdded()) {
            // The fragment is not attached.
            // Abort silently.
            return;
        }

        // Update the views on screen to display the current capacities.
        task.outer.updateCapacityOptions(total);
    }
}
