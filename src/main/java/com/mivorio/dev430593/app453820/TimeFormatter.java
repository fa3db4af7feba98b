/*
 * Time strings use Locale.US so the digits stay ASCII in every locale. Sizes go through the
 * platform Formatter and follow the user's locale.
 */
package com.mivorio.dev430593.app453820;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of the player and download views: playback times as "m:ss" ("h:mm:ss" from an hour
 * on) and download sizes in the user's units.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * A position or duration in milliseconds, e.g. 75000 -> "1:15"; negative counts as 0.
     */
    public static String formatTime(int millis)
    {
        // Integer division drops the rest of a second: 1999 becomes 1 second, shown as "0:01".
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    /**
     * A duration in seconds, e.g. 3725 -> "1:02:05".
     */
    public static String formatDuration(int seconds)
    {
        int s = Math.max(seconds, 0);
        int hours = s / 3600;
        // The % 60 only matters from an hour on. For example, 3725 s gives 62 % 60 = 2 minutes,
        // with 1 hour and 5 seconds.
        int minutes = (s / 60) % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, s % 60);
        return String.format(Locale.US, "%d:%02d", minutes, s % 60);
    }

    /**
     * A byte count in the int units of a ProgressBar (kilobytes); progress and total are scaled
     * alike.
     */
    public static int toProgressValue(long bytes)
    {
        // 5,000,000 bytes give 4882. Negatives give 0, and the cap keeps very large counts at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(bytes, 0) / 1024);
    }

    /**
     * format with two %s: the bytes so far and the total, e.g. "Downloading 1.2 MB of 3.4 MB".
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format)
    {
        // format itself is applied in the default locale, like the sizes.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * format with one %s: the bytes so far, for a download of unknown size.
     */
    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
