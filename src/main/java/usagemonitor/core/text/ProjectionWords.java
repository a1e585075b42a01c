package usagemonitor.core.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

/**
 * The words of a limit's projection: where one window is heading, the numbers behind it, and the
 * state of the sessions using it.
 */
public final class ProjectionWords {

    private static final String NONE = "\u2013";

    /**
     * One window's outlook. NaN means no data; {@code reachesAt} is -1 when it does not run out
     * before the reset, and {@code atResetPct} is the share expected at the reset.
     */
    public record Outlook(boolean fiveHour, double usedPct, long resetsAt, double paceRatio,
                          long reachesAt, double atResetPct) {

        /** Whether it runs out before the reset. */
        public boolean reaches() {
            return reachesAt > 0;
        }

        /** Whether the limit is already used up. */
        public boolean atLimit() {
            return usedPct >= 100;
        }
    }

    /** One number on the projection page, with its heading and the line under it. */
    public record Stat(String head, String value, String sub) {}

    private ProjectionWords() {}

    /** The card's heading: the account's name. */
    public static String head(String alias) {
        return alias.toUpperCase(Locale.ROOT);
    }

    /** The projection page's title. */
    public static String title(String alias, boolean fiveHour) {
        return (alias + " \u00b7 " + window(fiveHour) + " outlook").toUpperCase(Locale.ROOT);
    }

    /** The heading over the line about the given window, shown on the other window's page. */
    public static String otherHead(boolean fiveHour) {
        return ("The " + window(fiveHour) + " window").toUpperCase(Locale.ROOT);
    }

    /** The pace against an even pace, like "1.4\u00d7 pace"; "" when there is none. */
    public static String pace(double ratio) {
        return Double.isFinite(ratio) && ratio >= 0 ? String.format(Locale.US, "%.1f\u00d7 pace", ratio) : "";
    }

    /** The verdict: where the window is heading. */
    public static String middle(Outlook w, long now, ZoneId zone, boolean h24) {
        if (Double.isNaN(w.usedPct())) return "No reading yet";
        if (w.atLimit()) return w.resetsAt() > now ? "At the limit until " + clock(w.resetsAt(), now, zone, h24) : "At the limit";
        if (w.reaches()) return "Runs out about " + clock(w.reachesAt(), now, zone, h24);
        if (Double.isNaN(w.atResetPct())) return "Too early to tell";
        return "About " + Math.round(w.atResetPct()) + "% at the reset";
    }

    /** The four numbers of the projection page: used, pace, verdict and reset. */
    public static List<Stat> stats(Outlook w, long now, ZoneId zone, boolean h24) {
        boolean read = !Double.isNaN(w.usedPct());
        String pace = pace(w.paceRatio());
        Stat used = new Stat("USED", read ? Math.round(w.usedPct()) + "%" : NONE,
                "of the " + window(w.fiveHour()) + " limit");
        Stat paced = new Stat("PACE", pace.isEmpty() ? NONE : pace.substring(0, pace.indexOf(' ')),
                pace.isEmpty() ? "no pace yet" : w.paceRatio() > 1 ? "faster than an even pace" : "within an even pace");
        Stat verdict;
        if (!read) verdict = new Stat("OUTLOOK", NONE, "no reading yet");
        else if (w.atLimit()) verdict = new Stat("OUTLOOK", "100%", "at the limit now");
        else if (w.reaches()) verdict = new Stat("OUTLOOK", clock(w.reachesAt(), now, zone, h24), "runs out then at this pace");
        else if (Double.isNaN(w.atResetPct())) verdict = new Stat("OUTLOOK", NONE, "too early to tell");
        else verdict = new Stat("OUTLOOK", Math.round(w.atResetPct()) + "%", "expected at the reset");
        Stat reset = w.resetsAt() <= 0 ? new Stat("RESETS", NONE, "time not known yet")
                : new Stat("RESETS", clock(w.resetsAt(), now, zone, h24),
                        w.resetsAt() <= now ? "due now" : "in " + ResetWords.countdown(w.resetsAt(), now, false));
        return List.of(used, paced, verdict, reset);
    }

    /** "Now" with the time. */
    public static String now(long now, ZoneId zone, boolean h24) {
        return "Now " + clock(now, now, zone, h24);
    }

    /** When the window resets: its time, due now, or unknown. */
    public static String resets(long resetsAt, long now, ZoneId zone, boolean h24) {
        if (resetsAt <= 0) return "Reset time unknown";
        if (resetsAt <= now) return "Reset due now";
        return "Resets " + clock(resetsAt, now, zone, h24);
    }

    /**
     * A wall-clock time: bare when it is today, with the weekday within six days, with month and
     * day beyond that.
     */
    public static String clock(long at, long now, ZoneId zone, boolean h24) {
        ZonedDateTime when = Instant.ofEpochMilli(at).atZone(zone);
        String time = when.format(DateTimeFormatter.ofPattern(h24 ? "HH:mm" : "h:mm a", Locale.ENGLISH));
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        long days = Math.abs(ChronoUnit.DAYS.between(today, when.toLocalDate()));
        if (days == 0) return time;
        return when.format(DateTimeFormatter.ofPattern(days > 6 ? "MMM d" : "EEE", Locale.ENGLISH)) + " " + time;
    }

    /** The other window in one line: its share used, the verdict and the reset. */
    public static String otherLine(Outlook o, long now, ZoneId zone, boolean h24) {
        String limit = o.fiveHour() ? "5-hour limit" : "Weekly limit";
        if (Double.isNaN(o.usedPct())) return limit + ": no reading yet.";
        return limit + ": " + Math.round(o.usedPct()) + "% used. " + middle(o, now, zone, h24) + ". "
                + resets(o.resetsAt(), now, zone, h24) + ".";
    }

    /** A session's state in words, from its status code (o, r, a, y, g) and how long it has been quiet. */
    public static String state(String statusCode, long quietMs) {
        return switch (statusCode) {
            case "o" -> "Closed";
            case "r" -> "Problem";
            case "a" -> "May be waiting for you";
            case "y" -> "Working";
            case "g" -> quietMs < 60_000 ? "Idle" : "Idle for " + AboutTime.of(quietMs);
            case null, default -> "";
        };
    }

    private static String window(boolean fiveHour) {
        return fiveHour ? "5-hour" : "weekly";
    }
}
