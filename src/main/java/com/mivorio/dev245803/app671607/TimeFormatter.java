package com.mivorio.dev245803.app671607;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as m:ss (h:mm:ss from an hour on) and byte counts as short sizes.
 */
public class TimeFormatter {

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Fills a format that takes the bytes done and the total, as sizes. */
    public static String formatBytes(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
