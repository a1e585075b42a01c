package usagemonitor.desktop.statusline;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;

// The spool: the small files the hook leaves for the app, one folder per account.
// <data>/statusline/<account>/
//   alive.json          newest snapshot, written on every record
//   limits.json         newest merged snapshot with limits
//   history.jsonl       one line per change of the limits, compacted when too big
//   seen/<session>.json per-session marker: time, context window and code processes
//   chain.json          the editor's previous status line command we chain behind
//   lock                interprocess file channel lock
public final class Spool {
    /** Characters stripped from a session id before it becomes a seen marker's file name. */
    private static final Pattern SESSION_SAFE = Pattern.compile("[^A-Za-z0-9_-]");

    /** A history size budget for compact(). */
    public static final long COMPACT_BYTES = 1_048_576;


    public static final String DIR = "statusline";
    public static final String ALIVE = "alive.json";
    public static final String LIMITS = "limits.json";
    public static final String HISTORY = "history.jsonl";
    public static final String SEEN = "seen";
    public static final String CHAIN = "chain.json";
    public static final String LOCK = "lock";

    /** The allowed account folder names. */
    public static final Pattern ACCOUNT_FOLDER = Pattern.compile("[a-z0-9]{1,32}");

    private final Path data;
    private final Path dir;

    /** The markers seen last time, so unchanged files are not re-read, and a count of the marker files read. */
    private Map<String, Marker> markers = Map.of();
    long markerReads;

    /**
     * @param data     the app data folder holding all the account spools
     * @param account  account id
     */
    public Spool(Path data, String account) {
        // The pattern admits no separators or dots, so the folder always sits exactly one level
        // below statusline.
        if (account == null || !ACCOUNT_FOLDER.matcher(account).matches())
            throw new IllegalArgumentException("bad account id");
        this.data = data;
        dir = data.resolve(DIR).resolve(account);
    }

    /** Makes the spool folder and its parent, but only while the data folder exists. */
    void makeDir() throws IOException {
        if (Files.isDirectory(dir)) return;
        // The data folder itself is never created, so a removed data folder is not brought back by
        // the hook.
        if (!Files.isDirectory(data)) throw new NoSuchFileException(
            data.toString(), null, "the data folder is gone");
        // Parent before child; the data folder must already exist.
        for (Path level : List.of(dir.getParent(), dir)) try {
            Files.createDirectory(level);
        } catch (FileAlreadyExistsException ignored) {
            // another process may have made it just now
        }
    }


    public Path dir() {
        return dir;
    }
    public Path alive() {
        return dir.resolve(ALIVE);
    }
    public Path limits() {
        return dir.resolve(LIMITS);
    }
    public Path history() {
        return dir.resolve(HISTORY);
    }
    public Path seenDir() {
        return dir.resolve(SEEN);
    }
    public Path chain() {
        return dir.resolve(CHAIN);
    }

    Path lockFile() {
        return dir.resolve(LOCK);
    }

    /** The seen marker's file name, or null when nothing of the session id remains. */
    static String seenName(String sessionId) {
        String key = seenKey(sessionId);
        return key == null ? null : key + ".json";
    }


    /** The session id reduced to safe characters and at most 64 of them, or null when nothing remains. */

    public static String seenKey(String sessionId) {
        if (sessionId == null) return null;
        // Example: "ab/c:d" becomes "abcd", while "../.." is left empty and gives null.
        String key = SESSION_SAFE.matcher(sessionId).replaceAll("");
        if (key.length() > 64) key = key.substring(0, 64);
        return key.isEmpty() ? null : key;
    }

    /** Writes a snapshot: the alive file always, the limits file and history only for a snapshot with limits. */
    public void record(Snapshot snapshot) throws IOException {
        record(snapshot, List.of());
    }

    /** Also records the given code processes in the seen marker. */
    public void record(Snapshot snapshot, List<StatusLineHook.Code> codes) throws IOException {
        makeDir();
        locked(() -> {
            String alive = Json.write(snapshot.toStored());
            // The alive file is written for every snapshot, with or without limits.
            AtomicFiles.writeQuick(alive(), alive);
            String name = seenName(snapshot.sessionId);
            if (name != null) {
                // The seen folder is recreated in case it was removed since makeDir().
                Files.createDirectories(seenDir()); // the folder may be gone
                // the code processes ride along in the same marker file
                StringBuilder pids = new StringBuilder();
                for (StatusLineHook.Code code : codes)
                    pids.append(pids.isEmpty() ? ",\"code\":[" : ",").append('[').append(code.pid())
                        .append(',').append(code.start()).append(']');
                if (!pids.isEmpty()) pids.append(']');
                AtomicFiles.writeQuick(seenDir().resolve(name), "{\"t\":" + snapshot.receivedAtMillis
                    // the context window, when known
                    + (snapshot.contextWindow > 0 ? ",\"cw\":" + snapshot.contextWindow : "")
                    + pids + "}");
            }
            // only a snapshot with limits touches the limits
            if (!snapshot.hasRateLimits()) return null;
            // merge with what the file holds, since other sessions write it too
            Snapshot current = kept();
            Snapshot merged = Snapshot.newest(current, snapshot);
            String line = Json.write(merged.toStored());
            // the history gets a line only when the limits changed
            if (merged.limitsDiffer(current))
                AtomicFiles.append(history(), line + "\n");
            AtomicFiles.writeQuick(limits(), line);
            return null;
        });
    }

    /** The newest merged limits from limits.json, or null when it is missing or broken. */
    private Snapshot kept() throws IOException {
        try {
            // A missing or unparseable file merges from the new snapshot alone; other read errors
            // propagate and abort the record.
            return Files.exists(limits()) ? parseLine(AtomicFiles.readString(limits())) : null;
        } catch (NoSuchFileException | JsonException ignored) {
            return null;
        }
    }

    // Work run while holding the spool's interprocess file lock.
    interface LockedWork<T> {
        T run() throws IOException;
    }

    <T> T locked(LockedWork<T> work) throws IOException {
        makeDir();
        // The lock file is created on first use and never deleted. channel.lock() blocks until
        // other processes release it; a second lock from the same JVM throws
        // OverlappingFileLockException.
        try (FileChannel channel = FileChannel.open(lockFile(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            if (!lock.isValid()) throw new IOException("lock lost");
            // The lock is released when the try closes, whether the work returns or throws.
            return work.run();
        }
    }

    /** Compacts history.jsonl when it is larger than budgetBytes: keeps the lines read at or after cutoffMillis. */
    public boolean compact(long cutoffMillis, long budgetBytes) throws IOException {
        // The size check is made before taking the lock; a file within budget is left alone and
        // false is returned.
        if (!Files.exists(history()) || Files.size(history()) <= budgetBytes) return false;
        return locked(() -> {
            List<String> kept = new ArrayList<>();
            // The whole file is read into memory; lines() also splits on CR and CRLF.
            for (String line : new String(Files.readAllBytes(history()),
                StandardCharsets.UTF_8).lines().toList()) {
                Snapshot snapshot = parseLine(line);
                // broken and old lines are dropped
                if (snapshot != null && snapshot.receivedAtMillis >= cutoffMillis)
                    kept.add(line);
            }
            StringBuilder out = new StringBuilder();
            for (String line : kept) out.append(line).append('\n');
            AtomicFiles.writeString(history(), out.toString());
            return true;
        });
    }

    /** Deletes the seen markers older than cutoffMillis and returns the contents of the rest by file name. */
    public Map<String, Map<String, Object>> pruneSeen(long cutoffMillis) throws IOException {
        TreeMap<String, Map<String, Object>> out = new TreeMap<>();
        if (!Files.isDirectory(seenDir())) return out;
        Map<String, Marker> now = new HashMap<>();
        // Depth 1 visits only the direct entries of the seen folder; a subfolder reaches visitFile
        // as a non-regular entry and is skipped.
        Files.walkFileTree(seenDir(), EnumSet.noneOf(FileVisitOption.class), 1,
            new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    // unchanged files come from the cache
                    String fileName = path.getFileName().toString();
                    // A non-regular entry, or a read failure with nothing cached, gives null: it
                    // is neither deleted nor kept this round.
                    Marker marker = attrs.isRegularFile() ? markerOf(path, fileName, attrs) : null;
                    if (marker != null && marker.old(cutoffMillis)) deleteQuietly(path);
                    else if (marker != null) {
                        now.put(fileName, marker);
                        // .tmp entries and broken markers have no content: they stay cached but
                        // are not returned.
                        if (marker.said != null) out.put(fileName, marker.said);
                    }
                    return FileVisitResult.CONTINUE;
                }

                /** A file that can't be visited is skipped. */
                @Override public FileVisitResult visitFileFailed(Path path, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        // The cache is replaced as a whole, so entries for deleted or vanished files drop out.
        markers = now;
        return out;
    }

    /** The cached marker of a name while its modification time and size are unchanged, otherwise its file read anew. */
    private Marker markerOf(Path path, String name, BasicFileAttributes attrs) {
        Marker cached = markers.get(name);
        if (cached != null && cached.time.equals(attrs.lastModifiedTime())
            && cached.size == attrs.size())
            return cached;
        // a .tmp file is a write in progress: never read it
        if (name.endsWith(".tmp")) return new Marker(attrs.lastModifiedTime(), attrs.size(), null);
        // Counts actual parses, so cache hits can be told apart from reads.
        markerReads++;
        try {
            // Files.readString throws MalformedInputException, a CharacterCodingException, on
            // invalid UTF-8; it is handled as broken content.
            return new Marker(attrs.lastModifiedTime(), attrs.size(), parseMarker(path));
        } catch (JsonException | CharacterCodingException e) {
            // broken content: give it the oldest time so it counts as old
            return new Marker(FileTime.fromMillis(Long.MIN_VALUE), attrs.size(), null);
        } catch (IOException ignored) {
            // the read failed: keep what was cached
            return cached;
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /** Reads a snapshot file: null when it is missing or broken, the fallback on other read errors. */

    public static Snapshot readSnapshot(Path path) {
        return readSnapshot(path, null);
    }

    static Snapshot readSnapshot(Path path, Snapshot fallback) {
        try {
            return Files.exists(path) ? parseLine(AtomicFiles.readNow(path)) : null;
        } catch (NoSuchFileException | JsonException ignored) {
            return null;
        } catch (IOException ignored) {
            // On a transient read error the caller keeps its previous value instead of losing it.
            return fallback;
        }
    }

    /** A single stored line as a snapshot, or null when it does not parse. */

    static Snapshot parseLine(String line) {
        try {
            // strip() tolerates the trailing newline of a history line; fromStored() can still
            // give null for a line without a positive time.
            return Snapshot.fromStored(Json.parseObject(line.strip()));
        } catch (JsonException ignored) {
            return null;
        }
    }

    /** A seen marker's time, or null when it can't be read. */
    static Long readSeen(Path path) {
        Map<String, Object> marker = readMarker(path);
        // A marker without a "t" gives null as well.
        return marker == null ? null : Json.lng(marker, "t");
    }

    /** A seen marker's content, or null when it can't be read. */
    static Map<String, Object> readMarker(Path path) {
        try {
            return parseMarker(path);
        } catch (IOException | JsonException ignored) {
            return null;
        }
    }

    private static Map<String, Object> parseMarker(Path path) throws IOException, JsonException {
        return Json.parseObject(Files.readString(path, StandardCharsets.UTF_8));
    }

    /**
     * The chained command from the chain file's "previous" entry, or null when there is none,
     * it is blank or the file can't be read.
     */
    public String chainedCommand() {
        try {
            if (!Files.exists(chain())) return null;
            Map<String, Object> previous = Json.obj(
                Json.parseObject(AtomicFiles.readString(chain())), "previous");
            String command = Json.str(previous, "command");
            return command == null || command.isBlank() ? null : command;
        } catch (IOException | JsonException ignored) {
            return null;
        }
    }

    /** A seen marker with the file time and size it was read with. */
    private record Marker(FileTime time, long size, Map<String, Object> said) {
        /** Whether the marker's time ("t", or the file time when unread) is missing or before the cutoff. */
        boolean old(long cutoff) {
            // An unread marker, such as a .tmp file, is aged by its file time; a read marker
            // without "t" always counts as old.
            Long t = said == null ? Long.valueOf(time.toMillis()) : Json.lng(said, "t");
            return t == null || t < cutoff;
        }
    }
}
