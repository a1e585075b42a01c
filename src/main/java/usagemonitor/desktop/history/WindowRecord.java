package usagemonitor.desktop.history;

import java.util.LinkedHashMap;
import java.util.Map;

import usagemonitor.core.json.Json;

/// One usage window of an account, five-hour or weekly: the highest percentage
/// seen in it, when it was first and last seen, and the weighted usage in it.
public final class WindowRecord {
    public static final String FIVE_HOUR = "5h";
    public static final String WEEKLY = "7d";
    /**
     * 18,000,000 ms.
     */
    public static final long FIVE_HOUR_MS = 5 * 3600 * 1000L;
    /**
     * 604,800,000 ms.
     */
    public static final long WEEKLY_MS = 7 * 86_400 * 1000L;

    /// The account the window belongs to; never null or empty.
    public final String account;
    /// `5h` or `7d`.
    public final String kind;
    /// When the window resets, epoch ms, rounded to the minute.
    public final long resetsAt;
    /// The highest percentage seen, 0 to 100.
    public final double peakPct;
    /// Earliest and latest sighting, epoch ms; `lastSeen` is never before
    /// `firstSeen`.
    public final long firstSeen;
    public final long lastSeen;
    /// The weighted usage in the window, never negative.
    public final double weighted;

    public WindowRecord(String account, String kind, long resetsAt, double peakPct, long firstSeen, long lastSeen,
                        double weighted) {
        // `kind` must be exactly "5h" or "7d".
        if (account == null || account.isEmpty() || (!FIVE_HOUR.equals(kind) && !WEEKLY.equals(kind))) {
            throw new IllegalArgumentException("an account and 5h or 7d");
        }
        this.account = account;
        this.kind = kind;
        // Nearest minute, half up: 90_000 becomes 120_000 and 89_999 becomes 60_000. Readings of
        // one reset a few seconds apart then share a key.
        this.resetsAt = Math.round(resetsAt / 60_000.0) * 60_000L; // rounded to the minute
        // Clamped to 0–100; NaN or an infinite value becomes 0.
        this.peakPct = Double.isFinite(peakPct) ? Math.max(0, Math.min(100, peakPct)) : 0.0;
        this.firstSeen = firstSeen;
        // A `lastSeen` earlier than `firstSeen` is raised to it.
        this.lastSeen = Math.max(firstSeen, lastSeen);
        this.weighted = Double.isFinite(weighted) ? Math.max(0, weighted) : 0.0;
    }

    /// The window's length, ms.
    public long length() {
        return FIVE_HOUR.equals(kind) ? FIVE_HOUR_MS : WEEKLY_MS;
    }

    /// When the window opened, epoch ms.
    public long start() {
        // Example: a 5h window resetting at 18_000_000 opened at 0.
        return resetsAt - length();
    }

    /// Whether the window reached its limit.
    public boolean hit() {
        // A peak of 99.5 counts as hit; 99.4 does not.
        return peakPct >= 99.5;
    }

    /// Whether the window has not reset yet as of `now`.
    public boolean inProgress(long now) {
        return now < resetsAt;
    }

    String key() {
        // The kind is part of the key, so a 5h and a 7d window resetting in the same minute are
        // kept apart.
        return account + "@" + kind + "@" + resetsAt;
    }

    /// Combines two readings of the same window: the higher peak and usage,
    /// the earliest first and the latest last sighting.
    ///
    /// @param other the same account, kind and reset
    /// @return the combined window
    WindowRecord merge(WindowRecord other) {
        if (!other.key().equals(key())) throw new IllegalArgumentException("not the same window");
        return new WindowRecord(account, kind, resetsAt, Math.max(peakPct, other.peakPct),
                Math.min(firstSeen, other.firstSeen), Math.max(lastSeen, other.lastSeen),
                Math.max(weighted, other.weighted));
    }

    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("a", account);
        json.put("k", kind);
        json.put("reset", resetsAt);
        json.put("peak", peakPct);
        json.put("first", firstSeen);
        json.put("last", lastSeen);
        json.put("w", weighted);
        return json;
    }

    /// @return the record, or null when it is missing a time or is otherwise
    ///         unreadable
    static WindowRecord fromJson(Object raw) {
        try {
            Map<String, Object> json = Json.obj(Map.of("x", raw), "x");
            Long resetsAt = Json.lng(json, "reset");
            Long firstSeen = Json.lng(json, "first");
            Long lastSeen = Json.lng(json, "last");
            // All three times are required. A missing account or kind makes the constructor throw,
            // which gives null below.
            if (resetsAt == null || firstSeen == null || lastSeen == null) return null;
            return new WindowRecord(Json.str(json, "a"), Json.str(json, "k"), resetsAt,
                    HourBucket.doubleOf(json, "peak"), firstSeen, lastSeen, HourBucket.doubleOf(json, "w"));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equal when the saved forms are equal; `hashCode` matches.
        return other instanceof WindowRecord window && window.toJson().equals(toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        return "WindowRecord" + toJson();
    }
}
