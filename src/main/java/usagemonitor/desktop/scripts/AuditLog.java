package usagemonitor.desktop.scripts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.safety.PathGuard;

/**
 * A plain-text record of what the app did with scripts, tasks and devices.
 *
 * <p>Plain tab separated lines in the app data folder, with one older copy kept after rotation.
 */
public final class AuditLog {

    /** The file, in the app data folder. */
    public static final String FILE = "scripts-audit.log";

    /** Past this the file is moved aside to a single older copy. */
    public static final long MAX_BYTES = 512 * 1024;

    private static final int MAX_PART = 200;

    private final Path file;
    private final Path older;

    /** @param dataDir the app data folder */
    public AuditLog(Path dataDir) {
        this(dataDir, FILE);
    }

    private AuditLog(Path dataDir, String name) {
        // Both paths are checked once here; the older copy is the name plus .1.
        this.file = PathGuard.checkAppData(dataDir, dataDir.resolve(name));
        this.older = PathGuard.checkAppData(dataDir, dataDir.resolve(name + ".1"));
    }

    /** The file of the device log, in the app data folder. */
    public static final String DEVICES_FILE = "devices-audit.log";

    /** The log for device events. */
    public static AuditLog devices(Path dataDir) {
        return new AuditLog(dataDir, DEVICES_FILE);
    }

    /**
     * Records something that is not a script.
     *
     * @param atMs when it happened
     * @param tool which tool
     * @param what what happened
     * @throws IOException if the log cannot be written
     */
    public synchronized void addEvent(long atMs, String tool, String what) throws IOException {
        // Instant prints in ISO-8601 UTC form, with no tab or line break in it.
        append(Instant.ofEpochMilli(atMs) + "\t" + clean(tool) + "\t" + clean(what) + "\n");
    }

    /**
     * Writes one script line.
     *
     * @param atMs when it happened
     * @param tool which tool
     * @param script which script
     * @param what what happened
     * @throws IOException if the log cannot be written
     */
    public synchronized void add(long atMs, String tool, int script, String what)
            throws IOException {
        // The script number is digits only and needs no cleaning.
        append(Instant.ofEpochMilli(atMs) + "\t" + clean(tool) + "\tscript " + script
                + "\t" + clean(what) + "\n");
    }

    /**
     * Records something a scheduled task did.
     *
     * @param atMs when it happened
     * @param tool which tool
     * @param task which task
     * @param what what happened
     * @throws IOException if the log cannot be written
     */
    public synchronized void addTask(long atMs, String tool, String task, String what)
            throws IOException {
        append(Instant.ofEpochMilli(atMs) + "\t" + clean(tool) + "\ttask " + clean(task)
                + "\t" + clean(what) + "\n");
    }

    private void append(String line) throws IOException {
        // The size test counts the line in UTF-16 chars, not bytes, so with non-ASCII text the
        // file can end slightly past MAX_BYTES.
        if (Files.exists(file) && Files.size(file) + line.length() > MAX_BYTES) {
            try {
                // REPLACE_EXISTING drops the previous older copy, so at most two files exist at
                // once.
                Files.move(file, older, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException full) {
                // If it cannot be moved aside, the line still goes to the current file.
            }
        }
        AtomicFiles.append(file, line);
    }

    /**
     * The newest lines, the rotated file included.
     *
     * @param max most lines wanted
     * @return newest first
     * @throws IOException if a log file cannot be read
     */
    public synchronized List<String> latest(int max) throws IOException {
        List<String> all = new ArrayList<>();
        if (Files.exists(older)) {
            // The older copy is read first so the joined list runs oldest to newest, and the walk
            // below reverses it. A max of zero or less gives an empty list.
            all.addAll(lines(older));
        }
        if (Files.exists(file)) {
            all.addAll(lines(file));
        }
        List<String> shown = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && shown.size() < max; i--) {
            shown.add(all.get(i));
        }
        return shown;
    }

    private static List<String> lines(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).lines().toList();
    }

    /**
     * One line per record, whatever arrives in it: fields stay tab separated and each record
     * stays a single line.
     */
    static String clean(String text) {
        // A null becomes an empty field, so the line keeps its column count.
        if (text == null) {
            return "";
        }
        StringBuilder safe = new StringBuilder();
        // Control, format and line or paragraph separator characters become spaces.
        text.codePoints().forEach(point -> safe.appendCodePoint(
                Character.isISOControl(point)
                        || Character.getType(point) == Character.FORMAT
                        || point == 0x2028 || point == 0x2029 ? ' ' : point));
        // Trimmed, and cut to MAX_PART code points with an ellipsis.
        String line = safe.toString().strip();
        // Counted in code points so no surrogate pair is split: 250 code points keep the first 199
        // plus the ellipsis, 200 in all.
        return line.codePointCount(0, line.length()) <= MAX_PART ? line
                : line.substring(0, line.offsetByCodePoints(0, MAX_PART - 1)).stripTrailing()
                        + "…";
    }
}
