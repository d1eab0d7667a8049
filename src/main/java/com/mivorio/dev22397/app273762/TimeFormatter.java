/*
 * Stateless helpers: times become whole seconds laid out with Locale.US digits, and sizes pass
 * through Android's short file size formatter into a caller's template.
 */
package com.mivorio.dev22397.app273762;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * The podcast screens' texts for times and byte counts.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in ms as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int millis) {
        // Integer division drops the milliseconds: 65999 gives 65 seconds, shown as 1:05.
        return formatSeconds(millis / 1000);
    }

    /** A time in seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatSeconds(int seconds) {
        // Negative input shows as 0:00; 3599 gives 59:59 and 3725 gives 1:02:05.
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** The bytes done and the total, as readable sizes, put into the template's two places. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String template) {
        // The template needs two string places, the first for bytes done and the second for the
        // total.
        return String.format(template, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The bytes done, as a readable size, put into the template's one place. */
    public static String formatByteCount(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in the units of a progress bar, kilobytes, so that it fits an int. */
    public static int toProgressUnits(long bytes) {
        // Truncates toward zero: 20000 bytes give 19.
        return (int) (bytes / 1024);
    }
}
