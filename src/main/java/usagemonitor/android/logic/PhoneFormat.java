package usagemonitor.android.logic;

import usagemonitor.core.text.AboutTime;

/**
 * The phone's small number and time words: percentages, resets and ages, in lower case so
 * callers can put them mid-sentence. Spans are estimates, as {@link AboutTime} gives them.
 */
public final class PhoneFormat {

    private PhoneFormat() {
    }

    /** "41%", or "" without a value. */
    public static String pct(Double p) {
        return p == null || p.isNaN() ? "" : Math.round(p) + "%";
    }

    /** "resets in about 2h 14m", "reset about 5m ago", or "" without a reset time. */
    public static String resets(Long resetsAt, long now) {
        if (resetsAt == null) return "";
        return resetsAt > now ? "resets in " + duration(resetsAt - now)
                : "reset " + duration(now - resetsAt) + " ago";
    }

    /** How old the computer's numbers are: "updated just now", "updated about 3m ago". */
    public static String age(long at, long now) {
        return "updated " + ago(at, now);
    }

    /** The reading's age, for a reading that is old: "as of about 2h ago"; "" without a time. */
    public static String asOf(Long asOf, long now) {
        return asOf == null ? "" : "as of " + ago(asOf, now);
    }

    /** A span of time: "about 5m", "about 2h 14m". */
    public static String duration(long ms) {
        return AboutTime.of(ms);
    }

    private static String ago(long at, long now) {
        return now - at < 60_000L ? "just now" : duration(now - at) + " ago";
    }
}
