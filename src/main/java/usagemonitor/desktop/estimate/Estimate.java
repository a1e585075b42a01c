package usagemonitor.desktop.estimate;

import java.util.Locale;

/**
 * What the card shows as this window's number: official, estimated, or nothing.
 */
public final class Estimate {

    public enum State {
        /** No reading for this window. */
        NO_DATA,
        /** Claude's number, with nothing counted since that would move it. */
        REAL,
        /** Claude's last number plus the tokens counted since. */
        ESTIMATE,
        /** The window has reset since Claude's last number, so every token since the reset is on it. */
        AFTER_RESET,
        /** Reset with no rate to count the tokens since: there is no number at all. */
        RESET_NO_DATA,
        /** Claude reports that this account has no such limit. */
        NO_LIMIT
    }

    /** How old an official reading may be before it counts as old. */
    public static final long OLD_READING_MS = 30 * 60_000;

    public static Estimate noLimit(WindowKind kind) {
        // -1 stands for "no time" in both the reading and reset fields.
        return new Estimate(kind, State.NO_LIMIT, null, null, -1, -1);
    }

    public boolean noLimit() {
        return state == State.NO_LIMIT;
    }

    public static Estimate noData(WindowKind kind) {
        return new Estimate(kind, State.NO_DATA, null, null, -1, -1);
    }

    public final WindowKind kind;
    public final State state;
    /** Used percentage; null when there is no number. */
    public final Double pct;
    /** The last number Claude said, even if {@link #state} is not {@link State#REAL} any more. */
    public final Double realPct;
    public final long asOfMillis;
    public final long resetsAtMillis;

    public Estimate(WindowKind kind, State state, Double pct, Double realPct, long asOfMillis, long resetsAtMillis) {
        this.kind = kind;
        this.state = state;
        this.pct = pct;
        this.realPct = realPct;
        this.asOfMillis = asOfMillis;
        this.resetsAtMillis = resetsAtMillis;
    }

    /** Whether this window shows an official reading older than {@link #OLD_READING_MS}. */
    public boolean isOld(long nowMillis) {
        // Only official readings can be old, and the -1 placeholder times are never judged.
        return state == State.REAL && asOfMillis > 0 && nowMillis - asOfMillis > OLD_READING_MS;
    }

    /** Whether there is anything to draw a bar with at all. */
    public boolean hasNumber() {
        return pct != null;
    }

    public boolean isEstimate() {
        return state == State.ESTIMATE || state == State.AFTER_RESET;
    }

    /** The percentage rounded down, or -1 when there is no number. */
    public int wholePct() {
        // 99.9 shows as 99, so 100 appears only once it is reached.
        return pct == null ? -1 : (int)Math.floor(pct);
    }

    /** Where this window's number comes from. */
    public Source source() {
        return switch (state) {
            case REAL -> Source.OFFICIAL;
            case ESTIMATE, AFTER_RESET -> Source.ESTIMATE;
            // NO_DATA, RESET_NO_DATA and NO_LIMIT have no number to attribute.
            default -> Source.NONE;
        };
    }

    /** Where a number comes from. */
    public enum Source {
        /** Claude is quoting the number. */
        OFFICIAL("from Claude"),
        /** The number is estimated from counted tokens. */
        ESTIMATE("estimated"),
        /** There is no number. */
        NONE("no data");

        public final String label;

        Source(String label) {
            this.label = label;
        }
    }

    public String text() {
        // The switch lists every State without a default, so a new State will not compile until it
        // gets a text here.
        return switch (state) {
            case REAL -> wholePct() + "%, from Claude";
            // "~" marks every estimated number, including the after-reset one.
            case ESTIMATE -> "~" + wholePct() + "%, estimated";
            case AFTER_RESET -> "~" + wholePct() + "%, estimated (after reset)";
            case RESET_NO_DATA -> "reset, no data yet";
            case NO_LIMIT -> "no " + kind.longName;
            case NO_DATA -> "no data";
        };
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s %s %s", kind.label, state, pct);
    }

}
