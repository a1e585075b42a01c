package usagemonitor.android.logic;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.core.NotifyPrefs;

/**
 * The words the linked view's alert waits are shown with, and read back in.
 *
 * The quick options wear friendlier names and a custom one is shown as the number it is,
 * rather than forced onto whichever choice it sits beside.
 */
public final class AlertWaitWords {
    private AlertWaitWords() {}

    public static final String WAITING_LABEL = "Wait before 'may be waiting for you' alerts";
    public static final List<String> WAITING_OPTIONS = List.of("1 min", "2.5 min", "5 min", "10 min");
    public static final String CUSTOM_OPTION = "Custom (30 s to 60 min)";
    public static final String ERROR_LABEL = "Wait before error alerts";
    public static final List<String> ERROR_OPTIONS = List.of("No wait", "1 min", "2 min", "5 min");
    public static final String LONGER_LABEL = "Wait longer for a session that keeps stopping";

    /** One line on what this gives. */
    public static final String LONGER_LINE =
            "If a session alerts and then stops again within 30 min, Stintmon waits 10 min before "
                    + "alerting again. Shorter pauses in between won't alert.";

    /** The lock-screen line for merged error alerts. */
    public static final String MERGED_LOCK_SCREEN = "Sessions reported an error.";

    static final String MERGED_ONE_PC = "Check them on your computer.";
    static final String MERGED_PCS = "Check them on your computers.";

    static String mergedTitle(int sessions) {
        return sessions + " sessions show an error";
    }

    static String mergedOnPc(String pc) {
        return "Check them on " + pc + ".";
    }

    /** The shown words for a waiting time: a quick option's name, or the custom number. */
    public static String waiting(long ms) {
        // The position in WAITING_CHOICES indexes WAITING_OPTIONS, so the two lists must stay in
        // the same order and length.
        int i = NotifyPrefs.Waits.WAITING_CHOICES.indexOf(ms);
        return i >= 0 ? WAITING_OPTIONS.get(i) : custom(ms);
    }

    public static String error(long ms) {
        int i = NotifyPrefs.Waits.ERROR_CHOICES.indexOf(ms);
        // A value not among the choices shows as the first option, "No wait".
        return ERROR_OPTIONS.get(Math.max(0, i));
    }

    /** A custom wait shown as the number it is, never forced to look like the choice beside it. */
    public static String custom(long ms) {
        // Under a minute shows whole seconds, cut down: 45,500 ms gives "45 s". 120,000 ms gives
        // "2 min", and 150,000 ms gives "2.5 min".
        if (ms < 60000L) return ms / 1000L + " s";
        double min = ms / 60000.0;
        // whole minutes are shown without a decimal
        return min == Math.rint(min) ? (long) min + " min" : String.format(Locale.ROOT, "%.1f min", min);
    }

    /**
     * Parses a typed time into milliseconds, or null when it is not one. A number alone is read
     * as minutes, since that is how this is asked for.
     */
    public static Long parse(String typed) {
        // The input is trimmed and lowercased first, and null reads as no match. It accepts up to
        // 4 digits, an optional 1 or 2 decimals after a dot or comma, then an optional "s" or
        // "min". "2,5" gives 150,000 ms and "90 s" gives 90,000 ms.
        Matcher m = Pattern.compile("(\\d{1,4}(?:[.,]\\d{1,2})?)\\s*(s|min)?")
                .matcher(typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) return null;
        double n = Double.parseDouble(m.group(1).replace(',', '.'));
        // Rounding handles inputs like "0.01" s, which give 10 ms before the core's rule is
        // applied.
        long ms = Math.round(n * ("s".equals(m.group(2)) ? 1000 : 60000));
        // the core's own rule decides the value kept
        return new NotifyPrefs.Waits(ms, 0L, false).waitingMs();
    }

    /** The next quick option, for the tap that cycles. -1 past the last. */
    public static long nextWaiting(long currentMs) {
        var c = NotifyPrefs.Waits.WAITING_CHOICES;
        int i = c.indexOf(currentMs);
        if (i < 0) return c.get(0); // a custom time cycles to the first option
        // -1 signals that the cycle has run past the last quick option.
        return i + 1 < c.size() ? c.get(i + 1) : -1L;
    }

    public static long nextError(long currentMs) {
        var c = NotifyPrefs.Waits.ERROR_CHOICES;
        int i = c.indexOf(currentMs);
        // Wraps from the last option to the first. An unknown value has index -1 and so also lands
        // on the first.
        return c.get((i + 1) % c.size());
    }
}
