package usagemonitor.desktop.view;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.insights.Pace;
import usagemonitor.desktop.statusline.Snapshot;

/**
 * A window's recent trajectory: the recorded snapshots that lie inside the window
 * [reset - length, reset], plus the current value at "now". No point is interpolated.
 * The projection to reset uses the same pace ratio the Pace row displays.
 *
 * @param points points inside the window, oldest first, strictly increasing in time
 * @param projectedPct end-of-window projection; NaN when pace has no data
 */
public record Trend(long fromMillis, long toMillis,
                           List<Point> points, double projectedPct) {
    public record Point(long atMillis, double pct) {}

    public Trend {
        // The copy makes points unmodifiable. List.copyOf also rejects null elements.
        points = List.copyOf(points);
    }

    /**
     * True when the latest valid point inside the window lies before its end and
     * there is a projection to draw from it.
     */
    public boolean paceAhead() {
        long latest = -1;
        for (var p : points) {
            // Points outside [from, to] or with a NaN percentage are ignored. The last valid one
            // in list order counts as latest.
            if (p.atMillis() >= fromMillis && p.atMillis() <= toMillis && !Double.isNaN(p.pct())) latest = p.atMillis();
        }
        // A latest point at the window's end leaves nothing ahead to draw.
        return latest >= 0 && latest < toMillis && !Double.isNaN(projectedPct);
    }

    /**
     * Build from the estimate, its pace and the recorded history.
     */
    public static Trend of(Estimate estimate, Pace pace, List<Snapshot> history, long nowMillis) {
        var kind = estimate.kind;
        // a passed or unknown reset anchors the window's end at now
        long to = estimate.resetsAtMillis > nowMillis ? estimate.resetsAtMillis : nowMillis;
        long from = to - kind.lengthMillis;
        var points = new ArrayList<Point>();
        for (var s : history) {
            var w = kind == WindowKind.FIVE_HOUR ? s.fiveHour : s.sevenDay;
            long ts = s.receivedAtMillis;
            // Snapshots after now, or not later than the previous point, are dropped, so times
            // stay strictly increasing.
            if (w != null && ts >= from && ts <= nowMillis
                && (points.isEmpty() || ts > points.get(points.size() - 1).atMillis())) {
                points.add(new Point(ts, w.pct));
            }
        }
        // close the line at now with the current value
        if (estimate.hasNumber() && (points.isEmpty() || points.get(points.size() - 1).atMillis() < nowMillis)) {
            // hasNumber guards the unboxing of pct.
            points.add(new Point(nowMillis, estimate.pct.doubleValue()));
        }
        double projected = Double.NaN;
        if (pace.state != Pace.State.NO_DATA && pace.elapsedPct > 0) {
            // Extends the current rate to the window's end. Example: 30% used at 50% elapsed
            // projects 60%. This is paceRatio times 100.
            projected = pace.usedPct * 100.0 / pace.elapsedPct;
        }
        return new Trend(from, to, points, projected);
    }
}
