package usagemonitor.desktop.estimate;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.desktop.statusline.Snapshot;

/**
 * Learning how much each token fills the bar.
 *
 * <p>
 * The rate is measured between two official readings that share a window. How the estimate uses it is in {@link Estimator}.
 */
public final class Calibration {

    /** Two reset times this many milliseconds apart or closer are treated as one window. */
    public static final long SAME_WINDOW_MS = 10L * 60_000;

    /** A rise smaller than this between the first and last reading of a window is not used for a rate. */
    public static final double MIN_DELTA_PCT = 2.0;

    /**
     * A measured rate: how much one weighted token moves the bar, over one window.
     *
     * @param pctPerToken the percent the bar rose per weighted token
     * @param windowResetsAtMillis the reset time of the window it was measured in
     * @param measuredAtMillis when the last reading it was measured from arrived
     */
    public record Ratio(double pctPerToken, long windowResetsAtMillis, long measuredAtMillis) {
    }

    private Calibration() {
    }

    /**
     * The snapshots split into runs that report one window each, in arrival order. A reading that reports no such window is skipped
     * without ending the run.
     */
    public static List<List<Snapshot>> groups(List<Snapshot> snapshots, WindowKind kind) {
        // Each inner list is one run. A new run is only started when a snapshot is about to be
        // added, so no run is ever empty.
        final List<List<Snapshot>> split = new ArrayList<>();
        List<Snapshot> current = null;
        Snapshot.Window previous = null;
        for (Snapshot snapshot : snapshots) {
            final Snapshot.Window window = kind.of(snapshot);
            // The skipped reading leaves previous unchanged, so the next reading is compared with
            // the last one that did report this window.
            if (window == null) {
                continue;
            }
            final boolean sameWindow;
            // The first reading with this window always opens a run. Past this point previous is
            // never null.
            if (current == null) {
                sameWindow = false;
            } else {
                sameWindow = !newWindow(previous, window);
            }
            if (!sameWindow) {
                current = new ArrayList<>();
                split.add(current);
            }
            current.add(snapshot);
            previous = window;
        }
        return split;
    }

    /**
     * Whether a reading names a different window than the one before it. When both carry a reset time, the times decide; otherwise a
     * falling number is read as a new window.
     */
    static boolean newWindow(Snapshot.Window previous, Snapshot.Window window) {
        // A reset time of zero or less counts as unknown. For example, resets eight minutes apart
        // are within SAME_WINDOW_MS and stay one window.
        if (previous.resetsAtMillis > 0 && window.resetsAtMillis > 0) {
            return Math.abs(window.resetsAtMillis - previous.resetsAtMillis) > SAME_WINDOW_MS;
        }
        // With no reset times, a fall such as 40 to 5 starts a new window. An equal or rising
        // number stays in the same one.
        return window.pct < previous.pct;
    }

    /**
     * The rate from the most recent run that can give one: from its first reading to its last, the rise must be at least
     * {@link #MIN_DELTA_PCT} and some tokens must have been counted. Null when no run qualifies.
     */
    public static Ratio measure(List<Snapshot> snapshots, WindowKind kind, TokenSeries series) {
        final List<List<Snapshot>> runs = groups(snapshots, kind);
        // Runs are tried newest first, so the most recent qualifying run wins.
        for (int g = runs.size() - 1; g >= 0; g--) {
            final List<Snapshot> run = runs.get(g);
            final Snapshot first = run.get(0);
            final Snapshot last = run.get(run.size() - 1);
            // Every reading in a run reports this window, so kind.of never gives null here.
            final double rise = kind.of(last).pct - kind.of(first).pct;
            final double tokens = series.sum(first.receivedAtMillis, last.receivedAtMillis);
            // A single-reading run rises 0 and never qualifies. Requiring tokens > 0 keeps the
            // division defined. For example, a rise of 4 over 200,000 tokens gives 0.00002 per
            // token.
            if (rise >= MIN_DELTA_PCT && tokens > 0) {
                return new Ratio(rise / tokens, kind.of(last).resetsAtMillis, last.receivedAtMillis);
            }
        }
        return null;
    }

}
