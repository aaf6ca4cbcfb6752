package com.dralerio.dangdutpanturaoffline;

/**
 * Formats playback times for the screen's time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as m:ss, e.g. 0 gives "0:00" and 75000 gives "1:15". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int s = seconds % 60;
        return (seconds / 60) + ":" + (s < 10 ? "0" : "") + s;
    }
}
