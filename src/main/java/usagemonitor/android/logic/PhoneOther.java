package usagemonitor.android.logic;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.text.ResetWords;

/**
 * Turns a {@link LinkPayload.Other} reading into the lines the phone shows and the sentence it
 * reads aloud, so the rules for old numbers and for the reset wording stay in one place.
 */
public final class PhoneOther {

    /** The heading for this usage. */
    public static final String TITLE = "Other AI usage";
    /** The note shown for old numbers whose update time is ahead of the clock. */
    public static final String OLD_TIME_UNKNOWN = "Old numbers: update time not known";

    private PhoneOther() {
    }

    /** Whether a reading counts as old, going by the view's stale flag and the reading's age. */
    public static boolean stale(final LinkPayload.Other other, final PhoneView view, final long now) {
        return stale(other, view.stale, now);
    }

    /**
     * Whether a reading belongs under "Old numbers": either it is already flagged stale, or its
     * time is more than four hours away from now in either direction.
     */
    static boolean stale(final LinkPayload.Other other, final boolean stale, final long now) {
        // 240 × 60 × 1,000 = 14,400,000 ms, which is four hours. The absolute value means a
        // reading timed more than four hours in the future also counts as old.
        return stale || Math.abs(now - other.asOf) > 240L * 60L * 1_000L;
    }

    /** The lines to show for one reading, with the relative reset wording. */
    public static List<String> lines(final LinkPayload.Other other, final PhoneView view, final long now) {
        return lines(other, view, now, ZoneId.systemDefault(), false);
    }

    /** The same, optionally with the reset given as a clock time in the given zone. */
    public static List<String> lines(final LinkPayload.Other other, final PhoneView view, final long now,
                                     final ZoneId zone, final boolean clockResets) {
        return lines(other, view.stale, now, zone, clockResets);
    }

    static List<String> lines(final LinkPayload.Other other, final boolean stale, final long now,
                              final ZoneId zone, final boolean clockResets) {
        final List<String> out = new ArrayList<>();
        if (other.tokens != null) {
            // Locale.US fixes the grouping sign, so 12345 shows as "12,345 tokens" whatever the
            // phone's locale.
            out.add(String.format(Locale.US, "%,d tokens", other.tokens));
        }
        final String resets = PhoneFormat.resets(other.resetsAt, now);
        if (!resets.isEmpty()) {
            // Only the first letter is raised, so the reset line starts like a sentence on the
            // card. The empty check above keeps charAt(0) in range.
            out.add(ResetWords.withClock("" + Character.toUpperCase(resets.charAt(0)) + resets.substring(1),
                    other.resetsAt, now, zone, clockResets, true, true));
        }
        final String age = PhoneFormat.age(other.asOf, now);
        if (!stale(other, stale, now)) {
            out.add("" + Character.toUpperCase(age.charAt(0)) + age.substring(1));
        } else {
            // A reading timed ahead of the clock has no sensible age, so it gets the fixed note
            // instead.
            out.add(PhoneView.ahead(other.asOf, now)
                    ? OLD_TIME_UNKNOWN : "Old numbers: " + age);
        }
        return out;
    }

    /**
     * A reading as one sentence to be read aloud: its name first, then the share used if known,
     * then the same lines the card shows, with the reset line in its spoken form.
     */
    public static String spoken(final LinkPayload.Other other, final PhoneView view, final long now) {
        return spoken(other, view, now, ZoneId.systemDefault(), false);
    }

    public static String spoken(final LinkPayload.Other other, final PhoneView view, final long now,
                                final ZoneId zone, final boolean clockResets) {
        return spoken(other, view.stale, now, zone, clockResets);
    }

    static String spoken(final LinkPayload.Other other, final boolean stale, final long now,
                         final ZoneId zone, final boolean clockResets) {
        // The lines always end with an age or "Old numbers" line, so at least one ", " follows the
        // name. The final trim therefore never cuts into the name.
        StringBuilder r = new StringBuilder(other.name).append(": ");
        if (other.pct != null) {
            r.append(PhoneFormat.pct(other.pct)).append(" used, ");
        }
        final String resets = PhoneFormat.resets(other.resetsAt, now);
        for (String line : lines(other, stale, now, zone, clockResets)) {
            // The card's reset line was built from a capitalized copy of this text, so the match
            // ignores case to find it among the lines.
            if (!resets.isEmpty() && line.equalsIgnoreCase(ResetWords.withClock(resets,
                    other.resetsAt, now, zone, clockResets, true, true))) {
                line = ResetWords.spokenWithClock(resets, other.resetsAt, now, zone, clockResets,
                        true, true);
            }
            // The first letter is lowered because each line continues the sentence after a comma.
            r.append(Character.toLowerCase(line.charAt(0))).append(line.substring(1)).append(", ");
        }
        // This drops the trailing ", " left by the last line.
        return r.substring(0, r.length() - 2);
    }
}
