package usagemonitor.desktop.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.core.IsoTime;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.safety.PathGuard;

/**
 * The local, tab-separated record of alerts, their outcomes and follow-ups, with size and age
 * limits.
 */
public final class AlertLog {
    public static final String FILE = "alerts.log";

    /** Size above which the file is trimmed before writing. */
    public static final long MAX_BYTES = 1L << 20;

    /** Lines older than this are dropped when the file is trimmed. */
    public static final long KEEP_MS = 7L * 24 * 3_600_000;

    /**
     * Outcome text is written into the third column as it stands. unmark matches lines against
     * MARKED, so changing that text leaves older marked lines unmatched.
     */
    public static final String SHOWN = "shown";
    public static final String HELD_QUIET = "held back: quiet hours";
    public static final String NOT_SHOWN = "not shown: no tray";
    public static final String HELD_MUTED = "held back: muted";
    public static final String MARKED = "marked: false alarm";
    public static final String THEN = "then: ";

    private final Path file;

    private final LongSupplier keepNow;

    public AlertLog(Path file) {
        // Long.MAX_VALUE sets no cap, so the age check uses the line's own time.
        this(file, () -> Long.MAX_VALUE);
    }

    /** {@code keepNow} caps the time used when checking line age. */
    public AlertLog(Path file, LongSupplier keepNow) {
        this.file = PathGuard.checkAppData(file, file.resolve(FILE));
        this.keepNow = keepNow;
    }

    public synchronized void add(PhoneAlerts.Alert alert, String outcome) {
        // Five tab-separated columns: ISO time, kind, outcome, title, text. clean turns tabs and
        // line breaks into spaces, so the column count holds.
        write(Instant.ofEpochMilli(alert.atMillis()) + "\t" + alert.kind() + "\t"
            + clean(outcome) + "\t" + clean(alert.title()) + "\t" + clean(alert.text()) + "\n",
            alert.atMillis());
    }

    public synchronized void followUp(AlertFollowUp.Line line) {
        write(Instant.ofEpochMilli(line.atMillis()) + "\t" + PhoneAlerts.Kind.NEEDS_YOU + "\t"
            + THEN + clean(line.then()) + "\t" + clean(line.title()) + "\t"
            + "quiet " + String.format(Locale.ROOT, "%.1f", line.quietMinutes()) + " min\n",
            line.atMillis());
    }

    /** Appends a false-alarm line, or removes it when the mark is taken back. */
    public synchronized void mark(AlertBook.Entry entry, boolean on) {
        String id = clean(entry.id());
        if (on) {
            // The line carries the entry id, so unmark can find it.
            write(Instant.ofEpochMilli(entry.at()) + "\t" + entry.kind() + "\t"
                + MARKED + "\t" + clean(entry.title()) + "\t" + clean(entry.text())
                + "\t" + id + "\n", entry.at());
        } else {
            unmark(entry.id());
        }
    }

    /** Removes the false-alarm lines carrying this entry id, if still in the log. */
    public synchronized void unmark(String entryId) {
        // Cleaned the same way as when written, so the stored id compares equal.
        String id = clean(entryId);
        try {
            if (!Files.exists(file)) {
                return;
            }
            List<String> kept = new ArrayList<>();
            boolean found = false;
            for (String line : lines()) {
                // A limit of -1 keeps trailing empty fields, so a line with an empty id still
                // splits into 6 columns.
                String[] col = line.split("\t", -1);
                if (col.length == 6 && col[2].equals(MARKED) && col[5].equals(id)) {
                    found = true;
                } else {
                    // The reader strips line endings; they are added back here.
                    kept.add(line + "\n");
                }
            }
            // The file is rewritten only when a line was removed.
            if (found) {
                AtomicFiles.writeString(file, String.join("", kept));
            }
        } catch (IOException ignored) {
            // Unreadable log stays as it was.
        }
    }

    private void write(String line, long at) {
        try {
            // Only the age check uses the capped time; the line keeps its own timestamp.
            long stamp = Math.min(at, keepNow.getAsLong());
            Files.createDirectories(file.getParent());
            // Plain append unless the file would grow too large or its oldest line has aged out.
            long size = Files.exists(file) ? Files.size(file) : 0;
            // Trims when appending would pass 1 MiB (1_048_576 bytes) or when the first line is
            // more than 7 days (604_800_000 ms) older than the stamp.
            if (size + line.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES || tooOld(oldest(), stamp)) {
                trim(line, stamp);
            } else {
                AtomicFiles.append(file, line);
            }
        } catch (IOException ignored) {
            // A log that cannot be written is skipped.
        }
    }

    /** True when a line stamped {@code at} is older than {@link #KEEP_MS} at {@code now}. */
    private static boolean tooOld(Long at, long now) {
        // A null time never counts as too old.
        return at != null && now - at > KEEP_MS;
    }

    /** Time of the first line, which is the oldest since the log is append-only. */
    private Long oldest() {
        if (!Files.exists(file)) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
            // An empty file gives null, so age alone never triggers a trim.
            return time(reader.readLine());
        } catch (IOException lost) {
            return null;
        }
    }

    private List<String> lines() throws IOException {
        // `lines()` wraps read errors in UncheckedIOException; rethrow the checked cause.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
            return reader.lines().toList();
        } catch (UncheckedIOException lost) {
            // Rethrows the checked IOException, so callers handle one exception type.
            throw lost.getCause();
        }
    }

    /** Timestamp at the start of a log line, or null. */
    private static Long time(String line) {
        if (line == null) {
            return null;
        }
        int tab = line.indexOf('\t');
        // A line without a tab is parsed whole.
        return IsoTime.millis(tab < 0 ? line : line.substring(0, tab));
    }

    /** Drops lines that aged out or have no time, appends the new line, then drops the oldest
     *  until the file fits in three quarters of {@link #MAX_BYTES}. */
    private void trim(String line, long now) throws IOException {
        List<String> kept = new ArrayList<>();
        if (Files.exists(file)) {
            for (String existing : lines()) {
                Long at = time(existing);
                // Lines with no parseable time are dropped along with aged-out lines.
                if (at != null && !tooOld(at, now)) {
                    kept.add(existing + "\n");
                }
            }
        }
        kept.add(line);
        // The newest line is always kept.
        long remaining = 0;
        for (String one : kept) {
            remaining += one.getBytes(StandardCharsets.UTF_8).length;
        }
        int from = 0;
        // Trims down to three quarters of MAX_BYTES (786_432 bytes) to leave room for appends
        // before the next trim. The bound from < size - 1 keeps the newest line even if it alone
        // is larger.
        while (from < kept.size() - 1 && remaining > MAX_BYTES * 3 / 4) {
            remaining -= kept.get(from++).getBytes(StandardCharsets.UTF_8).length;
        }
        AtomicFiles.writeString(file, String.join("", kept.subList(from, kept.size())));
    }

    /** Keeps a field on one line: control, format and separator characters become spaces,
     *  and the text is cut to 200 code points. */
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Cut to 200 code points before mapping. Each replacement is one space, so the count does
        // not change.
        text.codePoints().limit(200).forEach(c -> out.appendCodePoint(
            Character.isISOControl(c) || Character.getType(c) == Character.FORMAT
                || c == 0x2028 || c == 0x2029 ? ' ' : c));
        return out.toString();
    }
}
