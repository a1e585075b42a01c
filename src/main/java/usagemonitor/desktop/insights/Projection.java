package usagemonitor.desktop.insights;

import java.util.List;

import usagemonitor.desktop.estimate.Calibration;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.statusline.Snapshot;

/**
 * Whether a meter runs out before its window resets, at the burn seen in the last hour.
 *
 * <p><b>The rate has two sources.</b> When the window has a {@link Calibration.Ratio}, the token
 * sum of the last hour is turned into percentage points per millisecond with it. Without a ratio,
 * the official rate is the {@code pct} delta across the newest snapshot group; it needs a fresh
 * estimate, a matching reset time, at least two snapshots and a long enough span, so it can come
 * up empty. An absent rate is NO_RATE; a non-positive one is NOT_RISING.</p>
 */
public final class Projection {

    // === constants ===

    /** The trailing window the burn rate is read from. */
    public static final long RATE_SPAN_MS = 60L * 60_000L;

    /** Shortest snapshot span an official rate is read from; shorter is noise, not signal. */
    public static final long MIN_OFFICIAL_SPAN_MS = 10L * 60_000L;

    public static enum Outcome { NO_DATA, NO_RATE, AT_LIMIT, NOT_RISING, RUNS_OUT, WONT_RUN_OUT }

    public final Estimate estimate;
    public final Outcome outcome;
    /** Absolute epoch millis when the meter is projected to reach 100%, RUNS_OUT only. */
    public final long runOutAtMillis;
    /** Where the rate came from; NONE when there was no data or no rate. */
    public final Estimate.Source basis;
    /** Percentage points per millisecond the projection used; NaN when it had no rate at all. */
    public final double perMs;

    /**
     * Leaves perMs NaN, for outcomes reached before any rate exists.
     */
    Projection(Estimate estimate, Outcome outcome, long runOutAtMillis, Estimate.Source basis) {
        this(estimate, outcome, runOutAtMillis, basis, Double.NaN);
    }

    Projection(Estimate estimate, Outcome outcome, long runOutAtMillis, Estimate.Source basis,
        double perMs) {
        this.perMs = perMs;
        this.estimate = estimate;
        this.outcome = outcome;
        this.runOutAtMillis = runOutAtMillis;
        this.basis = basis;
    }

    /**
     * Projects one meter. A {@code null} ratio means no calibration for this window yet; the
     * official rate from {@code snapshots} is used then.
     */
    public static Projection of(Estimate estimate, Calibration.Ratio ratio, TokenSeries series,
        List<Snapshot> snapshots, long nowMillis) {
        if (!estimate.hasNumber()) {
            return new Projection(estimate, Outcome.NO_DATA, -1, Estimate.Source.NONE);
        }
        if (estimate.pct >= 100.0) {
            return new Projection(estimate, Outcome.AT_LIMIT, -1, estimate.source());
        }
        double perMs;
        Estimate.Source basis;
        if (ratio != null) {
            long from = nowMillis - RATE_SPAN_MS;
            // Tokens of the last hour times points per token, spread over the hour: 30,000 tokens
            // at 0.001 points each is 30 points per hour. A quiet hour gives zero and so
            // NOT_RISING, not NO_RATE.
            perMs = ratio.pctPerToken() * series.sum(from, nowMillis) / RATE_SPAN_MS;
            basis = Estimate.Source.ESTIMATE;
        } else {
            Double official = officialRate(estimate, snapshots, nowMillis);
            if (official == null) {
                return new Projection(estimate, Outcome.NO_RATE, -1, Estimate.Source.NONE);
            }
            perMs = official;
            basis = Estimate.Source.OFFICIAL;
        }
        // Zero and negative rates both stop here; the rate is still kept on the result.
        if (perMs <= 0.0) {
            return new Projection(estimate, Outcome.NOT_RISING, -1, basis, perMs);
        }
        // Rounded up so the run-out time is never earlier than the rate implies. Example: 60% used
        // at 30 points per hour leaves 40 points, so 80 minutes.
        long remainingMs = (long) Math.ceil((100.0 - estimate.pct) / perMs);
        long runOutAt = nowMillis + remainingMs;
        // Only a known reset still ahead can come first; an unknown or past reset leaves a
        // RUNS_OUT time.
        boolean beatsReset = estimate.resetsAtMillis > nowMillis && estimate.resetsAtMillis <= runOutAt;
        return beatsReset
            ? new Projection(estimate, Outcome.WONT_RUN_OUT, -1, basis, perMs)
            : new Projection(estimate, Outcome.RUNS_OUT, runOutAt, basis, perMs);
    }

    /**
     * The official per-millisecond rate, or null when it cannot be believed: a stale estimate
     * (older than ten minutes), no snapshots, a snapshot group from a different window, fewer than
     * two readings, or too short a span.
     */
    static Double officialRate(Estimate estimate, List<Snapshot> snapshots, long nowMillis) {
        // A negative asOfMillis is taken as never read.
        if (estimate.asOfMillis < 0 || nowMillis - estimate.asOfMillis > 600_000L) {
            return null;
        }
        // The rate comes from the newest window group, which is the window the estimate is about.
        List<List<Snapshot>> groups = Calibration.groups(snapshots, estimate.kind);
        if (groups.isEmpty()) {
            return null;
        }
        List<Snapshot> group = groups.get(groups.size() - 1);
        Snapshot newest = group.get(group.size() - 1);
        Snapshot.Window meter = estimate.kind.of(newest);
        // Reset times more than ten minutes apart mean a different window; only checked when both
        // are known.
        if (estimate.resetsAtMillis > 0 && meter.resetsAtMillis > 0
            && Math.abs(meter.resetsAtMillis - estimate.resetsAtMillis) > 600_000L) {
            return null;
        }
        // The latest snapshot at least one rate span old, or the group's first one.
        Snapshot oldest = group.get(0);
        // Keeps the last qualifying snapshot, so with the group in receive order this is the one
        // nearest an hour back; if none is that old, the group's first one stays.
        for (Snapshot snapshot : group) {
            if (snapshot.receivedAtMillis <= nowMillis - RATE_SPAN_MS) {
                oldest = snapshot;
            }
        }
        long spanMillis = nowMillis - oldest.receivedAtMillis;
        // With one snapshot, oldest is the newest itself and its delta is always zero, so the size
        // check is needed even when the span is long enough.
        if (group.size() < 2 || spanMillis < MIN_OFFICIAL_SPAN_MS) {
            return null; // a delta needs two readings and a long enough span
        }
        // Example: 12% at the oldest and 18% at the newest over a 30-minute span gives 6 /
        // 1,800,000 points per ms. A drop gives a negative rate, which reads as NOT_RISING.
        double used = meter.pct - estimate.kind.of(oldest).pct;
        return used / spanMillis;
    }

    /** The user-facing clause; the clock is supplied per call. */
    public String text(long nowMillis) {
        switch (outcome) {
            case NO_DATA:
                return "no data";
            case AT_LIMIT:
                return "used up";
            case NO_RATE:
                return "projection: not enough data yet";
            case NOT_RISING:
                return "projection: not rising";
            case RUNS_OUT:
                return "projection: runs out in " + Durations.about(runOutAtMillis - nowMillis);
            default:
                return "projection: will not run out before reset";
        }
    }
}
