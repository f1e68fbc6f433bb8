// Stand-in for com.afollestad.easyvideoplayer.Util (the player's time formatting helper).
package com.afollestad.easyvideoplayer;

import java.util.Locale;

public class Util {

    // Formats a time in ms as m:ss (65000 -> "1:05"); negative puts a "-" in front.
    public static String getDurationString(long ms, boolean negative) {
        long seconds = Math.abs(ms) / 1000;
        return String.format(Locale.US, "%s%d:%02d", negative ? "-" : "", seconds / 60, seconds % 60);
    }
}
