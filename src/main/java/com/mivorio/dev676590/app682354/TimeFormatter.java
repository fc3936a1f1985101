package com.mivorio.dev676590.app682354;

import java.util.Locale;

/**
 * Formats a player position or duration in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int positionMs) {
        // An unknown position (-1) shows as 0:00.
        int seconds = Math.max(positionMs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
