/*
 * Formats a count of seconds as MM:SS, or HH:MM:SS when there is at least one hour, padding each
 * field to two digits.
 */
package com.ixlaren.tachograph.ToolUtils;

public class TimeFormatUtils {
    public static String formatDuration(int durationInSeconds) {
        int minuteInTotal = durationInSeconds / 60;
        int hoursInTotal = minuteInTotal / 60;
        int minuteLeft = minuteInTotal % 60;
        int secondsLeft = durationInSeconds % 60;
        String format = "";
        // For example, 3725 s gives 62 minutes, so 1 hour, 2 minutes and 5 seconds, which prints
        // as "01:02:05". 65 s gives "01:05", and 360000 s gives "100:00:00".
        if (hoursInTotal != 0) {
            if (hoursInTotal >= 10) {
                format = format + hoursInTotal + ":";
            } else {
                format = format + "0" + hoursInTotal + ":";
            }
        }

        if (minuteLeft >= 10) {
            format = format + minuteLeft + ":";
        } else {
            format = format + "0" + minuteLeft + ":";
        }

        if (secondsLeft >= 10) {
            format = format + secondsLeft;
        } else {
            format = format + "0" + secondsLeft;
        }

        return format;
    }
}
