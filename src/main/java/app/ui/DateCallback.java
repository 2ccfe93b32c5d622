package app.ui;

import java.util.Date;

public interface DateCallback {

    /**
     * Receives the current time, about once a second.
     */
    void onTimeTick(Date now);
}
