package usagemonitor.desktop.statusline;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import usagemonitor.core.TimeAhead;
import usagemonitor.core.json.Json;
import usagemonitor.desktop.transcripts.FileTail;

/**
 * A watcher's state from the spool: the latest limits and alive snapshots and the kept window of
 * history.
 */
public final class StatusStore {
    /** How long history is kept (8 days). */
    public static final long KEEP_MS = 8L * 24 * 3_600_000L;

    private final Spool spool;
    private final long keepMs;
    private final long compactBytes;
    private FileTail tail;
    // Decoded snapshots only; lines that fail to parse are counted in badLines.
    private final List<Snapshot> history = new ArrayList<>();
    private List<Snapshot> known = List.of();
    private Snapshot savedLimits;
    private Snapshot savedAlive;
    private Snapshot limits;
    private Snapshot alive;
    private Map<String, Long> seen = Map.of();
    private Map<String, Long> windows = Map.of();
    private Map<String, List<StatusLineHook.Code>> codes = Map.of();
    private long badLines;

    public StatusStore(Spool spool) {
        this(spool, KEEP_MS, Spool.COMPACT_BYTES);
    }

    StatusStore(Spool spool, long keepMs, long compactBytes) {
        this.spool = spool;
        this.keepMs = keepMs;
        this.compactBytes = compactBytes;
        this.tail = new FileTail(spool.history());
    }

    public void refresh(long now) throws IOException {
        refresh(now, now);
    }

    /**
     * Prunes against the second clock and rejects future timestamps against the first.
     */
    public void refresh(long now, long staleCutoffSource) throws IOException {
        // Pruning uses the second clock; only the future check below uses now.
        long cutoff = staleCutoffSource - keepMs;
        savedLimits = Spool.readSnapshot(spool.limits(), savedLimits);
        savedAlive = Spool.readSnapshot(spool.alive(), savedAlive);
        // After compaction rewrites the history file, the old tail offset and kept lines no longer
        // match it, so both start over.
        if (spool.compact(cutoff, compactBytes)) {
            tail = new FileTail(spool.history());
            history.clear();
        }
        readHistory();
        // Pruning runs after reading, so newly read lines that are already older than the cutoff
        // are dropped too.
        history.removeIf(snapshot -> snapshot.receivedAtMillis < cutoff);
        seen = readSeen(spool.pruneSeen(cutoff));
        // A future timestamp is not trusted yet.
        seen.values().removeIf(time -> TimeAhead.is(time, now));
        // Future-stamped lines stay in history and become visible once the clock reaches them;
        // only known hides them.
        known = history.stream().filter(snapshot -> !TimeAhead.is(snapshot.receivedAtMillis, now)).toList();
        limits = savedLimits;
        alive = savedAlive;
        if (limits != null && TimeAhead.is(limits.receivedAtMillis, now)) {
            // Future-stamped limits fall back to the newest accepted history line, or nothing.
            limits = known.isEmpty() ? null : known.get(known.size() - 1);
        }
        if (alive != null && limits != null && TimeAhead.is(alive.receivedAtMillis, now)) {
            // Future-stamped alive falls back to the limits.
            alive = limits;
        }
    }

    private void readHistory() throws IOException {
        if (!Files.exists(spool.history())) {
            // With the file gone, the tail restarts at zero, so a recreated file is read from its
            // start.
            if (tail.offset() > 0) tail = new FileTail(spool.history());
            history.clear();
            return;
        }
        List<Snapshot> parsed = new ArrayList<>();
        long[] bad = {0};
        var feed = tail.read(line -> {
            if (line.isBlank()) return;
            Snapshot snapshot = Spool.parseLine(line);
            if (snapshot == null) bad[0]++;
            else parsed.add(snapshot);
        });
        // On a reset, the parsed lines replace the kept history instead of extending it.
        if (feed.reset) history.clear();
        history.addAll(parsed);
        badLines += bad[0];
    }

    /**
     * Seen entries keyed by file name without ".json": the fire time, and when present the context
     * window and the Claude Code processes.
     */
    private Map<String, Long> readSeen(Map<String, Map<String, Object>> entries) {
        Map<String, Long> out = new TreeMap<>();
        Map<String, Long> windowsByKey = new TreeMap<>();
        Map<String, List<StatusLineHook.Code>> codesByKey = new TreeMap<>();
        entries.forEach((name, record) -> {
            Long epoch = Json.lng(record, "t");
            // An entry without "t", or whose name does not end in ".json", is skipped entirely,
            // window and processes included. A window counts only when positive.
            if (epoch == null || !name.endsWith(".json")) return;
            String key = name.substring(0, name.length() - ".json".length());
            out.put(key, epoch);
            Long cw = Json.lng(record, "cw");
            if (cw != null && cw > 0) windowsByKey.put(key, cw);
            List<StatusLineHook.Code> processes = codes(record.get("code"));
            if (!processes.isEmpty()) codesByKey.put(key, processes);
        });
        windows = windowsByKey;
        codes = codesByKey;
        return out;
    }

    public Snapshot limits() {
        return limits;
    }

    public Snapshot alive() {
        return alive;
    }

    public List<Snapshot> history() {
        return known;
    }

    /** Time of each fire, by key. */
    public Map<String, Long> seen() {
        // A copy is returned, so neither the caller nor the next refresh can change what was
        // handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(seen));
    }

    /** Context window recorded at each fire, by key. */
    public Map<String, Long> windows() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(windows));
    }

    /** Claude Code processes recorded at each fire, by key. */
    public Map<String, List<StatusLineHook.Code>> codes() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(codes));
    }

    private static List<StatusLineHook.Code> codes(Object raw) {
        List<StatusLineHook.Code> out = new ArrayList<>();
        if (!(raw instanceof List<?> list)) return out;
        for (Object item : list) {
            // Malformed items are skipped. The MAX_CODES cap matches what the hook records.
            if (item instanceof List<?> pair && pair.size() == 2
                    && pair.get(0) instanceof Number pid && pair.get(1) instanceof Number start
                    && out.size() < StatusLineHook.MAX_CODES) {
                out.add(new StatusLineHook.Code(pid.longValue(), start.longValue()));
            }
        }
        return out;
    }

    public long badLines() {
        return badLines;
    }
}
