package usagemonitor.desktop.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import usagemonitor.core.json.Json;

/// One clock hour of usage for one account: token counts part by part, the
/// weighted total, and how that total splits by model, session, project and
/// tool.
public final class HourBucket {
    public static final long HOUR_MS = 3_600_000L;

    /// The most keys a breakdown map keeps; the rest are folded into `OTHER`.
    static final int MAX_KEYS = 40;
    /// The key that entries past the cap are folded into.
    public static final String OTHER = "Other";

    /// The account the usage belongs to; never null or empty.
    public final String account;
    /// The start of the hour, a whole hour in epoch ms.
    public final long hour;

    public final long input;
    public final long cacheWrite;
    public final long cacheRead;
    public final long output;
    /// The weighted total, never negative.
    public final double weighted;
    /// The weighted total by model.
    public final Map<String, Double> byModel;
    /// The weighted total by session.
    public final Map<String, Double> bySession;
    /// The weighted total by project.
    public final Map<String, Double> byProject;
    /// The weighted total by tool; empty when none was recorded.
    public final Map<String, Double> byTool;

    public HourBucket(String account, long hour, long input, long cacheWrite, long cacheRead, long output,
                      double weighted, Map<String, Double> byModel, Map<String, Double> bySession,
                      Map<String, Double> byProject) {
        this(account, hour, input, cacheWrite, cacheRead, output, weighted, byModel,
                bySession, byProject, Map.of());
    }

    public HourBucket(String account, long hour, long input, long cacheWrite, long cacheRead, long output,
                      double weighted, Map<String, Double> byModel, Map<String, Double> bySession,
                      Map<String, Double> byProject, Map<String, Double> byTool) {
        // `hour` must be a multiple of HOUR_MS, so 3_600_000 passes and 3_600_001 throws.
        if (account == null || account.isEmpty() || hour % HOUR_MS != 0) {
            throw new IllegalArgumentException("an account and a whole hour");
        }
        this.account = account;
        this.hour = hour;
        // Negative counts are stored as 0.
        this.input = Math.max(0, input);
        this.cacheWrite = Math.max(0, cacheWrite);
        this.cacheRead = Math.max(0, cacheRead);
        this.output = Math.max(0, output);
        // NaN or an infinite value becomes 0.
        this.weighted = Double.isFinite(weighted) ? Math.max(0, weighted) : 0.0;
        // Capping in the constructor means parsed and merged buckets also keep at most MAX_KEYS
        // entries per map.
        this.byModel = capped(byModel);
        this.bySession = capped(bySession);
        this.byProject = capped(byProject);
        this.byTool = capped(byTool);
    }

    /// @return the four token counts summed
    public long rawTotal() {
        return input + cacheWrite + cacheRead + output;
    }

    String key() {
        // For example "a@3600000". Keys sort as text in the day maps, not by time.
        return account + "@" + hour;
    }

    /// Combines two readings of the same hour, keeping the larger value of
    /// every count and every breakdown entry.
    ///
    /// @param other the same account and hour
    /// @return the hour combined
    HourBucket merge(HourBucket other) {
        if (!other.account.equals(account) || other.hour != hour) {
            throw new IllegalArgumentException("not the same hour");
        }
        // Taking the maximum, not the sum, means merging the same reading twice or in either order
        // gives the same bucket.
        return new HourBucket(account, hour,
                Math.max(input, other.input), Math.max(cacheWrite, other.cacheWrite),
                Math.max(cacheRead, other.cacheRead), Math.max(output, other.output),
                Math.max(weighted, other.weighted),
                maxOf(byModel, other.byModel), maxOf(bySession, other.bySession),
                maxOf(byProject, other.byProject), maxOf(byTool, other.byTool));
    }

    private static Map<String, Double> maxOf(Map<String, Double> a, Map<String, Double> b) {
        Map<String, Double> result = new TreeMap<>(a);
        // A key present in only one map is kept as it is. The result can hold up to twice MAX_KEYS
        // keys until the constructor caps it.
        b.forEach((key, value) -> result.merge(key, value, Math::max));
        return result;
    }

    /// Drops empty keys and non-positive or non-finite values, and folds all
    /// but the largest `MAX_KEYS - 1` entries into `OTHER`.
    static Map<String, Double> capped(Map<String, Double> values) {
        Map<String, Double> counted = new TreeMap<>();
        if (values != null) {
            values.forEach((key, value) -> {
                if (key != null && !key.isEmpty() && value != null && Double.isFinite(value) && value > 0) {
                    counted.merge(key, value, Double::sum);
                }
            });
        }
        // Up to 40 entries are kept unchanged.
        if (counted.size() <= MAX_KEYS) return Collections.unmodifiableMap(counted);
        List<Map.Entry<String, Double>> ranked = new ArrayList<>(counted.entrySet());
        // Largest first, with ties ordered by key, so the same input always keeps the same names.
        ranked.sort(Map.Entry.<String, Double>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        Map<String, Double> kept = new TreeMap<>();
        for (int i = 0; i < ranked.size(); i++) {
            Map.Entry<String, Double> entry = ranked.get(i);
            // The top 39 keep their names. The rest, and any entry already named `OTHER`, are
            // summed under `OTHER`, so 45 keys become 39 plus `OTHER`.
            String key = i < MAX_KEYS - 1 && !entry.getKey().equals(OTHER) ? entry.getKey() : OTHER;
            kept.merge(key, entry.getValue(), Double::sum);
        }
        return Collections.unmodifiableMap(kept);
    }

    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("a", account);
        json.put("t", hour);
        json.put("in", input);
        json.put("cw", cacheWrite);
        json.put("cr", cacheRead);
        json.put("out", output);
        json.put("w", weighted);
        json.put("m", new LinkedHashMap<>(byModel));
        json.put("s", new LinkedHashMap<>(bySession));
        json.put("p", new LinkedHashMap<>(byProject));
        // Left out when empty; reading treats a missing `tl` as an empty map.
        if (!byTool.isEmpty()) json.put("tl", new LinkedHashMap<>(byTool));
        return json;
    }

    /// @return the record, or null when it has no account, no hour, an hour
    ///         that isn't whole, or is otherwise unreadable
    static HourBucket fromJson(Object raw) {
        try {
            // Wrapped in a one-entry map so the keyed `Json.obj` can be applied to a bare value.
            Map<String, Object> json = Json.obj(Map.of("x", raw), "x");
            String account = Json.str(json, "a");
            Long hour = Json.lng(json, "t");
            // Checked here so a bad hour gives null instead of an exception. An empty account
            // throws in the constructor and is caught below.
            if (account == null || hour == null || hour % HOUR_MS != 0) return null;
            return new HourBucket(account, hour,
                    longOf(json, "in"), longOf(json, "cw"), longOf(json, "cr"), longOf(json, "out"),
                    doubleOf(json, "w"), mapOf(json, "m"), mapOf(json, "s"), mapOf(json, "p"),
                    mapOf(json, "tl"));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    static long longOf(Map<String, Object> json, String key) {
        Long value = Json.lng(json, key);
        return value == null ? 0 : value;
    }

    static double doubleOf(Map<String, Object> json, String key) {
        Double value = Json.num(json, key);
        return value == null ? 0.0 : value;
    }

    static Map<String, Double> mapOf(Map<String, Object> json, String key) {
        Map<String, Object> source = Json.obj(json, key);
        Map<String, Double> result = new TreeMap<>();
        if (source != null) {
            source.forEach((name, raw) -> {
                // Values that are not numbers are skipped; `capped` later drops the ones that are
                // not positive.
                if (raw instanceof Number number) result.put(name, number.doubleValue());
            });
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Two buckets are equal when their saved forms are equal; `record` relies on this to
        // notice a change. `hashCode` matches.
        return other instanceof HourBucket bucket && bucket.toJson().equals(toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        return "HourBucket" + toJson();
    }
}
