package com.melrilia.chimbalaapps.apv;

import java.util.Locale;

/** Playback times as m:ss, or h:mm:ss from an hour up. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative times show as 0:00, and milliseconds are dropped, so 59999 gives 0:59.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // For example, 3725000 ms gives 1:02:05.
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
