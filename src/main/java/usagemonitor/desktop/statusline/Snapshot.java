package usagemonitor.desktop.statusline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import usagemonitor.core.IsoTime;
import usagemonitor.core.TimeAhead;
import usagemonitor.core.json.Json;

// One status-line reading: its rate limit windows, its stored form, and the rule that merges an older reading with a newer one
public final class Snapshot {
    /** A usage percentage beyond this is not a believable reading and is dropped. */
    static final double MAX_PCT = 1000;

    public final long receivedAtMillis;
    public final String sessionId;
    public final String modelId;
    // The five-hour and seven-day rate limit windows, null when not reported.
    public final Window fiveHour;
    public final Window sevenDay;

    // Whether the editor reported limits without a five-hour window.
    public final boolean noFiveHour;
    /** Since when (ms) no five-hour window has been reported, or -1. */
    public final long noFiveHourSince;

    // The context window size the editor reported, 0 when unknown.
    public final long contextWindow;
    // Two windows whose resets lie within this are the same window read twice; a five-hour window is FIVE_HOURS_MS long.
    static final long SAME_WINDOW_MS = 60_000;
    /**
     * That is 18,000,000 ms.
     */
    static final long FIVE_HOURS_MS = 5 * 3_600_000L;

    public Snapshot(long receivedAtMillis, String sessionId, String modelId,
                    Window fiveHour, Window sevenDay) {
        // -1 means the five-hour window is not marked missing.
        this(receivedAtMillis, sessionId, modelId, fiveHour, sevenDay, -1L);
    }

    public Snapshot(long receivedAtMillis, String sessionId, String modelId,
                    Window fiveHour, Window sevenDay, long noFiveHourSince) {
        this(receivedAtMillis, sessionId, modelId, fiveHour, sevenDay, noFiveHourSince, 0L);
    }

    private Snapshot(long receivedAtMillis, String sessionId, String modelId,
                    Window fiveHour, Window sevenDay, long noFiveHourSince, long contextWindow) {
        // A negative context size is stored as 0, meaning unknown.
        this.contextWindow = Math.max(0L, contextWindow);
        this.receivedAtMillis = receivedAtMillis;
        this.sessionId = sessionId;
        this.modelId = modelId;
        // Any non-negative stamp marks the five-hour window missing and drops a given fiveHour, so
        // noFiveHour and a non-null fiveHour never hold together.
        noFiveHour = noFiveHourSince >= 0;
        this.noFiveHourSince = noFiveHour ? noFiveHourSince : -1L;
        this.fiveHour = noFiveHour ? null : fiveHour;
        this.sevenDay = sevenDay;
    }

    /** Whether any rate limit window was reported. */
    public boolean hasRateLimits() {
        return fiveHour != null || sevenDay != null;
    }

    /** Whether the limits changed against an older reading, so only real changes go to the history. */
    public boolean limitsDiffer(Snapshot older) {
        // A null older reading counts as a change, so the first reading always reaches the
        // history. Time, session and context window are not compared.
        return older == null || !Objects.equals(fiveHour, older.fiveHour)
            || !Objects.equals(sevenDay, older.sevenDay) || noFiveHour != older.noFiveHour;
    }

    /** Merges an older reading with a newer one; the newer one's time, session and model are kept. */
    public static Snapshot newest(Snapshot older, Snapshot newer) {
        if (older == null) return newer;
        // the seven-day window is judged on its own
        Window sevenDay = newest(older.sevenDay, newer.sevenDay);
        if (newer.noFiveHour) {
            // editor stopped sending five hr windows
            long noFivehr = older.noFiveHour ? since(older, newer) : newer.noFiveHourSince;
            // The result is built without a context window, so merged snapshots carry 0.
            return new Snapshot(newer.receivedAtMillis, newer.sessionId, newer.modelId,
                                null, sevenDay, noFivehr);
        }
        if (older.noFiveHour) {
            // editor started sending them again: keep the window only if it
            // started after the five hr window went missing.
            Window window = newer.fiveHour;
            long noFiveHr = since(older, newer);
            // Example: missing since 1,000,000,000 ms needs a reset at or after 1,000,000,000 +
            // 18,000,000 - 60,000 = 1,017,940,000. An earlier reset belongs to the window from
            // before the gap. An unknown reset (-1) is never kept.
            boolean keep = window != null && window.resetsAtMillis > 0
                && window.resetsAtMillis >= noFiveHr + FIVE_HOURS_MS - SAME_WINDOW_MS;
            // A kept window clears the missing stamp; otherwise the stamp carries on.
            return new Snapshot(newer.receivedAtMillis, newer.sessionId, newer.modelId,
                                keep ? window : null, sevenDay, keep ? -1L : noFiveHr);
        }
        // neither side lost its five hour window: merge them like the weekly ones
        return new Snapshot(newer.receivedAtMillis, newer.sessionId, newer.modelId,
                            newest(older.fiveHour, newer.fiveHour), sevenDay);
    }

    /** Since when the five hour window is missing: a stamp ahead of the newer reading is replaced by that reading's time. */
    private static long since(Snapshot older, Snapshot newer) {
        return TimeAhead.is(older.noFiveHourSince, newer.receivedAtMillis)
            ? newer.receivedAtMillis : older.noFiveHourSince;
    }


    /** The newer window, unless the older one wins: with resets within SAME_WINDOW_MS the higher used pct wins,
     ** else the later reset wins. */
    static Window newest(Window older, Window newer) {
        if (newer == null) return older;
        // If either reset is unknown (negative), the newer window simply wins.
        if (older != null && older.resetsAtMillis >= 0 && newer.resetsAtMillis >= 0) {
            // Example: resets 60,000 ms apart are still one window; the higher pct wins so a late,
            // lower reading can't lower usage, and a tie goes to the newer window.
            if (Math.abs(older.resetsAtMillis - newer.resetsAtMillis) <= SAME_WINDOW_MS)
                return newer.pct >= older.pct ? newer : older;
            // An older reading of the next window beats a newer reading of the previous one.
            return newer.resetsAtMillis > older.resetsAtMillis ? newer : older;
        }
        return newer;
    }

    /** Pulls the limits out of a status line JSON object received at nowMillis. The five hour window counts as missing
     ** only when a rate_limits object with a seven day window is present but has no five_hour entry. */
    public static Snapshot fromStatusLine(Map<String, Object> data, long nowMillis) {
        Map<String, Object> limits = Json.obj(data, "rate_limits");
        Map<String, Object> model = Json.obj(data, "model");
        Window sevenDay = window(Json.obj(limits, "seven_day"));
        // A missing key and a JSON null both count as absent. Without a seven-day window, nothing
        // is marked missing.
        boolean lostFiveHr = limits != null && sevenDay != null
            && limits.get("five_hour") == null;
        // A missing context_window_size becomes 0, meaning unknown.
        Long contextWindow = Json.lng(Json.obj(data, "context_window"), "context_window_size");
        return new Snapshot(nowMillis, Json.str(data, "session_id"), Json.str(model, "id"),
            window(Json.obj(limits, "five_hour")), sevenDay,
            lostFiveHr ? nowMillis : -1L, contextWindow == null ? 0L : contextWindow);
    }

    // A single rate limit window: the percentage used, and when it resets (ms, -1 when unknown)
    public static final class Window {
        public final double pct;
        public final long resetsAtMillis;
        public Window(double pct, long resetsAtMillis) {
            this.pct = pct;
            this.resetsAtMillis = resetsAtMillis;
        }

        boolean sameAs(Window w) {
            // Both fields must match exactly, so any change in pct counts as a change in
            // limitsDiffer().
            return w != null && w.pct == pct && w.resetsAtMillis == resetsAtMillis;
        }

        @Override public boolean equals(Object o) { return o instanceof Window w && sameAs(w); }
        @Override public int hashCode() { return Objects.hash(pct, resetsAtMillis); }
        @Override public String toString() { return pct + "%@" + resetsAtMillis; }
    }

    /** Reads a window block: a used percentage that is missing, NaN, negative or above MAX_PCT drops the window. */
    static Window window(Map<String, Object> m) {
        if (m == null) return null;
        Double pct = Json.num(m, "used_percentage");
        // The accepted range is 0 to MAX_PCT, both ends inclusive.
        if (pct == null || Double.isNaN(pct) || pct < 0 || pct > MAX_PCT) return null;
        return new Window(pct, resetMillis(m.get("resets_at")));
    }

    /** The reset in epoch milliseconds: a number above 1e11 is taken as ms, else as seconds; a string is read as such a
     ** number or else as an ISO-8601 stamp. NaN or non-positive numbers and other values give -1. */
    static long resetMillis(Object value) {
        if (value instanceof Number n) {
            double num = n.doubleValue();
            if (Double.isNaN(num) || num <= 0) return -1L;
            // Example: 1.7e9 is taken as seconds and becomes 1.7e12 ms; 1.7e12 is above 1e11 and
            // is taken as ms already.
            return IsoTime.millis(num > 1e11 ? (long) num : (long) (num * 1000));
        }
        if (value instanceof String str) {
            String text = str.strip();
            try {
                // A numeric string goes through the Number branch, so "0" and "NaN" both give -1.
                return resetMillis(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
                return IsoTime.millis(text);
            }
        }
        return -1L;
    }

    /** The stored form, versioned by the "v" key. */
    public Map<String, Object> toStored() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("v", 1L);
        map.put("t", receivedAtMillis);
        if (sessionId != null) map.put("session", sessionId);
        if (modelId != null) map.put("model", modelId);
        if (fiveHour != null) map.put("h5", stored(fiveHour));
        if (sevenDay != null) map.put("d7", stored(sevenDay));
        // The context window is not part of the stored form; fromStored() gives 0 for it.
        if (noFiveHour) map.put("no5h", noFiveHourSince);
        return map;
    }

    private static Map<String, Object> stored(Window window) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pct", window.pct);
        map.put("reset", window.resetsAtMillis);
        return map;
    }

    /** Reads the stored form back: a map without a positive time is no reading. */
    public static Snapshot fromStored(Map<String, Object> map) {
        Long time = Json.lng(map, "t");
        if (time == null || time <= 0) return null;
        // A negative or missing no5h means the five-hour window is not marked missing.
        Long noFiveHour = Json.lng(map, "no5h");
        return new Snapshot(time, Json.str(map, "session"), Json.str(map, "model"),
                            storedWindow(Json.obj(map, "h5")), storedWindow(Json.obj(map, "d7")),
                            noFiveHour != null && noFiveHour >= 0 ? noFiveHour : -1L);
    }

    /** Reads a stored window back, as strictly as window(). */
    private static Window storedWindow(Map<String, Object> map) {
        if (map == null) return null;
        Double pct = Json.num(map, "pct");
        Long reset = Json.lng(map, "reset");
        if (pct == null || Double.isNaN(pct) || pct < 0 || pct > MAX_PCT) return null;
        // Unlike window(), a stored reset is only read as a number; a missing reset gives -1.
        return new Window(pct, reset == null ? -1L : IsoTime.millis(reset));
    }
}
