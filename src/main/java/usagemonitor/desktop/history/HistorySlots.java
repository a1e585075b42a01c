package usagemonitor.desktop.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.payload.HistoryMore;
import usagemonitor.core.payload.HistorySlot;

/**
 * Pure assembly of one /history block: the same bucket aggregations as {@link HistoryReport}, over
 * explicit hour ranges instead of a period. No side effects, no IO.
 *
 * <p>Session names pass the same display-safety gate as in {@link HistoryReport#session}; what does
 * not pass is summed under &quot;Other&quot;. {@code usd} is each account's rate applied to the block's
 * weighted spend.</p>
 */
public final class HistorySlots {

    /** top sessions per block. */
    public static final int TOP_SESSIONS = 5;

    private HistorySlots() {}

    /**
     * @param ranges  the block's hour ranges — the numbers sum over these
     * @param focus   further hour ranges whose total is reported separately — or empty, reported as -1
     * @param from    start of the span summed as the denominator
     * @param to      end (exclusive) of that span
     * @param until   newest hour answered — later buckets are ignored
     * @param rates   each account's rate per weighted unit; missing, non-positive, NaN or infinite
     *                rates answer no usd
     */
    public static HistorySlot of(List<String> accounts, List<HourBucket> hours,
            List<long[]> ranges, List<long[]> focus, long from, long to, long until,
            Function<String, String> sessionName,
            Map<String, Double> rates) {
        long[] tokens = new long[accounts.size()];
        double[] weightedSum = new double[accounts.size()];
        long[] kinds = new long[4];
        Map<String, Double> tools = new HashMap<>(), models = new HashMap<>(), projects = new HashMap<>();
        Map<String, Double> allSessions = new HashMap<>();
        Map<String, Integer> sessionAccount = new HashMap<>();
        long total = 0, denominator = 0;
        for (HourBucket b : hours) {
            // The account is -1 when it is not listed. If a name is repeated, the first position
            // wins.
            int account = accounts.indexOf(b.account);
            if (account < 0 || b.hour > until) continue;             // foreign account, future clock
            long raw = b.rawTotal();
            // The denominator span is half-open and independent of ranges and focus.
            if (b.hour >= from && b.hour < to) denominator += raw;
            // The focus total is counted whether or not the hour lies in ranges.
            if (in(focus, b.hour)) total += raw;
            if (!in(ranges, b.hour)) continue;
            tokens[account] += raw;
            weightedSum[account] += b.weighted;
            kinds[0] += b.input; kinds[1] += b.cacheWrite; kinds[2] += b.cacheRead; kinds[3] += b.output;
            b.byTool.forEach((k, v) -> tools.merge(k, v, Double::sum));
            b.byModel.forEach((m, v) -> models.merge(HistoryReport.model(m), v, Double::sum));
            b.byProject.forEach((p, v) -> projects.merge(HistoryReport.project(p), v, Double::sum));
            for (Map.Entry<String, Double> s : b.bySession.entrySet()) {
                // Ids that fail the name gate merge into "Other". Passing ids stay keyed by raw
                // id, so two sessions with the same display name remain separate rows.
                String key = "Other".equals(HistoryReport.session(s.getKey(), sessionName))
                    ? "Other" : s.getKey();
                allSessions.merge(key, s.getValue(), Double::sum);
                // The row's account is the first one seen in bucket order.
                sessionAccount.putIfAbsent(key, account);          // first sighting — the row's home
            }
        }
        /* The top sessions by spend, ties by id; those that round to zero are dropped. */
        List<HistorySlot.Session> sessions = new ArrayList<>();
        // The limit applies before the zero filter, so fewer than TOP_SESSIONS rows can result.
        allSessions.entrySet().stream()
            .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder())
                .thenComparing(Map.Entry.comparingByKey()))
            .limit(TOP_SESSIONS)
            .forEach(s -> {
                long cost = Math.round(s.getValue());
                if (cost <= 0) return;
                boolean other = "Other".equals(s.getKey());
                // The "Other" row carries no id.
                sessions.add(new HistorySlot.Session(other ? null : s.getKey(),
                    other ? "Other" : HistoryReport.session(s.getKey(), sessionName),
                    sessionAccount.get(s.getKey()), cost));
            });

        List<Long> byAccount = new ArrayList<>();
        List<Double> usd = new ArrayList<>();
        for (int a = 0; a < tokens.length; a++) {
            byAccount.add(tokens[a]);
            Double rate = rates.get(accounts.get(a));
            // !(rate > 0) rejects zero, negatives and NaN. isInfinite rejects positive infinity.
            usd.add(rate == null || !(rate > 0) || Double.isInfinite(rate) ? null
                : rate * weightedSum[a]);
        }
        HistoryMore.Breakdown breakdown = new HistoryMore.Breakdown(
            TokenBreakdown.ofRows(HistoryReport.rounded(tools),
                kinds[0], kinds[1], kinds[2], kinds[3]),
            HistoryReport.rounded(models), HistoryReport.rounded(projects));
        // The block bounds are the first listed range's start and the last listed range's end, or
        // 0 when there are no ranges.
        return new HistorySlot(ranges.isEmpty() ? 0 : ranges.get(0)[0],
            ranges.isEmpty() ? 0 : ranges.get(ranges.size() - 1)[1],
            byAccount, breakdown, sessions, usd,
            focus.isEmpty() ? -1 : total, denominator);
    }

    private static boolean in(List<long[]> ranges, long hour) {
        for (long[] r : ranges) {
            // Ranges are half-open, start inclusive and end exclusive.
            if (hour >= r[0] && hour < r[1]) return true;
        }
        return false;
    }
}
