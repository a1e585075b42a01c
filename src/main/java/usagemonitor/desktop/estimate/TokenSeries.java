package usagemonitor.desktop.estimate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkKinds;
import usagemonitor.desktop.transcripts.TopUses;
import usagemonitor.desktop.transcripts.UsageRecord;

/**
 * The usage records sorted by time, each priced once through {@link ModelWeights} into a single
 * weighted number. A prefix sum over those numbers answers "how many weighted tokens in
 * {@code [from, to)}" with two binary searches, and the same slice can be split by work kind or by
 * session.
 * <p>
 * Also keeps per-session token and top-use aggregates between calls, so a view that asks for the
 * same sessions again gets the cached map, and a session whose records did not change keeps its
 * previous sum.
 */
public final class TokenSeries {

    private final long[] times;                 // record times, ascending
    private final double[] prefix;              // prefix[i+1] - prefix[i] = weighted tokens of entry i
    private final List<UsageRecord> sorted;     // same order as times[]
    // Tier per model id, resolved once per series instead of once per record.
    private final Map<String, ModelWeights.Tier> tiers = new HashMap<>();

    // Per-session aggregates, kept between calls and re-summed only when that session's records
    // changed. Held separately for the token table and the top-uses view so one does not evict the
    // other.
    private Set<String> tokensFor;
    private Map<String, TokenBreakdown> tokensKept;
    private Set<String> usesFor;
    private Map<String, TopUses> usesKept;
    // compared by record identity, not equality (see Kept.same)
    private Map<String, Kept<TokenBreakdown>> tokensBy = new HashMap<>();
    private Map<String, Kept<TopUses>> usesBy = new HashMap<>();

    public TokenSeries(Collection<UsageRecord> records) {
        this(records, ModelWeights::tier);
    }

    /** Carries {@code previous}'s per-session sums over, so sessions whose records did not change
     * are not re-summed. */
    public TokenSeries(Collection<UsageRecord> records, TokenSeries previous) {
        this(records, ModelWeights::tier);
        if (previous != null) {
            // Held under previous's lock because its cache methods swap these maps while holding
            // it. Carried entries are reused only where the new series groups the very same record
            // objects.
            synchronized (previous) {
                tokensBy = new HashMap<>(previous.tokensBy);
                usesBy = new HashMap<>(previous.usesBy);
            }
        }
    }

    TokenSeries(Collection<UsageRecord> records, Function<String, ModelWeights.Tier> tierOf) {
        sorted = new ArrayList<>(records);
        // times[], prefix[] and sorted share this order, so an index means the same record in all
        // three.
        sorted.sort(Comparator.comparingLong((UsageRecord r) -> r.timeMillis)
                .thenComparing(r -> r.key));      // ties broken by key so the order does not depend on input order
        times = new long[sorted.size()];
        // One longer than times, with prefix[0] = 0, so a range starting at index 0 needs no
        // special case.
        prefix = new double[sorted.size() + 1];
        for (int i = 0; i < sorted.size(); i++) {
            UsageRecord record = sorted.get(i);
            times[i] = record.timeMillis;
            // This uses containsKey rather than a null check on get. A model that resolves to no
            // tier is then still looked up only once, and the stored null is what unknownModels
            // counts.
            if (!tiers.containsKey(record.model)) {
                tiers.put(record.model, tierOf.apply(record.model));
            }
            prefix[i + 1] = prefix[i] + ModelWeights.weigh(tiers.get(record.model), record.usage);
        }
    }

    /** A session's sum together with the exact records it was computed from. */
    private record Kept<T>(List<UsageRecord> records, T sum) {
        boolean same(List<UsageRecord> other) {
            if (other.size() != records.size()) return false;
            for (int i = 0; i < other.size(); i++) {
                // A record object rebuilt with equal contents counts as changed and forces a
                // re-sum.
                if (other.get(i) != records.get(i)) return false;   // identity, not equality
            }
            return true;
        }
    }

    /** Groups the records, in time order, for only the sessions in {@code ids}. */
    private Map<String, List<UsageRecord>> recordsOf(Set<String> ids) {
        Map<String, List<UsageRecord>> bySession = new HashMap<>();
        for (UsageRecord record : sorted) {
            if (ids.contains(record.sessionId)) {
                bySession.computeIfAbsent(record.sessionId, sessionId -> new ArrayList<>()).add(record);
            }
        }
        return bySession;
    }

    /**
     * Token breakdown per session for the given session ids. The returned map is cached and reused
     * while the same id set is asked for; per session, only sessions whose records changed are
     * re-summed.
     */
    public synchronized Map<String, TokenBreakdown> tokensBySession(Set<String> ids) {
        // Never matches on the first call, while tokensFor is null. A hit returns the same
        // unmodifiable instance each time.
        if (ids.equals(tokensFor)) return tokensKept;
        HashMap<String, Kept<TokenBreakdown>> currentBy = new HashMap<>();
        HashMap<String, TokenBreakdown> current = new HashMap<>();
        recordsOf(ids).forEach((id, records) -> {
            Kept<TokenBreakdown> kept = tokensBy.get(id);
            if (kept == null || !kept.same(records)) {
                TokenBreakdown.Builder b = new TokenBreakdown.Builder();
                for (UsageRecord record : records) {
                    record.addTo(b);
                }
                kept = new Kept<>(records, b.build());
            }
            currentBy.put(id, kept);
            current.put(id, kept.sum());
        });
        // The kept sums are replaced here, not merged. Sessions outside ids lose their kept sums
        // and are re-summed when asked for again. Sessions with no records in this series are left
        // out of the result.
        tokensBy = currentBy;
        // Copied so that later changes to the caller's set cannot make a stale cache look current.
        tokensFor = new HashSet<>(ids);
        tokensKept = Collections.unmodifiableMap(current);
        return tokensKept;
    }

    /** Like {@link #tokensBySession} but for {@link TopUses}, with its own cache. */
    public synchronized Map<String, TopUses> topUsesBySession(Set<String> ids) {
        if (ids.equals(usesFor)) return usesKept;
        HashMap<String, Kept<TopUses>> currentBy = new HashMap<>();
        HashMap<String, TopUses> current = new HashMap<>();
        recordsOf(ids).forEach((id, records) -> {
            Kept<TopUses> kept = usesBy.get(id);
            if (kept == null || !kept.same(records)) {
                TopUses.Builder b = new TopUses.Builder();
                for (UsageRecord record : records) {
                    record.addTo(b);
                }
                kept = new Kept<>(records, b.build());
            }
            currentBy.put(id, kept);
            current.put(id, kept.sum());
        });
        usesBy = currentBy;
        usesFor = new HashSet<>(ids);
        usesKept = Collections.unmodifiableMap(current);
        return usesKept;
    }

    public int size() { return times.length; }

    /** Weighted tokens per work kind across {@code [from, to)}, each record's weight split equally
     * over its work kinds. Indexed by {@link WorkKinds.Kind#ordinal()}. */
    public double[] work(long from, long to) {
        double[] totals = new double[WorkKinds.Kind.values().length];
        if (to <= from) return totals;
        for (int i = countAtOrBefore(from); i < countAtOrBefore(to); i++) {
            UsageRecord record = sorted.get(i);
            List<WorkKinds.Kind> kinds = WorkKinds.kinds(record.kinds());
            // A record weighing 900 with three kinds adds 300 to each kind.
            double share = (prefix[i + 1] - prefix[i]) / kinds.size();
            for (WorkKinds.Kind kind : kinds) {
                totals[kind.ordinal()] += share;
            }
        }
        return totals;
    }

    /** Total weighted tokens across {@code [from, to)}, all kinds. */
    public double sum(long from, long to) {
        // Without this guard the upper index could fall below the lower one and give a negative
        // sum.
        if (to <= from) return 0;
        // Difference of two prefix entries. With weights {4, 6, 5} the prefix is {0, 4, 10, 15},
        // and bounds resolving to indexes 1 and 3 give 15 - 4 = 11.
        return prefix[countAtOrBefore(to)] - prefix[countAtOrBefore(from)];
    }

    /** Record times (ms) landing in {@code [from, to)}. */
    public long[] timesIn(long from, long to) {
        // Guards copyOfRange, which throws when the start index exceeds the end.
        if (to <= from) return new long[0];
        return Arrays.copyOfRange(times, countAtOrBefore(from), countAtOrBefore(to));
    }

    /** First index whose time is after {@code millis} ({@code times[index] > millis}; everything
     * before it has {@code times <= millis}). */
    private int countAtOrBefore(long millis) {
        // Upper-bound binary search. With times {10, 20, 20, 30} and millis 20 it returns 3,
        // stepping past every equal time. On an empty series it returns 0, so every range query is
        // then empty.
        int lo = 0;
        int hi = times.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= millis) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Per-session weighted tokens across {@code [from, to)}, the same slice {@link #sum} scans;
     * records without a session id are skipped. */
    public Map<String, Double> bySession(long from, long to) {
        Map<String, Double> tally = new HashMap<>();
        // No to <= from guard is needed here. The upper index is then no greater than the lower,
        // so the loop does not run.
        for (int i = countAtOrBefore(from); i < countAtOrBefore(to); i++) {
            UsageRecord record = sorted.get(i);
            // Records without a session are dropped, so the values can total less than sum(from,
            // to).
            if (record.sessionId != null) {
                tally.merge(record.sessionId, prefix[i + 1] - prefix[i], Double::sum);
            }
        }
        return tally;
    }

    /** Number of records in {@code [from, to)} whose model resolved to no tier. */
    public int unknownModels(long from, long to) {
        int uncertain = 0;
        for (int i = countAtOrBefore(from); i < countAtOrBefore(to); i++) {
            if (tiers.get(sorted.get(i).model) == null) {
                uncertain++;
            }
        }
        return uncertain;
    }
}
