package usagemonitor.desktop.scripts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import usagemonitor.core.json.JsonException;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.safety.PathGuard;

/**
 * Runs the user's scripts as ordinary processes and keeps their output.
 *
 * <p>A button script simply runs its command. A repeating one is re-fired on its
 * own in-process timer, and no two runs overlap: while one is still going the due
 * run is skipped and noted in the log. A run with a time limit that has not
 * finished by then is ended.</p>
 *
 * <p>Output - ordinary messages and error text alike - goes to one rolling log per
 * script (the last 256 KB, one step back).</p>
 *
 * <p>Process handles live only in memory, so a copy running when the app closes
 * outlives it. Each one-off start records the copy's identity and start time in a
 * small file in the app's own folder, and {@link #stopLeftovers()} ends exactly
 * that copy - the same process with the same start time - before anything runs.
 * An identity that can no longer be verified is left untouched rather than
 * guessed at.</p>
 */
public final class ScriptRunner implements AutoCloseable {

    public static final String LOG_DIR = "script-logs";

    /** The most log kept per script. */
    public static final long MAX_LOG_BYTES = 256 * 1024;

    /** How long a stopped run and its children get to leave before they are ended by force. */
    public static final long STOP_GRACE_MS = 3000;

    /** The file recording the running copies this app started. */
    public static final String RUNNING = "running.txt";

    private final Path dataDir;
    private final Path logDir;
    private final long minuteMs;
    private final LongSupplier clock;
    /**
     * One-off runs only; repeating runs are held in their Repeat.
     */
    private final Map<Integer, Process> running = new HashMap<>();
    /**
     * The last outcome of a one-off, kept until its next start or stop.
     */
    private final Map<Integer, State> ended = new HashMap<>();
    private final Map<Integer, Repeat> repeats = new HashMap<>();
    // A repeating script turned off while a run was going; the run is kept here
    // so a new start of the same script does not overlap it.
    private final Map<Integer, Process> finishing = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "script-timer");
        t.setDaemon(true);
        return t;
    });
    // What a timed run of a repeating script is asked before it starts; a hold
    // skips that run.
    private volatile IntFunction<StartCheck.Hold> gate = id -> null;
    /**
     * Written from the constructor and then only under the lock, in record().
     */
    private boolean leftoversRead;
    // The own copies still known to be running, and their identities.
    private final Map<Long, String> recorded = new LinkedHashMap<>();

    /** What a repeating script's timed run will ask before it starts. */
    public void gate(IntFunction<StartCheck.Hold> gate) {
        this.gate = gate;
    }

    public enum Phase {
        STOPPED("Stopped"), RUNNING("Running"), ENDED("Ended"), FAILED("Could not start"), WAITING("Waiting");
        public final String label;

        Phase(String label) {
            this.label = label;
        }
    }

    /**
     * @param nextRun when the next run will begin, for a repeating script;
     *                null otherwise
     */
    public record State(Phase phase, Integer exitCode, String problem, Long nextRun) {

        static final State STOPPED = new State(Phase.STOPPED, null, null, null);

        public State(Phase phase, Integer exitCode, String problem) {
            this(phase, exitCode, problem, null);
        }

        public String text() {
            return text(ZoneId.systemDefault(), ClockStyle.APP.h24());
        }

        public String text(ZoneId zone, boolean h24) {
            String exit = exitCode == null ? "" : " · last exit " + exitCode;
            return switch (phase) {
                // A one-off run has no nextRun and shows the plain label.
                case RUNNING -> nextRun == null ? phase.label : "Running (repeats)" + exit;
                case ENDED -> "Ended (code " + exitCode + ")";
                case FAILED -> "Could not start: " + problem;
                // Built only from a Repeat, where nextAt is always set.
                case WAITING -> "Waiting · next run "
                        + Instant.ofEpochMilli(nextRun).atZone(zone).format(
                                DateTimeFormatter.ofPattern(h24 ? "HH:mm" : "h:mm a", Locale.US))
                        + (problem == null ? exit : " · last run could not start: " + problem);
                default -> phase.label;
            };
        }
    }

    /** One repeating script's timer and its last run. */
    private static final class Repeat {
        final ScriptBook.Script script;
        ScheduledFuture<?> tick;
        // Guarded by the runner's own lock: the timer thread and the callers of
        // the lifecycle methods both read and write these.
        Process run;
        Integer lastExit;
        String problem;
        // When the next fire is due, as shown in the state.
        long nextAt;

        Repeat(ScriptBook.Script script) {
            this.script = script;
        }
    }

    public ScriptRunner(Path appDataDir) {
        this(appDataDir, 60_000, System::currentTimeMillis);
    }

    /** {@code minuteMs} compresses a minute for the tests; production passes 60000. */
    ScriptRunner(Path appDataDir, long minuteMs, LongSupplier clock) {
        this.dataDir = appDataDir;
        this.logDir = PathGuard.checkAppData(appDataDir, appDataDir.resolve(LOG_DIR));
        this.minuteMs = minuteMs;
        this.clock = clock;
        stopLeftovers();
    }

    private Path runningFile() {
        // Kept in the log folder, beside the logs, under the same check.
        return PathGuard.checkAppData(dataDir, logDir.resolve(RUNNING));
    }

    /**
     * Ends the copies a previous run of this app left behind. Called from the
     * constructor, so it runs before anything can start, and again before the
     * first record if it could not read the file then.
     *
     * <p>A missing file means there is nothing to end; a file that cannot be read
     * for an I/O reason is left for a later try.</p>
     */
    private void stopLeftovers() {
        Path file = runningFile();
        List<String> lines = List.of();
        try {
            if (Files.exists(file))
                lines = AtomicFiles.readString(file).lines().toList();
        } catch (JsonException leftover) {
            // Unreadable content: treated as empty, and the file is removed below.
        } catch (IOException leftover) {
            if (!Files.isDirectory(file)) return;
            // A directory squatting on the path: there is nothing readable to
            // trust, so it cannot keep a copy from being stopped.
        }
        // Set even when the content was unreadable or a directory sits on the path, since neither
        // leaves anything to end. Only a plain read failure returns early and leaves this false,
        // so record() tries again before the first write.
        leftoversRead = true;
        for (String line : lines) {
            // A blank or padded line gives a field count other than 3 and is skipped.
            String[] f = line.strip().split(" ");
            if (f.length != 3) continue;
            int id;
            long pid, marked;
            try {
                id = Integer.parseInt(f[0]);
                pid = Long.parseLong(f[1]);
                marked = Long.parseLong(f[2]);
            } catch (NumberFormatException malformed) {
                continue;
            }
            var process = ProcessHandle.of(pid);
            // Ends only what it recorded: the same process and the time it was
            // started, with a start time actually read - two unknowns do not
            // make the match.
            if (marked > 0 && process.isPresent() && process.get().isAlive()
                    && startedAt(process.get()) == marked) {
                end(process.get());
                note(id, "--- stopped " + Instant.now() + ": a copy left running by the last start ---");
            }
        }
        try {
            // Removed after every matching copy has been ended. Copies recorded since then live in
            // the map, and the next writeRecord() writes them back.
            Files.deleteIfExists(file);
        } catch (IOException leave) {
            // A stale file is read again at the next start.
        }
    }

    /** When the process was started, as epoch millis, or -1 when it cannot be read. */
    private static long startedAt(ProcessHandle process) {
        return process.info().startInstant().map(Instant::toEpochMilli).orElse(-1L);
    }

    /** Notes that a copy for a script now runs. No-op when its start was not read. */
    private synchronized void record(int id, Process process) {
        if (!leftoversRead) stopLeftovers(); // earlier than any marker of its own
        long marked = startedAt(process.toHandle());
        // A start time that cannot be read would give a line that could never match at the next
        // start, so such a copy is simply not recorded.
        if (marked <= 0) return;
        // One line per copy, "id pid start", for example "4 1234 5000". stopLeftovers() needs
        // exactly these three space-separated numbers.
        recorded.put(process.pid(), id + " " + process.pid() + " " + marked);
        writeRecord();
    }

    /** Forgets a copy once it has ended. */
    private synchronized void unrecord(long pid) {
        if (recorded.remove(pid) != null) writeRecord();
    }

    /**
     * Writes the record, or its absence. Does nothing before the leftovers have
     * been read: rewriting an unread file would throw away the copies in it
     * before they had been ended, which is the one thing it is there to do.
     */
    private void writeRecord() {
        if (!leftoversRead) return;
        // A write that fails leaves a record that is out of date; the next
        // start still ends what it can, and a stale entry names nothing else.
        try {
            Files.createDirectories(logDir);
            if (recorded.isEmpty())
                Files.deleteIfExists(runningFile());
            else
                AtomicFiles.writeString(runningFile(), String.join("\n", recorded.values()) + "\n");
        } catch (IOException leftover) {
            // unwritten leaves the record behind; the next start answers for what it could not
        }
    }

    /**
     * The file a script's output goes to. Every use is checked that the file
     * cannot point outside the app's folder ({@link PathGuard#checkAppData}).
     */
    public Path log(int id) {
        return PathGuard.checkAppData(dataDir, logDir.resolve(id + ".log"));
    }

    public synchronized State state(int id) {
        Repeat rep = repeats.get(id);
        if (rep != null) {
            if (rep.run != null && !rep.run.isAlive()) {
                rep.lastExit = rep.run.exitValue();
                rep.run = null;
            }
            // A repeating script is never Stopped while its Repeat exists. Between runs it is
            // Waiting, and the last start problem shows only then.
            return new State(rep.run != null ? Phase.RUNNING : Phase.WAITING, rep.lastExit,
                    rep.run != null ? null : rep.problem, rep.nextAt);
        }
        Process process = running.get(id);
        if (process != null) {
            if (process.isAlive()) return new State(Phase.RUNNING, null, null);
            running.remove(id);
            ended.put(id, new State(Phase.ENDED, process.exitValue(), null));
        }
        return ended.getOrDefault(id, State.STOPPED);
    }

    /**
     * Runs the script - once, now, or for a repeating one from now on its timer.
     * Running or waiting already, it changes nothing.
     */
    public synchronized State start(ScriptBook.Script script) {
        // This state() call also reaps a finished run, so a script whose last run has ended can be
        // started again.
        Phase current = state(script.id()).phase();
        if (current == Phase.RUNNING || current == Phase.WAITING)
            return state(script.id());
        ended.remove(script.id());
        if (script.repeats()) {
            Repeat rep = new Repeat(script);
            repeats.put(script.id(), rep);
            rep.nextAt = clock.getAsLong();
            // With every = 5 and minuteMs = 60000, this is 300000 ms between fires.
            long every = script.every() * minuteMs;
            // The first run starts at once; the timer takes the rest.
            tick(rep);
            rep.tick = timer.scheduleAtFixedRate(() -> repeat(rep), every, every, TimeUnit.MILLISECONDS);
            return state(script.id());
        }
        Process process;
        try {
            process = launch(script);
        } catch (IOException | RuntimeException refused) {
            // The reason is kept in the state, shortened to what a person needs.
            State failed = new State(Phase.FAILED, null, why(refused));
            ended.put(script.id(), failed);
            return failed;
        }
        running.put(script.id(), process);
        return state(script.id());
    }

    /**
     * One firing of a repeating script. The gate is asked first; a held run is
     * skipped and noted, and the next run is counted from now.
     */
    private void repeat(Repeat rep) {
        // Asked outside the runner's lock. The gate is volatile, so a change made on another
        // thread is seen by the next fire.
        StartCheck.Hold paused = gate.apply(rep.script.id());
        if (paused != null) {
            synchronized (this) {
                // A script turned off since the timer fired gets no note.
                int id = rep.script.id();
                // Identity, not just presence: a stop followed by a new start puts a fresh Repeat
                // under the same id, and a late fire of the old timer must not act for it.
                if (repeats.get(id) != rep) return;
                rep.nextAt = clock.getAsLong() + rep.script.every() * minuteMs;
                note(id, "--- run skipped " + Instant.now() + ": " + StartWords.runSkipped(paused) + " ---");
            }
            return;
        }
        tick(rep);
    }

    private synchronized void tick(Repeat rep) {
        // The tick has been cancelled since it was scheduled (a stop won the race
        // for the lock): a run that cannot be stopped must not begin.
        int id = rep.script.id();
        if (repeats.get(id) != rep) return;
        rep.nextAt = clock.getAsLong() + rep.script.every() * minuteMs;
        // A finished run's exit code moves into lastExit here, and rep.run becomes null.
        state(id); // reaps a finished run, and with it whether one is going
        // The run being answered for too: the timer keeps going while a stopped
        // repeating script finishes the run it had begun.
        Process still = rep.run != null ? rep.run : finishing.get(id);
        if (still != null && still.isAlive()) {
            note(id, "--- run skipped " + Instant.now() + ": the last run is still going ---");
            return;
        }
        // Reached only when no earlier run is still alive, so the kept run can now be forgotten.
        finishing.remove(id);
        try {
            Process run = launch(rep.script);
            rep.run = run;
            rep.problem = null;
            if (rep.script.limit() > 0)
                // Ends this run if it is still going when its time limit is up.
                timer.schedule(() -> overTime(id, run), rep.script.limit() * minuteMs, TimeUnit.MILLISECONDS);
        } catch (IOException | RuntimeException refused) {
            // The timer goes on; the reason is kept for the state and the log.
            rep.problem = why(refused);
            note(id, "--- could not start: " + rep.problem + " ---");
        }
    }

    private void overTime(int id, Process run) {
        if (run.isAlive()) {
            note(id, "--- ended " + Instant.now() + ": the run went over its time limit ---");
            // The same grace as stopping by hand, children included.
            end(run);
        }
    }

    private Process launch(ScriptBook.Script script) throws IOException {
        var builder = new ProcessBuilder(script.command())
                .redirectErrorStream(true)
                // The script gets no input.
                .redirectInput(ProcessBuilder.Redirect.from(nullFile()));
        if (script.folder() != null)
            builder.directory(Path.of(script.folder()).toFile()); // null: inherit the app's
        Files.createDirectories(logDir);
        // Written before the process starts, so a one-off that fails to start leaves this line in
        // the log with no ended line after it.
        note(script.id(), "--- started " + Instant.now() + " ---");
        var process = builder.start();
        // Only one-off runs are recorded: a repeating run is started again by its
        // timer, while a button script's copy is what can outlive a close.
        if (!script.repeats()) {
            record(script.id(), process);
            // Runs on another thread once the copy exits. unrecord() takes the lock, so this
            // cannot race record().
            process.onExit().thenAccept(done -> unrecord(process.pid()));
        }
        var sink = new Thread(() -> pump(script.id(), process.getInputStream()),
                "script-" + script.id() + "-log");
        sink.setDaemon(true);
        sink.start();
        process.onExit().thenAccept(done -> note(script.id(),
                "--- ended " + Instant.now() + ", code " + done.exitValue() + " ---"));
        return process;
    }

    /** The Windows error that means the program requires elevation. */
    public static boolean needsAdmin(String problem) {
        return problem != null && problem.contains("error=740");
    }

    /**
     * Group 1 is the program path. The "(in directory ...)" part is matched but dropped, and group
     * 2 keeps the rest of the message, starting at the colon.
     */
    private static final Pattern JAVAS =
            Pattern.compile("Cannot run program \"([^\"]*)\"(?: \\(in directory \"[^\"]*\"\\))?(: .*)?", Pattern.DOTALL);

    /** Why a script could not start, said plainly. Keeps Java's meaning; drops its bulk. */
    private static String why(Exception refused) {
        return refused.getMessage() == null
                ? refused.getClass().getSimpleName()
                // Only the first line is kept.
                : named(refused.getMessage().lines().findFirst().orElse(""));
    }

    /**
     * Java's ProcessBuilder names the whole path it could not run, and its
     * working directory, where the program's name would do. A message that does
     * not have this shape is left as it came.
     */
    static String named(String message) {
        Matcher java = JAVAS.matcher(message);
        if (!java.matches()) return message;
        String path = java.group(1);
        return "Cannot run program \""
                + path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1)
                + "\"" + (java.group(2) == null ? "" : java.group(2));
    }

    /**
     * Stops a one-off run, including any child, or turns a repeating script's
     * timer off and leaves a run in progress to finish.
     */
    public State stop(int id) {
        Process process;
        synchronized (this) {
            Repeat rep = repeats.remove(id);
            if (rep != null) {
                // The lock is held here and tick() takes the same lock, so a tick either finished
                // before this point or will find its Repeat gone and do nothing.
                rep.tick.cancel(false);
                // A run in progress is answered for rather than forgotten: dropping
                // it would let a later start give one script two copies running.
                boolean running = rep.run != null && rep.run.isAlive();
                if (running) finishing.put(id, rep.run);
                note(id, "--- turned off " + Instant.now()
                        + (running ? "; the run in progress is left to finish ---" : " ---"));
                // With the Repeat removed, the state reads Stopped even while the finishing run
                // goes on. A new start is allowed, and tick() is what keeps it from overlapping
                // that run.
                return state(id);
            }
            process = running.remove(id);
            ended.remove(id);
        }
        // end() can block for up to STOP_GRACE_MS. Running it outside the lock keeps state() and
        // the timer from waiting on it.
        if (process != null) {
            end(process);
            note(id, "--- stopped " + Instant.now() + " ---");
        }
        return state(id);
    }

    /** Makes what runs match the book: stops the removed and the turned off, starts the turned on. */
    public void sync(List<ScriptBook.Script> scripts) {
        var wanted = new ArrayList<Integer>();
        for (var script : scripts) {
            wanted.add(script.id());
            if (script.on()) {
                // Only a stopped script is started here.
                if (state(script.id()).phase() == Phase.STOPPED) start(script);
            } else {
                stop(script.id());
            }
        }
        // Scripts no longer in the book are stopped too.
        List<Integer> stray;
        synchronized (this) {
            // Taken under the lock as a copy, because stop() modifies these maps.
            stray = new ArrayList<>(running.keySet());
            stray.addAll(repeats.keySet());
        }
        stray.removeAll(wanted);
        for (int id : stray) stop(id);
    }

    /** The last lines of a script's log, the rolled file first. */
    public synchronized List<String> tail(int id, int maxLines) throws IOException {
        var lines = new ArrayList<String>();
        // The rolled file holds the older output, so its lines come first.
        Path old = Path.of(log(id) + ".1");
        if (Files.exists(old)) lines.addAll(new String(Files.readAllBytes(old), StandardCharsets.UTF_8).lines().toList());
        if (Files.exists(log(id))) lines.addAll(new String(Files.readAllBytes(log(id)), StandardCharsets.UTF_8).lines().toList());
        // With fewer lines than maxLines, this starts at 0 and returns all of them.
        return lines.subList(Math.max(0, lines.size() - maxLines), lines.size());
    }

    @Override
    public void close() {
        List<Integer> all;
        synchronized (this) {
            all = new ArrayList<>(running.keySet());
            all.addAll(repeats.keySet());
        }
        for (int id : all) stop(id);
        // Runs after the stops, so no tick can start a new run during close.
        timer.shutdownNow();
    }

    /**
     * Ends the process and the children it started. Children first, or they
     * would be reparented and keep running where the tree is closed from the top.
     */
    private static void end(Process process) {
        end(process.toHandle());
    }

    /** What startup and stopping share: a copy left by an earlier start must end too. */
    private static void end(ProcessHandle process) {
        // The children are listed before anything is destroyed, while they are still attached to
        // this process.
        var tree = new ArrayList<>(process.descendants().toList());
        tree.add(process);
        for (var part : tree) part.destroy();
        // One give-up instant shared across the tree: a stop answers within
        // STOP_GRACE_MS however many children a copy started, not that long per
        // child.
        long give = System.nanoTime() + STOP_GRACE_MS * 1_000_000L;
        for (var part : tree)
            try {
                long left = give - System.nanoTime();
                // Once the shared deadline has passed, each remaining part gets 1 ns. The wait
                // then times out and that part is forced at once.
                part.onExit().get(Math.max(1, left), TimeUnit.NANOSECONDS);
            } catch (Exception stubborn) {
                part.destroyForcibly(); // one that ignores a close must still end
            }
    }

    private void pump(int id, InputStream output) {
        byte[] buffer = new byte[8192];
        try (var in = output) {
            int read;
            while ((read = in.read(buffer)) > 0) write(id, buffer, read);
        } catch (IOException ended) {
            // A log that stops filling is the expected end of it.
        }
    }

    /** A note between and about a script's runs, written to its log. */
    private void note(int id, String line) {
        var bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        write(id, bytes, bytes.length);
    }

    /**
     * Synchronized so the pump thread and the notes never interleave within a chunk, and the size
     * check, roll and append act as one step.
     */
    private synchronized void write(int id, byte[] bytes, int length) {
        Path file = log(id);
        try {
            Files.createDirectories(logDir);
            // Past the limit the log rolls over once to ".1", so it stays bounded
            // and the previous part remains readable.
            if (Files.exists(file) && Files.size(file) + length > MAX_LOG_BYTES)
                Files.move(file, Path.of(file + ".1"), StandardCopyOption.REPLACE_EXISTING);
            try (var out = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                // Chunks from pump() are at most 8192 bytes. The cap only shortens a single larger
                // write, so one write can never exceed a whole log.
                out.write(bytes, 0, Math.min(length, (int) MAX_LOG_BYTES));
            }
        } catch (IOException unwritten) {
            // Losing a line of output must never stop the script that made it.
        }
    }

    private static File nullFile() {
        // Without an os.name, the non-Windows path is used.
        return new File(System.getProperty("os.name", "").startsWith("Windows") ? "NUL" : "/dev/null");
    }
}
