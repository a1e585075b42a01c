package usagemonitor.desktop.insights;

import java.util.List;

import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.Estimator;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.statusline.Snapshot;

/**
 * Everything the insights layer says, for both meters: the two per-meter paces, the two
 * projections, the overall "runs out first" sentence, and the two active-time readings.
 *
 * <p>Immutable. Calibration and the series arrive per call rather than living inside.</p>
 */
public final class AccountInsights {

    public final Pace pace5h;
    public final Pace pace7d;
    public final Projection projection5h;
    public final Projection projection7d;
    public final RunsOutFirst runsOutFirst;
    public final ActivePace active5h;
    public final ActivePace active7d;

    private AccountInsights(Pace pace5h, Pace pace7d, Projection projection5h, Projection projection7d,
        RunsOutFirst runsOutFirst, ActivePace active5h, ActivePace active7d) {
        this.active5h = active5h;
        this.active7d = active7d;
        this.pace5h = pace5h;
        this.pace7d = pace7d;
        this.projection5h = projection5h;
        this.projection7d = projection7d;
        this.runsOutFirst = runsOutFirst;
    }

    /**
     * Computes the current reading. {@code nowMillis} and the series times should be on the same
     * clock so the "last hour" window lines up.
     */
    public static AccountInsights of(Estimate fiveHour, Estimate sevenDay, Estimator estimator,
        TokenSeries series, List<Snapshot> snapshots, long nowMillis) {
        // Both projections are built before the constructor call because RunsOutFirst reads them.
        // Each gets its own window's calibration ratio as of nowMillis; a null ratio makes it fall
        // back to the official snapshot rate.
        Projection projection5h = Projection.of(fiveHour, estimator.ratio(WindowKind.FIVE_HOUR, nowMillis),
            series, snapshots, nowMillis);
        Projection projection7d = Projection.of(sevenDay, estimator.ratio(WindowKind.SEVEN_DAY, nowMillis),
            series, snapshots, nowMillis);
        // Pace reads only the estimate and the clock. ActivePace reads the series but never the
        // snapshots or the ratio, so the three lines can disagree on the same meter.
        return new AccountInsights(
            Pace.of(fiveHour, nowMillis),
            Pace.of(sevenDay, nowMillis),
            projection5h,
            projection7d,
            RunsOutFirst.of(projection5h, projection7d, nowMillis),
            ActivePace.of(fiveHour, series, nowMillis),
            ActivePace.of(sevenDay, series, nowMillis));
    }
}
