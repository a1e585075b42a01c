package usagemonitor.desktop.history;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.core.KeepTime;
import usagemonitor.core.json.Json;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.safety.PathGuard;

/// The PC's saved record of past usage: one file per UTC day in the `history`
/// folder under the app's data folder, plus a `since.json` file remembering
/// where deleted history ends and the `KeepTime` state.
public final class HistoryStore {
    /// The folder under the app's data folder.
    public static final String DIR = "history";

    /// The retention length a fresh install keeps, in days.
    public static final int DEFAULT_KEEP_DAYS = 90;

    /// The retention lengths the settings offer, in days.
    public static final List<Integer> KEEP_CHOICES = List.of(30, 90, 180, 365);

    /// The file remembering where deleted history ends, and the `KeepTime`
    /// values last saved.
    public static final String SINCE = "since.json";

    /// The day files: `yyyy-MM-dd.json`.
    public static final Pattern DAY_FILE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})\\.json");

    /**
     * One UTC day in ms, 24 × 3,600,000; day N of the epoch starts at N × DAY_MS.
     */
    private static final long DAY_MS = 86_400_000L;

    private final Path appDataDir;
    private final Path dir;

    /**
     * Days loaded so far, keyed by UTC date. A day in here is never read from its file again, and
     * a day with no file is kept here as an empty day.
     */
    private final TreeMap<LocalDate, Day> days = new TreeMap<>();
    /**
     * True once every listed day file has been loaded; set back to false when listing or reading
     * fails, so the next `readAll` tries again.
     */
    private boolean allRead;
    /// Days whose file failed to read; they are read again with `readNow`.
    private final TreeSet<LocalDate> busy = new TreeSet<>();
    /// Days changed in memory whose file has not been written yet.
    private final TreeSet<LocalDate> unsaved = new TreeSet<>();

    // Where deleted history ends, epoch ms; -1 until the `since` file is read.
    // `sinceUnread` marks a file that could not be parsed, which is then never
    // written over. `sinceBusy` marks a file that could not be read just now:
    // until it is, nothing may be written.
    private long since = -1;
    private boolean sinceUnread;
    private boolean sinceBusy;
    /**
     * Set after the first attempt to read the `since` file; later attempts read it with `readNow`.
     */
    private boolean sinceLooked;

    // The calendar state in memory, and the values last written to the
    // `since` file (-1 while unknown).
    private KeepTime keep;
    private long savedKnown = -1L;
    private long savedLeap = -1L;

    /// @param appDataDir the desktop's own data folder, which every path used
    ///                   here is checked against
    public HistoryStore(Path appDataDir) {
        this.appDataDir = appDataDir;
        // The history folder is checked once here, and every file under it is checked again as it
        // is resolved.
        this.dir = PathGuard.checkAppData(appDataDir, appDataDir.resolve(DIR));
    }

    /// The UTC day a moment belongs to, which chooses the file it is kept in.
    ///
    /// @return the day's UTC date
    static LocalDate dayOf(long epochMs) {
        // Example: 86_399_999 falls on 1970-01-01 and 86_400_000 on 1970-01-02.
        return Instant.ofEpochMilli(epochMs).atZone(ZoneOffset.UTC).toLocalDate();
    }

    private Path file(LocalDate day) {
        return PathGuard.checkAppData(appDataDir, dir.resolve(day + ".json"));
    }

    /// Merges the given buckets and windows into their day files and writes
    /// every day that changed. Anything starting before the deleted history
    /// ends is skipped.
    ///
    /// @throws IOException if the `since` file can't be read just now, or a
    ///         day file can't be read or written; the rest is still done
    public synchronized void record(List<HourBucket> hours, List<WindowRecord> windows) throws IOException {
        IOException failure = null;
        // `since()` must run before `sinceBusy` is checked, because it is the call that sets the
        // flag.
        long cutoff = since();
        // While the cutoff is unknown, `since()` returns 0, which would let deleted hours back in.
        // So nothing is merged until it can be read.
        if (sinceBusy) {
            throw new IOException("what was deleted isn't known just now");
        }
        for (HourBucket hour : hours) {
            if (hour.hour < cutoff) {
                // Deleted history stays deleted.
                continue;
            }
            try {
                // A day whose file can't be read just now skips only this bucket; the failure is
                // kept and the other buckets still go in.
                Day day = day(dayOf(hour.hour));
                HourBucket current = day.hours.get(hour.key()) == null ? hour :
                        day.hours.get(hour.key()).merge(hour);
                // `equals` compares the saved form, so a merge that changes nothing leaves the day
                // out of `unsaved` and its file is not rewritten.
                if (!current.equals(day.hours.get(hour.key()))) {
                    day.hours.put(hour.key(), current);
                    unsaved.add(dayOf(hour.hour));
                }
            } catch (IOException unreadable) {
                failure = unreadable;
            }
        }
        for (WindowRecord window : windows) {
            // A window is dropped whole when it opened before the cutoff, even if it resets after
            // it.
            if (window.start() < cutoff) continue;
            try {
                // Windows are filed under the day they reset, not the day they open.
                Day day = day(dayOf(window.resetsAt));
                WindowRecord current = day.windows.get(window.key()) == null ? window :
                        day.windows.get(window.key()).merge(window);
                if (!current.equals(day.windows.get(window.key()))) {
                    day.windows.put(window.key(), current);
                    unsaved.add(dayOf(window.resetsAt));
                }
            } catch (IOException unreadable) {
                failure = unreadable;
            }
        }
        // Copied because `unsaved` shrinks inside the loop. Days left unsaved by an earlier failed
        // call are retried here, and a day that fails again stays in `unsaved`.
        for (LocalDate day : List.copyOf(unsaved)) {
            try {
                save(day);
                unsaved.remove(day);
            } catch (IOException fileIsBusy) {
                failure = fileIsBusy;
            }
        }
        // Only the last failure is thrown.
        if (failure != null) throw failure;
    }

    /// Every saved bucket, by hour and then account.
    ///
    /// @return the records; unreadable files are skipped rather than fail
    public synchronized List<HourBucket> hours() {
        // Loads every day file, not only the days that `record` has touched.
        readAll();
        List<HourBucket> result = new ArrayList<>();
        for (Day day : days.values()) result.addAll(day.hours.values());
        result.sort(Comparator.comparingLong((HourBucket h) -> h.hour)
                .thenComparing(h -> h.account));
        return result;
    }

    /// Every saved window, by reset time, then kind, then account.
    ///
    /// @return the records; unreadable files are skipped rather than fail
    public synchronized List<WindowRecord> windows() {
        readAll();
        List<WindowRecord> result = new ArrayList<>();
        for (Day day : days.values()) result.addAll(day.windows.values());
        result.sort(Comparator.comparingLong((WindowRecord w) -> w.resetsAt)
                .thenComparing(w -> w.kind).thenComparing(w -> w.account));
        return result;
    }

    /// Asks `KeepTime` for the value at `now`, loading its state from the
    /// `since` file on first use and saving it back when it has changed.
    ///
    /// @param now this moment, epoch ms
    /// @return the `KeepTime` value, or 0 while the `since` file can't be read
    public synchronized long keepTime(long now) {
        // Sets `sinceBusy`. `keep` stays null while it is set, so its state is loaded on a later
        // call.
        since();
        if (sinceBusy) {
            return 0L;
        }
        if (keep == null) {
            long known = savedLong("known");
            long leap = savedLong("leap");
            savedKnown = known;
            savedLeap = leap;
            // -1 means no file, no such key, or a file that could not be read or parsed.
            if (known < 0) {
                // Nothing saved yet: start from the end of the newest day on file.
                known = newestDay();
                leap = -1L;
            }
            keep = new KeepTime(known, leap);
        }
        long kept = keep.at(now);
        // Written only once the history folder exists, and only when `leap` changed or `known`
        // moved by an hour or more. A 30-minute drift is not written.
        if (Files.isDirectory(dir)
                && (keep.leapAt() != savedLeap || Math.abs(keep.known() - savedKnown) >= HourBucket.HOUR_MS)) {
            try {
                // On failure, `savedKnown` and `savedLeap` keep their old values, so the next call
                // sees the difference and tries again.
                saveSince();
            } catch (IOException noted) {
                // Tried again at the next call.
            }
        }
        return kept;
    }

    /// The end of the newest saved day, epoch ms, or -1 with none.
    private long newestDay() {
        readAll();
        // The end of a day is the start of the next. For 1970-01-02, epoch day 1: (1 + 1) × DAY_MS
        // = 172_800_000.
        return days.isEmpty() ? -1L : (days.lastKey().toEpochDay() + 1) * DAY_MS;
    }

    /// Deletes the day files older than `keepDays` days.
    ///
    /// @param keepDays how many days back are kept, at least 1
    /// @param nowMs    this moment; day files whose day lies before the
    ///                 cutoff day are deleted
    /// @return how many day files were deleted
    /// @throws IOException if a deletion fails; the others are still tried
    public synchronized int prune(int keepDays, long nowMs) throws IOException {
        readAll();
        // `keepDays` below 1 counts as 1. Example: at a moment on epoch day 100 with `keepDays` 1,
        // the cutoff is day 99, so days 99 and 100 stay.
        LocalDate cutoff = dayOf(nowMs - (long) Math.max(1, keepDays) * DAY_MS);
        IOException failure = null;
        int deleted = 0;
        // Only loaded days are considered; a file that could not be read just now stays until a
        // later prune.
        for (LocalDate day : new ArrayList<>(days.keySet())) {
            if (!day.isBefore(cutoff)) continue;
            try {
                Files.deleteIfExists(file(day));
            } catch (IOException busy) {
                failure = busy;
                // A day whose file could not be deleted stays in memory, so the next prune tries
                // it again.
                continue;
            }
            days.remove(day);
            // Also dropped from `unsaved`, because `save` expects every unsaved day to be in
            // `days`.
            unsaved.remove(day);
            deleted++;
        }
        if (failure != null) throw failure;
        return deleted;
    }

    /// Deletes every day file and remembers in the `since` file that nothing
    /// before the next whole hour may be recorded again.
    ///
    /// @param nowMs this moment, epoch ms
    /// @throws IOException if a deletion or writing the `since` file fails
    public synchronized void deleteAll(long nowMs) throws IOException {
        days.clear();
        unsaved.clear();
        // Every day file is about to go. This is set back to false if any deletion fails, so a
        // leftover file is read again.
        allRead = true;
        IOException failure = null;
        for (Path file : list()) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException busy) {
                failure = busy;
                allRead = false;
            }
        }
        // Rounded up to the next whole hour, so no kept bucket overlaps it.
        since = (nowMs / HourBucket.HOUR_MS + 1) * HourBucket.HOUR_MS;
        // Cleared so the new cutoff is written even over a file that could not be parsed or read.
        sinceUnread = false;
        sinceBusy = false;
        // The cutoff is written before any deletion failure is thrown, so it holds even if some
        // files remain.
        saveSince();
        if (failure != null) throw failure;
    }

    private void saveSince() throws IOException {
        // The current cutoff must be loaded before it is written back. A file that could not be
        // parsed or read is never replaced here.
        long cutoff = since();
        if (sinceUnread || sinceBusy) return;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("since", cutoff);
        // Without a non-negative `known` the file holds only `since`, and the next `keepTime` load
        // starts from `newestDay` again.
        if (keep != null && keep.known() >= 0) {
            json.put("known", keep.known());
            json.put("leap", keep.leapAt());
        }
        AtomicFiles.writeString(sinceFile(), Json.write(json));
        // Reached only after the write succeeded, so a failed write leaves the values that trigger
        // a retry.
        if (keep != null) {
            savedKnown = keep.known();
            savedLeap = keep.leapAt();
        }
    }

    /// One number from the `since` file, or -1 while there is no file or
    /// nothing usable in it.
    private long savedLong(String key) {
        // The file is read afresh on each call; any read or parse failure counts as "nothing
        // saved".
        try {
            Path file = sinceFile();
            Map<String, Object> json = Files.isRegularFile(file) ?
                    Json.parseObject(AtomicFiles.readString(file)) : null;
            Long saved = json == null ? null : Json.lng(json, key);
            return saved == null ? -1 : saved;
        } catch (IOException | RuntimeException trouble) {
            return -1;
        }
    }

    /// Where the deleted history ends, epoch ms, or 0 while nothing has been
    /// deleted. A file that fails to read sets `sinceBusy` and is tried again
    /// on the next call; a file that fails to parse counts as 0 and sets
    /// `sinceUnread`.
    public synchronized long since() {
        if (since < 0) {
            boolean first = !sinceLooked;
            sinceLooked = true;
            sinceBusy = false;
            try {
                Path file = sinceFile();
                Map<String, Object> json = Files.isRegularFile(file) ?
                        Json.parseObject(first ? AtomicFiles.readString(file) : AtomicFiles.readNow(file)) : null;
                Long value = json == null ? null : Json.lng(json, "since");
                // A negative saved value counts as 0. Because `since` is then at least 0, the file
                // is read only once.
                since = value == null ? 0 : Math.max(0, value);
            } catch (IOException unreadable) {
                sinceBusy = true;
                // `since` stays -1, so the next call reads the file again.
                return 0;
            } catch (RuntimeException corrupt) {
                since = 0;
                sinceUnread = true;
            }
        }
        return since;
    }

    private Path sinceFile() {
        return PathGuard.checkAppData(appDataDir, dir.resolve(SINCE));
    }

    private List<Path> list() throws IOException {
        List<Path> result = new ArrayList<>();
        // With no history folder there are no day files, and that is not an error.
        if (!Files.isDirectory(dir)) return result;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path file : stream) {
                // Skips `since.json`, folders and any other names.
                if (!DAY_FILE.matcher(file.getFileName().toString()).matches()
                        || !Files.isRegularFile(file)) continue;
                result.add(PathGuard.checkAppData(appDataDir, file));
            }
        }
        return result;
    }

    private void readAll() {
        if (allRead) return;
        allRead = true;
        try {
            for (Path file : list()) {
                Matcher name = DAY_FILE.matcher(file.getFileName().toString());
                if (!name.matches()) continue;
                try {
                    day(LocalDate.parse(name.group(1)));
                } catch (DateTimeException badName) {
                    // Not a real date; the file is skipped.
                } catch (IOException busy) {
                    // Days already loaded stay cached; only the failed ones are read on the next
                    // `readAll`.
                    allRead = false;
                }
            }
        } catch (IOException unlistable) {
            allRead = false;
        }
    }

    private Day day(LocalDate day) throws IOException {
        Day cached = days.get(day);
        if (cached == null) {
            // A failed read throws before the `put`, so the day is not cached and is read again
            // next time.
            cached = read(day);
            days.put(day, cached);
        }
        return cached;
    }

    private Day read(LocalDate day) throws IOException {
        Day result = new Day();
        Path file = file(day);
        // A day with no file is empty, not an error.
        if (!Files.isRegularFile(file)) return result;
        try {
            // A day whose earlier read failed is read with `readNow`.
            Map<String, Object> json = Json.parseObject(busy.contains(day) ?
                    AtomicFiles.readNow(file) : AtomicFiles.readString(file));
            List<Object> hours = Json.list(json, "hours");
            for (Object raw : hours == null ? List.of() : hours) {
                HourBucket parsed = HourBucket.fromJson(raw);
                // Duplicate entries in one file are combined by taking the larger value of each
                // field.
                if (parsed != null) result.hours.merge(parsed.key(), parsed, HourBucket::merge);
            }
            List<Object> windows = Json.list(json, "windows");
            for (Object raw : windows == null ? List.of() : windows) {
                WindowRecord parsed = WindowRecord.fromJson(raw);
                if (parsed != null) result.windows.merge(parsed.key(), parsed, WindowRecord::merge);
            }
        } catch (IOException busyFile) {
            // Remembered so the next attempt reads it with readNow.
            busy.add(day);
            throw busyFile;
        } catch (RuntimeException corrupt) {
            // A damaged file keeps whatever was parsed before the damage.
        }
        return result;
    }

    private void save(LocalDate day) throws IOException {
        // Never null: every day in `unsaved` was put into `days` by `day()`, and prune and
        // delete-all remove from both.
        Day content = days.get(day);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("v", 1L);
        List<Object> hours = new ArrayList<>();
        content.hours.values().forEach(h -> hours.add(h.toJson()));
        List<Object> windows = new ArrayList<>();
        content.windows.values().forEach(w -> windows.add(w.toJson()));
        json.put("hours", hours);
        json.put("windows", windows);
        // The whole day file is rewritten on each save.
        AtomicFiles.writeString(file(day), Json.write(json));
    }

    /**
     * TreeMaps keep the entries of each saved file in key order.
     */
    private static final class Day {
        final Map<String, HourBucket> hours = new TreeMap<>();
        final Map<String, WindowRecord> windows = new TreeMap<>();
    }
}
