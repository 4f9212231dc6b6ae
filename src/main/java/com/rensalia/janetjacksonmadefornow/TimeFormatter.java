/*
 * Turns a millisecond duration into a clock-style string for display, with the hours shown only
 * when needed.
 */
package com.rensalia.janetjacksonmadefornow;

import java.util.Locale;

public final class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on. 0 or less gives "0:00".
     */
    static String format(int millis) {
        // Whole seconds are truncated, so 999 ms gives "0:00". 3725000 ms is 3725 s: 1 hour,
        // 3725/60%60 = 2 minutes and 5 seconds, giving "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
