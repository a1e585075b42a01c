package usagemonitor.core.text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * How a limit's reset reads: a countdown, live or short, and the same words with the reset's
 * clock time beside them.
 */
public final class ResetWords {

    private ResetWords() {}

    /**
     * The time left to the reset. Ticking, it is the live line with seconds ("2:14:05", days in
     * front); otherwise the short form ("2h 14m", "under a minute", "0m" once it has reset).
     */
    public static String countdown(long resetsAt, long now, boolean ticking) {
        if (resetsAt <= 0) return ticking ? "--:--:--" : "not known yet";
        long left = Math.max(0, resetsAt - now);
        if (ticking) {
            long s = (left + 999) / 1000;
            String hms = String.format(Locale.ROOT, "%d:%02d:%02d", s % 86400 / 3600, s % 3600 / 60, s % 60);
            return s >= 86400 ? s / 86400 + "d " + hms : hms;
        }
        if (left == 0) return "0m";
        long m = left / 60_000;
        if (m < 1) return "under a minute";
        long h = m / 60;
        if (h >= 24) return h / 24 + "d" + (h % 24 == 0 ? "" : " " + h % 24 + "h");
        if (h > 0) return h + "h" + (m % 60 == 0 ? "" : " " + m % 60 + "m");
        return m + "m";
    }

    /** "Weekly limit resets in 2d 3h · Mon 09:00", or that it has reset, or that the time is not known. */
    public static String limitResets(long resetsAt, boolean weekly, long now, ZoneId zone, boolean h24) {
        String limit = weekly ? "Weekly limit" : "5-hour limit";
        if (resetsAt <= 0) return limit + " resets at a time not known yet";
        if (resetsAt <= now) return limit + " has reset";
        return withClock(limit + " resets in " + countdown(resetsAt, now, false), resetsAt, now, zone, h24);
    }

    /** The words with the reset's clock time after a " · ", while the reset is ahead. */
    public static String withClock(String words, long resetsAt, long now, ZoneId zone, boolean h24) {
        return withClock(words, resetsAt > 0 ? resetsAt : null, now, zone, h24, true, true);
    }

    /**
     * The words with the reset's clock time after a " · " when {@code clock} is set and the reset
     * is ahead; {@code day} adds the weekday or date when it is not today.
     */
    public static String withClock(String words, Long resetsAt, long now, ZoneId zone, boolean h24,
                                   boolean clock, boolean day) {
        return !clock || resetsAt == null || resetsAt <= now ? words
                : words + " \u00b7 " + time(resetsAt, now, zone, h24, day);
    }

    /** As {@link #withClock(String, Long, long, ZoneId, boolean, boolean, boolean)}, worded to be read aloud. */
    public static String spokenWithClock(String words, Long resetsAt, long now, ZoneId zone, boolean h24,
                                         boolean clock, boolean day) {
        return !clock || resetsAt == null || resetsAt <= now ? words
                : words + ", at " + time(resetsAt, now, zone, h24, day);
    }

    private static String time(long at, long now, ZoneId zone, boolean h24, boolean day) {
        return day ? ProjectionWords.clock(at, now, zone, h24)
                : Instant.ofEpochMilli(at).atZone(zone)
                        .format(DateTimeFormatter.ofPattern(h24 ? "HH:mm" : "h:mm a", Locale.ENGLISH));
    }
}
