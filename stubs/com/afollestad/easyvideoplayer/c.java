// Stand-in for com.afollestad.easyvideoplayer.c (the player's time formatting helper).
package com.afollestad.easyvideoplayer;

import java.util.Locale;

public class c {

    // Formats a time in ms as m:ss (65000 -> "1:05"); negative puts a "-" in front.
    public static String a(long ms, boolean negative) {
        long seconds = Math.abs(ms) / 1000;
        return String.format(Locale.US, "%s%d:%02d", negative ? "-" : "", seconds / 60, seconds % 60);
    }
}
