package usagemonitor.desktop.insights;

import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.WindowKind;

/**
 * Where a {@link Estimate meter} sits against an even-use line: usage so far versus the share of the
 * window that has passed. A window half gone at half used is on pace; ahead burns too fast, behind
 * has room.
 *
 * <p>Pure and immutable. The window start is inferred from the reset: start = reset minus the
 * window length.</p>
 */
public final class Pace {

    // === constants ===

    /** Percentage points either side of the line that still count as on pace. */
    public static final double ON_PACE_BAND = 3.0;

    public static enum State { NO_DATA, AHEAD, ON_PACE, BEHIND }

    public final WindowKind kind;
    public final State state;
    /** Used so far, in percent; NaN for NO_DATA. */
    public final double usedPct;
    /** The even-use line: share of the window already passed, in percent; NaN for NO_DATA. */
    public final double elapsedPct;
    /** What the used share came from; NONE for NO_DATA. */
    public final Estimate.Source source;

    private Pace(WindowKind kind, State state, double usedPct, double elapsedPct, Estimate.Source source) {
        this.kind = kind;
        this.state = state;
        this.usedPct = usedPct;
        this.elapsedPct = elapsedPct;
        this.source = source;
    }

    /** Builds the pace of one meter. {@code nowMillis} must be on the same clock as the reset. */
    public static Pace of(Estimate estimate, long nowMillis) {
        // A reset at or below zero is read as unknown; a reset at or before now means the window
        // is over.
        if (!estimate.hasNumber() || estimate.state == Estimate.State.AFTER_RESET
            || estimate.resetsAtMillis <= 0 || estimate.resetsAtMillis <= nowMillis) {
            return new Pace(estimate.kind, State.NO_DATA, Double.NaN, Double.NaN, Estimate.Source.NONE);
        }
        WindowKind kind = estimate.kind;
        long start = estimate.resetsAtMillis - kind.lengthMillis;
        // Example: a 5h window resetting in 2h started 3h ago, so 60% has passed; 65% used is 5
        // points ahead, outside the band, so AHEAD.
        double elapsed = 100.0 * (nowMillis - start) / kind.lengthMillis;
        // Clamped because a reset further away than one window length would otherwise give a
        // negative share.
        elapsed = Math.max(0.0, Math.min(100.0, elapsed));
        double delta = estimate.pct - elapsed;
        // The band is inclusive: exactly 3 points off still counts as on pace.
        State state = Math.abs(delta) <= ON_PACE_BAND ? State.ON_PACE
            : delta > 0 ? State.AHEAD : State.BEHIND;
        return new Pace(kind, state, estimate.pct, elapsed, estimate.source());
    }

    /** The pace line, e.g. "on pace: ... used (...), ...% of the window passed". */
    public String text() {
        switch (state) {
            case NO_DATA:
                return "pace: no data";
            case AHEAD:
                return "ahead of pace: " + detail();
            case BEHIND:
                return "behind pace: " + detail();
            default:
                return "on pace: " + detail();
        }
    }

    private String detail() {
        // Floored, so 99.9% used reads as 99%, not 100%.
        return (int) Math.floor(usedPct) + "% used (" + source.label + "), "
            + (int) Math.floor(elapsedPct) + "% of the window passed";
    }
}
