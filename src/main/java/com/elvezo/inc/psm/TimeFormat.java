/*
 * Stateless formatter; Locale.US keeps ASCII digits whatever the device language.
 */
package com.elvezo.inc.psm;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }


    /**
     * Formats milliseconds as minutes and seconds, for example 65000 as "1:05".
     */
    public static String format(int ms) {
        // Leftover milliseconds are cut, so 65999 also gives "1:05"; minutes do not wrap into
        // hours, so 3725000 gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
