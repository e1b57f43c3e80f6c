package com.prironia.malta_a2b.framework.utils;

import java.util.Locale;

public class TimeUtil
{
    /**
     * Seconds as MM:SS, or HH:MM:SS from one hour up: 125 gives "02:05", 3725 "01:02:05". A
     * negative count (time past the end) is shown by its size.
     */
    public static String formatedTimeForDisplay(long seconds)
    {
        seconds = Math.abs(seconds);
        long hours = seconds / 3600;
        String minutesAndSeconds = String.format(Locale.US, "%02d:%02d", (seconds % 3600) / 60, seconds % 60);
        return hours != 0 ? String.format(Locale.US, "%02d:", hours) + minutesAndSeconds : minutesAndSeconds;
    }
}
