package usagemonitor.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Buckets for the drill-down bar charts. Pure and awt-free so the bucketing,
 * the switch-over and the axis labels can be tested without a screen.
 *
 * <p>Within two days hours are the unit; past that a bar is a day.
 */
public final class DrillBars {

    /** One drawn bar: when it starts, and what it counts. */
    public record Bar(long start, long tokens) {
    }

    public static final long HOUR = 3_600_000L;

    /** Past a two-day span a bar is a day rather than an hour. */
    public static final long BY_HOUR_SPAN = 48 * HOUR;

    private DrillBars() {
    }

    /** Whether these points should be drawn as days. */
    public static boolean byDay(Map<Long, Long> points) {
        if (points.isEmpty()) {
            return false;
        }
        TreeMap<Long, Long> sorted = new TreeMap<>(points);
        // A span of exactly 48 hours stays hourly.
        return sorted.lastKey() - sorted.firstKey() > BY_HOUR_SPAN;
    }

    /**
     * The bars to draw: every hour from first to last, or every day from first
     * to last, with zero where nothing was counted.
     *
     * @param points millis to tokens
     */
    public static List<Bar> bars(Map<Long, Long> points, ZoneId zone) {
        List<Bar> out = new ArrayList<>();
        if (points.isEmpty()) {
            return out;
        }
        TreeMap<Long, Long> sorted = new TreeMap<>(points);
        if (!byDay(points)) {
            // Points are read as an hourly grid from the first key. A key that is not a whole
            // number of hours after it is never looked up.
            for (long at = sorted.firstKey(); at <= sorted.lastKey(); at += HOUR) {
                out.add(new Bar(at, sorted.getOrDefault(at, 0L)));
            }
            return out;
        }

        TreeMap<LocalDate, Long> byDay = new TreeMap<>();
        // Days are calendar days in the given zone, so the same points can split differently in
        // another zone.
        sorted.forEach((at, tokens) -> byDay.merge(day(at, zone), tokens, Long::sum));
        // Every day between the first and the last gets a bar, zero when nothing was counted.
        for (LocalDate d = byDay.firstKey(); !d.isAfter(byDay.lastKey()); d = d.plusDays(1)) {
            // Each day's bar starts at that zone's local start of day, which atStartOfDay finds
            // even across a daylight-saving change.
            out.add(new Bar(d.atStartOfDay(zone).toInstant().toEpochMilli(), byDay.getOrDefault(d, 0L)));
        }
        return out;
    }

    /**
     * The points summed per day when drawn by day, each day keyed by its first
     * point, and the last day by the last point. Unchanged when drawn by hour.
     */
    public static Map<Long, Long> folded(Map<Long, Long> points, ZoneId zone) {
        if (!byDay(points)) {
            return points;
        }
        TreeMap<Long, Long> sorted = new TreeMap<>(points);
        TreeMap<LocalDate, long[]> byDay = new TreeMap<>(); // {first point, tokens}
        sorted.forEach((at, tokens) -> byDay.computeIfAbsent(day(at, zone),
                d -> new long[] {at, 0})[1] += tokens);

        Map<Long, Long> out = new HashMap<>();
        // The last day is keyed by the last point rather than its first, so the newest point's key
        // survives the folding.
        byDay.forEach((d, bar) -> out.put(
                d.equals(byDay.lastKey()) ? sorted.lastKey() : bar[0], bar[1]));
        return out;
    }

    /** The axis label for one bar. */
    public static String label(long millis, boolean day, ZoneId zone) {
        // Locale.ENGLISH keeps month names and AM/PM in English whatever the system locale. An
        // hour label reads like "3 PM".
        DateTimeFormatter f = DateTimeFormatter.ofPattern(day ? "MMM d" : "h a", Locale.ENGLISH);
        return f.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    private static LocalDate day(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }
}
