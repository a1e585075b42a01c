package usagemonitor.desktop.view;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.text.ProjectionWords;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.platform.ClockStyle;

/**
 * Plain words describing each chart, in the figures the chart shows.
 */
public final class ChartWords {

    /** The granularity offered over the seven days. */
    public static final String WEEK = "This week";

    /** The trend within the current allowance window. */
    public static final String TREND = "5-hour limit trend";

    /** The projection lines. */
    public static final String PROJECTION = "Projection chart";

    /** What the week picture shows at all. */
    private static final String WEEK_HEAD =
            "Weekly percent used over the last 7 days.";

    /** Shown when there is no reading yet. */
    private static final String NONE = "No reading yet.";

    /** An exact figure is a fact. An estimate ends like this. */
    private static final String ESTIMATE = " This is an estimate.";

    private ChartWords() { }

    /** The trend chart: how the window has been going, and what that suggests. */
    public static String trend(Trend trend, Estimate est, long nowMillis) {
        // With no figure at all, the whole chart is described as having no reading, not as an
        // empty line.
        if (est.state == Estimate.State.NO_DATA || est.state == Estimate.State.NO_LIMIT) {
            return NONE;
        }
        StringBuilder s = new StringBuilder(
                "Percent used in this window: ");
        // When there is a number, the figure is placed on the line of readings, after the first
        // reading.
        if (est.hasNumber()) {
            s.append(line(trend.points(), est, nowMillis));
        } else {
            // No number to place on the line: the figure is said on its own.
            s.append(Texts.figure(est, nowMillis));
        }
        s.append('.');
        if (trend.paceAhead()) {
            // Only a pace that is running ahead adds an outlook. It is capped at 100 and rounded
            // to the nearest whole number, so 131.6 gives "100%" and 72.4 gives "72%".
            s.append(" At this pace, about ").append(Math.round(
                    Math.min(100.0, trend.projectedPct()))).append("% at the reset.");
            s.append(ESTIMATE);
        }
        return s.toString();
    }

    /** The week picture: how each meter has been, over the seven days. */
    public static String week(List<Line> lines, long nowMillis) {
        StringBuilder s = new StringBuilder(WEEK_HEAD);
        for (Line l : lines) {
            s.append(' ').append(l.name()).append(": ")
                    .append(line(l.points(), l.now(), nowMillis)).append('.');
        }
        return s.toString();
    }

    /**
     * The projection of where this window is heading: the latest reading,
     * then the outlook's middle sentence.
     */
    public static String projection(Trend trend, Estimate est,
            ProjectionWords.Outlook outlook, boolean estimated,
            long nowMillis, ZoneId zone) {
        if (!est.hasNumber()) {
            return NONE;
        }
        List<Trend.Point> points = readings(trend.points(), est, nowMillis);
        String reading = latest(points, est, nowMillis);
        return reading + ". "
                + ProjectionWords.middle(outlook, nowMillis, zone, ClockStyle.APP.h24())
                + '.' + (estimated ? ESTIMATE : "");
    }

    /**
     * The readings as words: the first one when there are several, then the
     * latest.
     */
    private static String line(List<Trend.Point> points, Estimate est, long nowMillis) {
        // Work from a copy with any duplicate final point dropped, so the current estimate is not
        // also counted as a reading.
        List<Trend.Point> rest = readings(points, est, nowMillis);
        String last = latest(rest, est, nowMillis);
        // An empty latest text happens only when there are no readings and no figure.
        if (last.isEmpty()) {
            return "no reading yet";
        }
        // The first reading is named only when at least two remain. With one point, first and
        // latest would be the same reading.
        return (rest.size() < 2 ? "" : percent(rest.get(0)) + " at the first reading, ")
                + last;
    }

    /**
     * The latest reading, together with the figure the meter shows when there
     * is one.
     */
    private static String latest(List<Trend.Point> readings, Estimate est, long nowMillis) {
        // NO_DATA and NO_LIMIT have no figure to show, so the figure is empty and only the
        // reading's percent is said.
        String figure = est.state == Estimate.State.NO_DATA || est.state == Estimate.State.NO_LIMIT
                ? "" : Texts.figure(est, nowMillis);
        // For a REAL estimate the figure already stands for the latest reading, so the last
        // point's percent is not said a second time.
        if (est.state == Estimate.State.REAL) {
            return figure + ", at the latest reading";
        }
        // With no readings the figure stands alone. If it is also empty, line() says "no reading
        // yet".
        if (readings.isEmpty()) {
            return figure;
        }
        return percent(readings.get(readings.size() - 1))
                + " at the latest reading"
                + (figure.isEmpty() ? "" : "; " + figure);
    }

    /**
     * The points without the last one when it is only the current estimate
     * repeated at this moment.
     */
    private static List<Trend.Point> readings(List<Trend.Point> points, Estimate est, long nowMillis) {
        // A copy, so the caller's list is never changed by the removal below.
        List<Trend.Point> rest = new ArrayList<>(points);
        int n = rest.size();
        // Drop the last point only when it sits exactly at nowMillis with the estimate's percent.
        // It must also be an estimate, or be preceded by a point with the same percent. Points 58
        // then 72 with a real 72 are kept, while 72 then 72 drops the last.
        if (n > 0 && est.hasNumber()
                && rest.get(n - 1).atMillis() == nowMillis
                && rest.get(n - 1).pct() == est.pct
                && (est.isEstimate()
                    || (n > 1 && rest.get(n - 2).pct() == est.pct))) {
            rest.remove(n - 1);
        }
        return rest;
    }

    /** A point's percent, rounded down. */
    private static String percent(Trend.Point p) {
        // Rounded down, so 72.9 reads "72%".
        return (int) Math.floor(p.pct()) + "%";
    }

    /**
     * One line of the week picture: a meter, the readings taken, and where it
     * stands.
     */
    public record Line(String name, List<Trend.Point> points, Estimate now) {
        /**
         * Copied so later changes to the caller's list do not reach the line. List.copyOf also
         * rejects a null element.
         */
        public Line { points = List.copyOf(points); }
    }
}
