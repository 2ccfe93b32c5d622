package app.ui;

import java.util.Date;

public interface DateCallback {

    /**
     * Receives the date that was selected.
     */
    void onDateSelected(Date date);
}
