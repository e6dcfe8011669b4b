/*
 * Turns a millisecond position into minutes and two-digit seconds for display.
 */
package com.mivorio.dev665279.app933710;

import java.util.Locale;

/** Formats a playback position. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 75,000 ms gives "1:15"; minutes are not wrapped into hours. */
    static String format(int position) {
        // The division truncates: 3,725,999 ms gives 3725 seconds and "62:05".
        int seconds = position / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
