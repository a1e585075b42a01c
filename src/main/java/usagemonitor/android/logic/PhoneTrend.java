package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.payload.LinkPayload;

/**
 * In-memory shape of this phone's readings, per account: trimmed to
 * the current 5-hour window or 7 days back. They never reach disk.
 * A point carries its ACTUAL time, so the chart places points on one
 * shared clock instead of by index.
 */
public final class PhoneTrend
{
    /**
     * When a cap is reached, the oldest points are dropped first.
     */
    static final int MAX_POINTS = 600;
    /** At most one weekly point per this step, in millis. */
    static final long WEEK_STEP = 15 * 60_000L;
    static final int MAX_WEEK_POINTS = 700;

    /**
     * One plotted reading: when it was taken (epoch millis) and the
     * usage percentage at that moment. The x-pixel of a point comes
     * from its time, nothing else.
     */
    public record Point(long atMillis, double pct) {}

    /**
     * Per account, the 5-hour readings gathered in this process, with
     * the desktop's trail backfilling what came before the first one.
     * Forgotten when that window expires.
     */
    private final Map<String, List<Point>> byAlias = new HashMap<>();

    /** Per account, the weekly readings gathered in this process, one at most per WEEK_STEP. */
    private final Map<String, List<Point>> weekByAlias = new HashMap<>();

    public synchronized void add(LinkPayload payload, long seenAtMillis)
    {
        for (LinkPayload.Account acc : payload.accounts)
        {
            List<Point> points = byAlias.computeIfAbsent(acc.alias, a -> new ArrayList<>());
            // One window (5 hours) back from now, its left edge DEFINED by now,
            // not by the desktop's message: a point from the previous window
            // would become connected to one point of the current one.
            points.removeIf(point -> point.atMillis < seenAtMillis - PhoneOverview.FIVE_HOURS || point.atMillis >= seenAtMillis);
            // The window start is the reset time minus the span. Example: a reset at 17:00 keeps
            // 5-hour points from 12:00 on.
            since(points, acc.h5.resetsAt, PhoneOverview.FIVE_HOURS);
            // The backfill runs after both trims, so it only fills what lies before the oldest
            // point left. Trail points older than the window stay until the next add trims them,
            // and window() skips them on read.
            earlier(points, acc.h5.trail);
            // Without a percentage no point is added, but the trims above still run.
            if (acc.h5.pct != null)
            {
                points.add(new Point(seenAtMillis, acc.h5.pct));
            }
            while (points.size() > MAX_POINTS)
            {
                points.remove(0);
            }

            // The weekly series, kept for 7 days back.
            List<Point> week = weekByAlias.computeIfAbsent(acc.alias, a -> new ArrayList<>());
            week.removeIf(point -> point.atMillis < seenAtMillis - PhoneOverview.WEEK || point.atMillis >= seenAtMillis);
            since(week, acc.d7.resetsAt, PhoneOverview.WEEK);
            earlier(week, acc.d7.trail);
            // Within WEEK_STEP of the point before the last, the new reading
            // replaces the last one instead of adding another.
            int n = week.size();
            // The gap is measured from the point before the last, so the last point slides
            // forward. Example: points at 10:00 and 10:05 with a reading at 10:10 (10 minutes <
            // 15) replace 10:05. A reading at 10:16 is appended instead.
            if (n >= 2 && seenAtMillis - week.get(n - 2).atMillis < WEEK_STEP && acc.d7.pct != null)
            {
                week.set(n - 1, new Point(seenAtMillis, acc.d7.pct));
            }
            else if (acc.d7.pct != null)
            {
                week.add(new Point(seenAtMillis, acc.d7.pct));
            }
            while (week.size() > MAX_WEEK_POINTS)
            {
                week.remove(0);
            }
        }
        // Accounts missing from this payload are forgotten in both series; a payload with no
        // accounts clears everything.
        byAlias.keySet().removeIf(alias -> payload.accounts.stream().noneMatch(a -> a.alias.equals(alias)));
        weekByAlias.keySet().removeIf(alias -> payload.accounts.stream().noneMatch(a -> a.alias.equals(alias)));
    }

    /**
     * Drops readings older than the window the desktop says this
     * account is in. Without a reset time there is nothing to trim.
     */
    private static void since(List<Point> points, Long windowStartsAt, long spanMillis)
    {
        if (windowStartsAt != null)
        {
            points.removeIf(point -> point.atMillis < windowStartsAt - spanMillis);
        }
    }

    /**
     * Inserts the desktop's trail points older than everything known
     * here (the backfill of a window the phone joined late); anything
     * at least as new as the oldest is dropped, phone readings own the
     * recent past.
     */
    private static void earlier(List<Point> points, List<LinkPayload.Reading> trail)
    {
        // With no points yet, every trail point is taken.
        long oldest = points.isEmpty() ? Long.MAX_VALUE : points.get(0).atMillis;
        List<Point> backfill = new ArrayList<>();
        for (LinkPayload.Reading read : trail)
        {
            // Strictly older only: a trail point at the same time as the oldest reading is
            // dropped.
            if (read.at() < oldest)
            {
                backfill.add(new Point(read.at(), read.pct()));
            }
        }
        // Inserted in the order given, so the list stays oldest-first only if the trail arrives
        // oldest-first.
        points.addAll(0, backfill);
    }

    /**
     * This process's 5-hour points of one account from the start of the
     * window that resets at {@code windowStartsAt} up to
     * {@code nowPlusFarMillis}; empty when either is unknown.
     */
    public synchronized List<Point> window(String alias, Long windowStartsAt, long nowPlusFarMillis)
    {
        return in(byAlias.get(alias), windowStartsAt, PhoneOverview.FIVE_HOURS, nowPlusFarMillis);
    }

    /**
     * This process's weekly points of one account from the start of the
     * week that resets at {@code weekStartsAt} up to
     * {@code nowPlusFarMillis}; empty when either is unknown.
     */
    public synchronized List<Point> weekly(String alias, Long weekStartsAt, long nowPlusFarMillis)
    {
        return in(weekByAlias.get(alias), weekStartsAt, PhoneOverview.WEEK, nowPlusFarMillis);
    }

    private static List<Point> in(List<Point> points, Long windowStartsAt, long spanMillis, long nowPlusFarMillis)
    {
        // An alias never seen here, or an unknown reset time, gives an empty list.
        if (points == null || windowStartsAt == null)
        {
            return List.of();
        }
        // windowStartsAt is the reset time, so the span is subtracted. Both ends are inclusive.
        long currentStart = windowStartsAt - spanMillis;
        // A fresh list of immutable points, so callers can read it without holding this object's
        // lock.
        List<Point> result = new ArrayList<>();
        for (Point point : points)
        {
            if (point.atMillis >= currentStart && point.atMillis <= nowPlusFarMillis)
            {
                result.add(point);
            }
        }
        return result;
    }

    /** Forgets all readings. */
    public synchronized void clear()
    {
        byAlias.clear();
        weekByAlias.clear();
    }
}
