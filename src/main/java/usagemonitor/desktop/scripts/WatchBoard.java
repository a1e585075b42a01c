package usagemonitor.desktop.scripts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.SavedFile;

/**
 * The Watch board's saved choice of which list to watch, the names its entries are shown under
 * on the phone, and its latest checked view.
 */
public final class WatchBoard {

    public static final String FILE = "watch.json";
    /**
     * One minute between checks; due() uses it.
     */
    public static final long EVERY_MS = 60_000L;

    private final Path file;
    private final Function<WatchList, List<WatchProbe.Seen>> probe;
    private final java.util.function.LongSupplier clock;
    private final SavedFile saved;
    private Path list;
    private View view = View.NONE;

    /** Watch entry key to the name it is shown under on the phone. */
    private final Map<String, String> phone = new LinkedHashMap<>();

    public WatchBoard(Path dir, Function<WatchList, List<WatchProbe.Seen>> probe,
                      java.util.function.LongSupplier clock) {
        this.file = usagemonitor.desktop.safety.PathGuard.checkAppData(dir, dir.resolve(FILE));
        this.probe = probe;
        this.clock = clock;
        this.saved = new SavedFile(file, Long.MAX_VALUE, this::load);
        // Loads any saved choice before first use.
        look();
    }

    private synchronized void look() {
        saved.look();
    }

    /** Adopts the stored text. Unreadable text clears the chosen list. */
    private void load(String text) {
        try {
            var root = Json.parseObject(text);
            // A blank or missing "list" means the board is inactive. save writes "" for no list,
            // so it reads back as none.
            list = root.get("list") instanceof String name && !name.isBlank() ? Path.of(name) : null;
            if (root.get("phone") instanceof Map<?, ?> map) {
                for (var entry : map.entrySet()) {
                    if (entry.getKey() instanceof String watchKey && entry.getValue() instanceof String label
                            && LinkPayload.isAlias(label)) {
                        phone.put(watchKey, label);
                    }
                }
            }
        } catch (JsonException | IllegalArgumentException broken) {
            list = null;
        }
        // A freshly loaded list has no rows and checkedAt 0 until check() runs.
        view = list == null ? View.NONE : new View(name(list), List.of(), List.of(), 0L);
    }

    /** The chosen list, or null while the Watch board is inactive. */
    public synchronized Path list() {
        saved.look();
        return list;
    }

    /** Remembers the chosen list (or clears it) and checks it once, right away. */
    public void choose(Path newList) throws IOException {
        // The file is written before memory changes, so a failed write leaves the old choice in
        // place.
        synchronized (this) {
            saved.need();
            // Stored absolute and normalized, so relative paths to the same list save the same
            // way.
            save(newList == null ? null : newList.toAbsolutePath().normalize(), phone);
            list = newList == null ? null : newList.toAbsolutePath().normalize();
            view = list == null ? View.NONE : new View(name(list), List.of(), List.of(), 0L);
        }
        // Runs outside the lock so probing doesn't block other callers; set() drops the result if
        // the choice changed in the meantime.
        check();
    }

    /** The name this entry is shown under on the phone, or null. */
    public synchronized String phoneLabel(WatchList.Entry entry) {
        saved.look();
        return phone.get(key(entry));
    }

    /** Shows this entry on the phone under the given name, or stops showing it when the name is null. */
    public synchronized void setPhoneLabel(WatchList.Entry entry, String label) throws IOException {
        // Null means remove the name; any other name must pass isAlias. The message uses
        // nameProblem's reason when it gives one.
        if (label != null && !LinkPayload.isAlias(label)) {
            String problem = LinkPayload.nameProblem(label, LinkPayload.MAX_ALIAS);
            throw new IllegalArgumentException("The name on the phone "
                    + (problem == null ? "is not allowed" : problem)
                    + " (no slashes, at most 24).");
        }
        saved.need();
        // Edits a copy and swaps it in only after the save succeeds, so a failed write leaves the
        // names unchanged.
        var next = new LinkedHashMap<>(phone);
        if (label == null) {
            next.remove(key(entry));
        } else {
            next.put(key(entry), label);
        }
        save(list, next);
        phone.clear();
        phone.putAll(next);
    }

    /** One row per checked entry that has a phone name, at most 60. */
    public synchronized List<ScriptList.Watched> forPhones() {
        List<ScriptList.Watched> out = new ArrayList<>();
        for (WatchProbe.Seen seen : view.seen()) {
            String label = phone.get(key(seen.entry()));
            // At most ScriptList.MAX_WATCHED rows, in the order of view.seen().
            if (label == null || out.size() >= ScriptList.MAX_WATCHED) continue;
            out.add(new ScriptList.Watched(label, phoneState(seen.status()),
                    seen.lastRunMillis() != null && seen.lastRunMillis() >= 0L ? seen.lastRunMillis() : null));
        }
        return out;
    }

    static String phoneState(WatchProbe.Status status) {
        return switch (status) {
            case RUNNING -> "run";
            case READY -> "ready";
            case QUEUED -> "queued";
            case DISABLED -> "off";
            case NOT_FOUND -> "missing";
            case NOT_RUNNING -> "stopped";
            // Any other status shows as "unknown".
            default -> "unknown";
        };
    }

    private static String key(WatchList.Entry entry) {
        // The key joins kind and value, so the same value under two kinds gets two separate phone
        // names.
        return entry.kind().word + ":" + entry.value();
    }

    private void save(Path newList, Map<String, String> newPhone) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("list", newList == null ? "" : newList.toString());
        root.put("phone", new LinkedHashMap<>(newPhone));
        AtomicFiles.write(file, Json.write(root).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the file, checks the list, and returns the fresh view. A broken file shows the fact, not a guess. */
    public View check() {
        // Only list() takes the lock; reading the file and probing run without it.
        Path current = list();
        if (current == null) return set(View.NONE);
        WatchList parsed;
        try {
            parsed = WatchList.parse(Files.readString(
                    usagemonitor.desktop.safety.PathGuard.checkUserList(current), StandardCharsets.UTF_8));
        } catch (usagemonitor.desktop.safety.PathGuard.GuardException guarded) {
            return set(new View(name(current), List.of(), List.of("The list can't be read: " + guarded.getMessage()),
                    clock.getAsLong()));
        } catch (IOException missing) {
            return set(new View(name(current), List.of(), List.of("The list can't be read."), clock.getAsLong()));
        }
        return set(new View(name(current), probe.apply(parsed), parsed.problems, clock.getAsLong()));
    }

    /** True when the board is active and a minute has passed since the last check, or the clock went back. */
    public synchronized boolean due() {
        saved.look();  // picks up changes to the saved file first
        long now = clock.getAsLong();
        // A negative gap means the clock went back; checking then avoids waiting until it catches
        // up.
        return list != null && (now - view.checkedAt() >= EVERY_MS || now - view.checkedAt() < 0L);
    }

    public synchronized View view() {
        saved.look();  // picks up changes to the saved file first
        return view;
    }

    private synchronized View set(View next) {
        // A background check that finishes after the user chose another list must not resurrect
        // the old one, and clearing the list must win over a check that started earlier.
        if (next.chosen() ? next.listName().equals(list == null ? "" : name(list)) : list == null) {
            view = next;
        }
        return view;
    }

    private static String name(Path list) {
        Path name = list.getFileName();
        // getFileName is null for a root path, so the whole path is shown instead.
        return name == null ? list.toString() : name.toString();
    }

    public record View(String listName, List<WatchProbe.Seen> seen, List<String> problems, long checkedAt) {
        /**
         * NONE has an empty name, so chosen() is false and set() accepts it only while no list is
         * chosen.
         */
        public static final View NONE = new View("", List.of(), List.of(), 0L);

        public boolean chosen() {
            return !listName.isEmpty();
        }
    }
}
