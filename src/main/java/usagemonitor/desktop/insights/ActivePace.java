package usagemonitor.desktop.insights;

import usagemonitor.core.text.ActivePaceWords;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.estimate.WindowKind;

/**
 * A projection measured in active work time rather than the clock.
 *
 * <p>Only the time between replies that came close together counts as active; breaks are left
 * out. The remaining share of the meter is spread over active time at the rate seen so far in the
 * window.</p>
 *
 * <p>This is an estimate and the wording says so.</p>
 */
public final class ActivePace {

    // === constants ===

    /** Not shown until the window has seen this much active time. */
    public static final long MIN_ACTIVE_MS = 10 * 60_000L;

    /** A gap longer than this is silence, not work. */
    public static final long IDLE_GAP_MS = 5 * 60_000L;

    /** Read after the line, the hedge that keeps this honest. */
    public static final String HOW = "Counts only the time between replies that came within 5 minutes "
        + "of each other; breaks are left out. Use on the web or other devices can change it. This is "
        + "an estimate.";

    /** Whether the active-time line is shown. */
    public static final boolean ON = true;

    /**
     * NO_RATE covers both zero usage and under MIN_ACTIVE_MS of active time; RUNS_OUT and
     * WONT_RUN_OUT only follow a positive rate.
     */
    public static enum Outcome { NO_DATA, NO_RATE, AT_LIMIT, RUNS_OUT, WONT_RUN_OUT }

    public final Estimate estimate;
    public final Outcome outcome;
    /** Active milliseconds until the limit, RUNS_OUT only. */
    public final long activeLeftMillis;

    private ActivePace(Estimate estimate, Outcome outcome, long activeLeftMillis) {
        this.estimate = estimate;
        this.outcome = outcome;
        this.activeLeftMillis = activeLeftMillis;
    }

    public static ActivePace of(Estimate estimate, TokenSeries series, long nowMillis) {
        // An after-reset or past reset leaves no window to measure, and this check also keeps the
        // time to reset positive below.
        if (!estimate.hasNumber() || estimate.state == Estimate.State.AFTER_RESET
            || estimate.resetsAtMillis <= nowMillis) {
            return new ActivePace(estimate, Outcome.NO_DATA, -1);
        }
        if (estimate.pct >= 100.0) {
            return new ActivePace(estimate, Outcome.AT_LIMIT, -1);
        }
        // The window start is inferred from the reset, as in Pace.
        long windowStart = estimate.resetsAtMillis - estimate.kind.lengthMillis;
        long activeMillis = activeMillis(series, windowStart, nowMillis);
        if (estimate.pct <= 0.0 || activeMillis < MIN_ACTIVE_MS) {
            return new ActivePace(estimate, Outcome.NO_RATE, -1);
        }
        // The remaining share at the rate so far: 25% used over 40 active minutes gives 75 * 40 /
        // 25 = 120 active minutes left. Rounded up so the line never comes early.
        long leftMillis = (long) Math.ceil((100.0 - estimate.pct) * activeMillis / estimate.pct);
        // Active time cannot pass faster than the clock, so a need at least as long as the time to
        // reset means the reset comes first.
        if (leftMillis >= estimate.resetsAtMillis - nowMillis) {
            return new ActivePace(estimate, Outcome.WONT_RUN_OUT, -1);
        }
        return new ActivePace(estimate, Outcome.RUNS_OUT, leftMillis);
    }

    /**
     * Active milliseconds in the range: the sum of the gaps between consecutive reply times that
     * are no longer than the idle gap.
     */
    static long activeMillis(TokenSeries series, long fromMillis, long toMillis) {
        long active = 0;
        long last = Long.MIN_VALUE;
        for (long at : series.timesIn(fromMillis, toMillis)) {
            // The first reply has no predecessor. Times 0, 2, 3 and 20 minutes give 2 + 1 = 3
            // minutes; the 17-minute break is dropped. Gaps are taken in the order the series
            // returns them.
            if (last != Long.MIN_VALUE && at - last <= IDLE_GAP_MS) {
                active += at - last;
            }
            last = at;
        }
        return active;
    }

    /** The line shown to the user. */
    public String text() {
        return ActivePaceWords.line(estimate.kind == WindowKind.SEVEN_DAY, wire());
    }

    /**
     * Active time to the limit in milliseconds: {@code -1} when it won't run out before the reset,
     * {@code null} when there is nothing to show.
     */
    public Long wire() {
        switch (outcome) {
            case NO_DATA:
            case NO_RATE:
            case AT_LIMIT:
                return null;
            case RUNS_OUT:
                return activeLeftMillis;
            // Only WONT_RUN_OUT reaches here.
            default:
                return -1L;
        }
    }
}
