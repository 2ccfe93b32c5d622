/*
 * Thread that, once started, sends a message every second to a Handler, which calls every
 * registered listener's onTimeTick with the time at handling. The Handler is built without a
 * looper argument, so it binds to the thread that constructs the TimeTicker, and callbacks run on
 * that thread. Interrupting the thread stops the ticks.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TimeTicker extends Thread {
    private List<DateCallback> listeners = null;

    private static TimeTicker instance = null;

    public TimeTicker() {
        listeners = new ArrayList<>();
    }

    public static TimeTicker getInstance() {
        if (instance == null) {
            instance = new TimeTicker();
        }

        return instance;
    }

    /**
     * Null is ignored; the same callback added twice is called twice per tick.
     */
    public void addListener(DateCallback dateCallback) {
        if (dateCallback == null) return;

        listeners.add(dateCallback);
    }

    public final void clearListeners() {
        listeners.clear();
    }

    /**
     * The no-argument Handler uses the constructing thread's Looper; building it on a thread
     * without one throws RuntimeException.
     */
    private Handler tickHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The date is read when the message is handled, not when it was sent.
                long millis = System.currentTimeMillis();
                Date date = new Date(millis);

                if (!listeners.isEmpty()) {
                    int size = listeners.size();
                    // The size is read once before the loop, so a listener added during a tick is
                    // first called on the next tick.
                    for (int i = 0; i < size; i++) {
                        DateCallback dateCallback = listeners.get(i);
                        dateCallback.onTimeTick(date);
                    }
                }
            }
        }
    };

    @Override
    public void run() {
        super.run();

        while (!isInterrupted()) {
            try {
                // An interrupt during sleep breaks the loop; isInterrupted is also checked before
                // each sleep.
                Thread.sleep(1000);
                Message msg = new Message();
                msg.what = 1;
                tickHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
