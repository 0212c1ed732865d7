package com.zalnoren.chleh2018;

import java.util.Locale;

public final class TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 gives "1:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
