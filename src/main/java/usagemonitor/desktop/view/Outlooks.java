package usagemonitor.desktop.view;

import java.util.List;

import usagemonitor.core.text.ProjectionWords;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.insights.Pace;
import usagemonitor.desktop.insights.Projection;
import usagemonitor.desktop.model.AccountView;

/**
 * Which projections the panel offers for an account, and the outlook each
 * one gives.
 */
public final class Outlooks {

    private Outlooks() { }

    /**
     * The 5-hour flag of each projection tab, in order: the 5-hour window
     * first when the account has one, then the 7-day window.
     */
    public static List<Boolean> tabs(AccountView account) {
        // Without a 5-hour limit only the 7-day tab is offered.
        return account.fiveHour.noLimit() ? List.of(Boolean.FALSE)
                : List.of(Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * One window's outlook: running out when the projection says so, else the
     * projection's rate continued to the reset and capped at 100%, else the
     * pace continued to the reset.
     */
    public static ProjectionWords.Outlook of(AccountView account, boolean fiveHour,
                                             long currentTime) {
        Estimate estimate = fiveHour ? account.fiveHour : account.sevenDay;
        Projection projection = fiveHour ? account.insights.projection5h
                : account.insights.projection7d;
        Pace pace = fiveHour ? account.insights.pace5h : account.insights.pace7d;
        long resetAt = estimate.resetsAtMillis;
        double burn = OverviewFacts.paceRatio(pace);
        // No reading: nothing to project.
        if (!estimate.hasNumber()) {
            // NaN marks an unknown value and -1 marks no run-out time.
            return new ProjectionWords.Outlook(fiveHour, Double.NaN, resetAt, Double.NaN,
                    -1L, Double.NaN);
        }
        double current = estimate.pct;
        Projection.Outcome outcome = projection.outcome;
        // Running out is reported as reaching 100% at the projection's run-out time.
        if (outcome == Projection.Outcome.RUNS_OUT) {
            return new ProjectionWords.Outlook(fiveHour, current, resetAt, burn,
                    projection.runOutAtMillis, 100.0);
        }
        if (!Double.isNaN(projection.perMs) && resetAt > currentTime) {
            // A falling rate is treated as flat, so the outlook never drops below the current
            // percent. At 40%, a rate adding 80 points by the reset caps at 100.
            double horizon = Math.max(0.0, projection.perMs)
                    * (resetAt - currentTime);
            return new ProjectionWords.Outlook(fiveHour, current, resetAt, burn, -1L,
                    Math.min(100.0, current + horizon));
        }
        // Pace is used only when it is a number and the reset is still ahead.
        if (!Double.isNaN(burn) && resetAt > currentTime) {
            return byPace(fiveHour, current, resetAt, pace.elapsedPct,
                    estimate.kind.lengthMillis, currentTime);
        }
        // The reset is passed or no rate exists, so the projected percent is unknown.
        return new ProjectionWords.Outlook(fiveHour, current, resetAt, burn, -1L,
                Double.NaN);
    }

    /**
     * The outlook from pace alone: the percent used so far, spread evenly over
     * the elapsed part of the window, continued to the reset. It runs out when
     * that line crosses 100% before the reset.
     */
    static ProjectionWords.Outlook byPace(boolean fiveHour, double current, long resetAt,
                                          double elapsedPct, long lengthMillis, long currentTime) {
        // For example, 30% used at 50% elapsed gives 0.6.
        double referenceRate = current / elapsedPct; // percent used per percent of window elapsed
        // Nothing used yet: no rate to continue.
        if (current <= 0.0) {
            // Nothing used: the projected percent is 0 with no run-out.
            return new ProjectionWords.Outlook(fiveHour, current, resetAt, referenceRate, -1L, 0.0);
        }
        double elapsedMillis = elapsedPct / 100.0 * lengthMillis; // time since the window opened
        double percentPerMilli = current / elapsedMillis;         // the constant rate
        double headroom = 100.0 - current;
        // In a 5-hour window at 50% elapsed, 9_000_000 ms have passed. At 30% used, the 70 points
        // of headroom last 21_000_000 ms, well past a reset 2.5 hours away.
        long runOutAt = currentTime + (long) (headroom / percentPerMilli);
        if (runOutAt < resetAt) {
            return new ProjectionWords.Outlook(fiveHour, current, resetAt, referenceRate,
                    runOutAt, 100.0);
        }
        // The same rate over the whole window gives referenceRate times 100, so 0.6 projects 60%.
        return new ProjectionWords.Outlook(fiveHour, current, resetAt, referenceRate,
                -1L, referenceRate * 100.0);
    }
}
