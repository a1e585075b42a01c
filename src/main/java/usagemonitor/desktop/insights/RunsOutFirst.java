package usagemonitor.desktop.insights;

import usagemonitor.desktop.estimate.WindowKind;

/**
 * The headline answer: which limit runs out first, or that neither does before the reset. Derived
 * from the two {@link Projection}s.
 *
 * <p>Pure and immutable. "Neither" is a positive statement, not a missing one: both were projected
 * and both hold, so the line says so rather than staying silent. When the 5h meter has no limit,
 * the answer is about the 7d alone.</p>
 */
public final class RunsOutFirst {

    /** The window to warn about first, or null when there is nothing to warn about. */
    public final WindowKind first;
    /** The full line; never empty. */
    public final String sentence;

    private RunsOutFirst(WindowKind first, String sentence) {
        this.first = first;
        this.sentence = sentence;
    }

    /**
     * Order matters: a limit-free 5h first, then no data on both, then a used-up meter, then a
     * projected run-out, then both fine, then the mixed fallback.
     */
    public static RunsOutFirst of(Projection fiveHour, Projection sevenDay, long nowMillis) {
        // A limit-free 5h meter has nothing to say: the verdict is the 7d's alone.
        if (fiveHour.estimate.noLimit()) {
            return weeklyOnly(sevenDay, nowMillis);
        }
        Projection.Outcome a = fiveHour.outcome;
        Projection.Outcome b = sevenDay.outcome;
        if (a == Projection.Outcome.NO_DATA && b == Projection.Outcome.NO_DATA) {
            return new RunsOutFirst(null, "No data for either limit.");
        }
        // Already at the limit: the line confirms it instead of projecting.
        if (a == Projection.Outcome.AT_LIMIT || b == Projection.Outcome.AT_LIMIT) {
            // When both are used up, the 5h is named and the 7d follows as used up.
            Projection limited = a == Projection.Outcome.AT_LIMIT ? fiveHour : sevenDay;
            Projection other = limited == fiveHour ? sevenDay : fiveHour;
            String head = "The " + limited.estimate.kind.longName + " is used up ("
                + limited.estimate.text() + ")";
            return new RunsOutFirst(limited.estimate.kind, head + "; the "
                + other.estimate.kind.longName + " " + phrase(other, nowMillis) + ".");
        }
        boolean aRuns = a == Projection.Outcome.RUNS_OUT;
        boolean bRuns = b == Projection.Outcome.RUNS_OUT;
        if (aRuns || bRuns) {
            Projection lead;
            if (aRuns && bRuns) {
                // Ties go to the 5h meter.
                lead = fiveHour.runOutAtMillis <= sevenDay.runOutAtMillis ? fiveHour : sevenDay;
            } else {
                lead = aRuns ? fiveHour : sevenDay;
            }
            Projection other = lead == fiveHour ? sevenDay : fiveHour;
            return new RunsOutFirst(lead.estimate.kind, "Projection: the "
                + lead.estimate.kind.longName + " runs out first, in "
                + Durations.about(lead.runOutAtMillis - nowMillis) + "; the "
                + other.estimate.kind.longName + " " + phrase(other, nowMillis) + ".");
        }
        // NOT_RISING counts as fine here, as it does in phrase. Past this check, neither meter
        // runs out or is used up and at least one has NO_DATA or NO_RATE, so first stays null.
        if (fine(a) && fine(b)) {
            return new RunsOutFirst(null,
                "Projection: at this pace, neither limit is likely to be reached before "
                    + "it resets. This is an estimate.");
        }
        // One or both have no projection: name the state instead of staying silent.
        return new RunsOutFirst(null, "Projection: the " + fiveHour.estimate.kind.longName + " "
            + phrase(fiveHour, nowMillis) + "; the " + sevenDay.estimate.kind.longName + " "
            + phrase(sevenDay, nowMillis) + ".");
    }

    /** The verdict for the 7d alone, used when the 5h meter has no limit. */
    private static RunsOutFirst weeklyOnly(Projection w, long nowMillis) {
        String name = w.estimate.kind.longName;
        // NOT_RISING and WONT_RUN_OUT both read as not running out; NO_RATE falls to the default.
        switch (w.outcome) {
            case NO_DATA:
                return new RunsOutFirst(null, "No data for the " + name + ".");
            case AT_LIMIT:
                return new RunsOutFirst(w.estimate.kind,
                    "The " + name + " is used up (" + w.estimate.text() + ").");
            case RUNS_OUT:
                return new RunsOutFirst(w.estimate.kind, "Projection: the " + name
                    + " runs out in " + Durations.about(w.runOutAtMillis - nowMillis) + ".");
            case NOT_RISING:
            case WONT_RUN_OUT:
                return new RunsOutFirst(null,
                    "Projection: the " + name + " doesn't run out before it resets.");
            default:
                return new RunsOutFirst(null, "Projection: the " + name + " has no projection yet.");
        }
    }

    /** Outcomes that read as "will not run out in the window". */
    private static boolean fine(Projection.Outcome outcome) {
        return outcome == Projection.Outcome.WONT_RUN_OUT || outcome == Projection.Outcome.NOT_RISING;
    }

    /** The clause joined after the limit name; naming the outcome instead of omitting it. */
    static String phrase(Projection projection, long nowMillis) {
        // The default covers WONT_RUN_OUT and NOT_RISING.
        switch (projection.outcome) {
            case NO_DATA:
                return "has no data";
            case AT_LIMIT:
                return "is used up";
            case RUNS_OUT:
                return "runs out in " + Durations.about(projection.runOutAtMillis - nowMillis);
            case NO_RATE:
                return "has no projection yet";
            default:
                return "is fine";
        }
    }
}
