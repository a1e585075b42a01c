package usagemonitor.desktop.history;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import usagemonitor.core.TokenBreakdown;
import usagemonitor.desktop.estimate.ModelWeights;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.statusline.Snapshot;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.transcripts.UsageRecord;

/**
 * Turns usage records into hourly buckets and status-line snapshots into per-window records. Nothing
 * here touches a file.
 */
public final class HistoryRecorder {

    /** Sample period in milliseconds. */
    public static final long EVERY_MS = 5 * 60 * 1000;

    private HistoryRecorder() {}

    /**
     * One {@link HourBucket} per hour in {@code [fromMillis, toMillis)} that has records, in hour
     * order.
     */
    public static List<HourBucket> hours(String account, Collection<UsageRecord> records,
                                         Map<String, Session> sessions, long fromMillis, long toMillis) {
        // The TreeMap keeps hours ascending, which gives the output its hour order.
        Map<Long, Acc> byHour = new TreeMap<>();
        for (UsageRecord r : records) {
            // floorDiv rounds down for times before the epoch, so -1 lands in the bucket starting
            // at -HOUR_MS instead of 0.
            long hour = Math.floorDiv(r.timeMillis, HourBucket.HOUR_MS) * HourBucket.HOUR_MS;
            // The test is on the hour start. If fromMillis is not on an hour boundary, its whole
            // hour is left out, including records after fromMillis.
            if (hour < fromMillis || hour >= toMillis) continue;
            Acc a = byHour.computeIfAbsent(hour, h -> new Acc());
            double w = ModelWeights.weigh(r.model, r.usage);
            a.input += r.usage.input;
            a.cacheWrite += r.usage.cacheWrite;
            a.cacheRead += r.usage.cacheRead;
            a.output += r.usage.output;
            a.weighted += w;
            a.model.merge(ModelWeights.family(r.model), w, Double::sum);
            // Records without a session still count toward the weighted, model and project totals,
            // with the project under "Other".
            if (r.sessionId != null) a.session.merge(r.sessionId, w, Double::sum);
            Session s = r.sessionId == null ? null : sessions.get(r.sessionId);
            String project = s == null ? null : s.folderLabel();
            a.project.merge(project == null || project.isBlank() ? "Other" : project, w, Double::sum);
            // Split the record's tokens evenly across its rows, so the rows sum to what was spent
            // instead of counting the tokens once per row.
            Set<String> rows = TokenBreakdown.rowsOf(r.tools, r.subagent);
            double total = r.usage.input + r.usage.cacheWrite + r.usage.cacheRead + r.usage.output;
            // A record of 1,000 tokens with two rows adds 500 to each row.
            double share = total / rows.size();
            rows.forEach(row -> a.tool.merge(row, share, Double::sum));
        }
        List<HourBucket> out = new ArrayList<>();
        byHour.forEach((hour, a) -> out.add(new HourBucket(account, hour, a.input, a.cacheWrite,
                a.cacheRead, a.output, a.weighted, a.model, a.session, a.project, a.tool)));
        return out;
    }

    /**
     * One {@link WindowRecord} per (window row, reset) across {@code snapshots}. Rows without a reset
     * time, or received after their own reset, are skipped. The spend is measured from the record's
     * start up to its reset, or up to {@code until} if that comes first.
     */
    public static List<WindowRecord> windows(String account, List<Snapshot> snapshots,
                                             TokenSeries series, long until) {
        // The TreeMap orders the result by record key, whatever order the snapshots arrive in.
        Map<String, WindowRecord> out = new TreeMap<>();
        for (Snapshot s : snapshots) {
            add(out, account, "5h", s.fiveHour, s.receivedAtMillis, series, until);
            add(out, account, "7d", s.sevenDay, s.receivedAtMillis, series, until);
        }
        return new ArrayList<>(out.values());
    }

    private static void add(Map<String, WindowRecord> out, String account, String label,
                            Snapshot.Window w, long receivedAt, TokenSeries series, long until) {
        // A reset time of zero or less means no reset is known. A snapshot received after its
        // reset belongs to a window that has already closed.
        if (w == null || w.resetsAtMillis <= 0 || receivedAt > w.resetsAtMillis) return;
        WindowRecord r = new WindowRecord(account, label, w.resetsAtMillis, w.pct,
                receivedAt, receivedAt, 0.0);
        // Capped at until, so a window that is still open is measured only up to that time.
        double spent = series.sum(r.start(), Math.min(r.resetsAt, until));
        r = new WindowRecord(account, label, r.resetsAt, w.pct, receivedAt, receivedAt, spent);
        // Merge, not assign: several snapshots can belong to the same window and reset.
        out.merge(r.key(), r, WindowRecord::merge);
    }

    /** Everything an hour of records sums to, before it becomes a {@link HourBucket}. */
    private static final class Acc {
        long input, cacheWrite, cacheRead, output;
        double weighted;
        final Map<String, Double> model = new HashMap<>();
        final Map<String, Double> session = new HashMap<>();
        final Map<String, Double> project = new HashMap<>();
        final Map<String, Double> tool = new HashMap<>();
    }
}
