package usagemonitor.desktop.scripts;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;

import usagemonitor.core.SteadyClock;
import usagemonitor.core.noise.NoiseException;
import usagemonitor.core.noise.StaticKeys;
import usagemonitor.core.scripts.ReplayGuard;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptEdit;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.core.scripts.ScriptSpec;
import usagemonitor.core.text.Redact;
import usagemonitor.desktop.link.DeviceRegistry;
import usagemonitor.desktop.link.LinkServer;

/**
 * Saved scripts as shown in the desktop window: the list, turning one on or off, starting
 * those set to run when Stintmon starts, requests from paired phones, and the audit log. It
 * wraps {@link ScriptBook} (which saves) and {@link ScriptRunner} (which runs).
 *
 * <p>Starting when Stintmon starts: a script marked <em>run when Stintmon starts</em> runs at
 * the next launch, in the order chosen under <em>choose order</em>. Scripts that need approval
 * are asked about instead of being started.
 */
public final class ScriptManager implements LinkServer.ScriptGate, AutoCloseable {

    /**
     * The actor named in the audit log for actions taken on this PC.
     */
    public static final String PC = "PC";

    private final ScriptBook book;
    private final ScriptRunner runner;
    private final AuditLog audit;
    private final WatchBoard watch;
    private final BiFunction<String, Boolean, WatchSwitch.Outcome> taskSwitch;
    /** Refuses replayed phone requests. */
    private final ReplayGuard guard = new ReplayGuard();
    /** Recent edit times per phone, for the per-minute edit limit. */
    private final Map<String, ArrayDeque<Long>> editTimes = new HashMap<>();
    private final LongSupplier clock;
    /** The clock startup waits and edit limits are measured on. */
    private SteadyClock steady;

    /**
     * The last check of each script. A check reads whole files, so it runs once, not once for
     * the list and again for the window. Dropped when a script is edited or removed, and all
     * at once when the disk setting changes or settings are imported.
     */
    private final Map<Integer, StartCheck.Look> looks = new ConcurrentHashMap<>();
    /** What changed, per script, as found by the last check that saw a change. */
    private final Map<Integer, StartCheck.Difference> found = new ConcurrentHashMap<>();

    /** What was last reported for each script, so nothing is said twice about the same thing. */
    private final Map<Integer, String> reported = new ConcurrentHashMap<>();
    /** Which disk the checks read from. */
    private volatile StartCheck.Disk disk = StartCheck.Disk.LOCAL;

    /** Called after anything shown in a list changes. */
    private volatile Runnable changed = () -> {};

    private Later later = ScriptManager::daemonLater;
    private Function<ScriptBook.Script, ScriptRunner.State> starter;
    private IntFunction<ScriptRunner.State> stateOf;
    /**
     * The launch order captured at the start of the pass. Later changes to the order do not affect
     * a pass already running.
     */
    private List<ScriptBook.Script> run = List.of();
    /**
     * Whether anything launched without a problem in this pass. It decides the wording of the skip
     * notice.
     */
    private boolean startedAny;
    /** Scripts in the startup pass whose turn has come. */
    private final Set<Integer> turned = new HashSet<>();
    /** Scripts asked about at launch, so their turn in the pass does not start them. */
    private final Set<Integer> asked = new HashSet<>();
    /** When each script was launched in this pass, so a wait is measured from there. */
    private final Map<Integer, Long> ranAt = new HashMap<>();
    /** The script most recently launched in this pass. */
    private Integer lastStarted;
    /** How soon after the last launch a start still counts as straight after it. */
    private static final long JUST_BEFORE_MS = 5_000L;
    /** Picked to start, not yet started. */
    private final Set<Integer> queue = new HashSet<>();
    /** Queued ones already given a time, so a second pick does not schedule them again. */
    private final Set<Integer> timed = new HashSet<>();
    /** Picks being started right now. */
    private final Set<Integer> starting = new HashSet<>();
    /** Given the startup scripts that need asking about at launch. */
    private volatile Consumer<List<Integer>> askAtStart;
    /** Told what happened, for when the window is not showing. */
    private volatile Consumer<String> notice = s -> {};
    /** Asked about a script that needs approval before it runs. */
    private volatile Consumer<ScriptBook.Script> ask = s -> {};
    /** Scheduled timers, so Skip can cancel them. */
    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Turns of the launch pass not yet taken. Zero means the pass is over or was skipped.
     */
    private int pendingLeft;

    /** One daemon thread serves every startup pause. */
    private static final ScheduledExecutorService START_TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // A daemon thread, so pending start timers never keep the JVM from exiting.
                var t = new Thread(r, "start-scripts");
                t.setDaemon(true);
                return t;
            });

    /** How often a script that must finish first is looked at again. */
    public static final long FINISH_LOOK_MS = 1_000L;
    /** How long a script that must finish first is waited for when it has no time limit. */
    public static final long FINISH_CAP_MS = 600_000L;

    /** Whether a phone is told why a start was held; otherwise it is only told it was refused. */
    boolean tellChanged = true;

    /**
     * Runs a task after a delay and returns how to cancel it. Replaceable so the pauses can
     * be driven without real time.
     */
    public interface Later {
        Runnable at(long delayMs, Runnable task);
    }

    public ScriptManager(Path dataDir, LongSupplier clock) throws IOException {
        this(dataDir, clock, WatchProbe::probe);
    }

    public ScriptManager(Path dataDir, LongSupplier clock,
                         Function<WatchList, List<WatchProbe.Seen>> watchProbe) throws IOException {
        this(dataDir, clock, watchProbe, WatchSwitch::set);
    }

    /**
     * @param watchProbe how an install or task watch is checked
     * @param taskSwitch how a scheduled task is turned on or off
     */
    public ScriptManager(Path dataDir, LongSupplier clock,
                         Function<WatchList, List<WatchProbe.Seen>> watchProbe,
                         BiFunction<String, Boolean, WatchSwitch.Outcome> taskSwitch) throws IOException {
        this.book = ScriptBook.open(dataDir);
        this.runner = new ScriptRunner(dataDir);
        this.audit = new AuditLog(dataDir);
        this.watch = new WatchBoard(dataDir, watchProbe, clock);
        this.taskSwitch = taskSwitch;
        this.clock = clock;
        // Waits and edit limits use a steady clock built from the same source as the audit times.
        this.steady = SteadyClock.of(clock);
        this.starter = runner::start;
        this.stateOf = runner::state;
        // Before starting any script, the runner asks this manager what holds it, using hold().
        runner.gate(this::hold);
    }

    /** The daemon timers, cancellable as a group. This is the real thing, not a test double. */
    private static Runnable daemonLater(long delayMs, Runnable task) {
        var timer = START_TIMER.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        // Cancelling without interrupting only stops a task that has not begun. A task already
        // running still goes ahead.
        return () -> timer.cancel(false);
    }

    /** For tests: a fake timer and a stand-in for the runner. */
    void startHooks(Later later, Function<ScriptBook.Script, ScriptRunner.State> starter) {
        startHooks(later, starter, runner::state);
    }

    /** For tests: also a stand-in for reading a script's state. */
    void startHooks(Later later, Function<ScriptBook.Script, ScriptRunner.State> starter,
                    IntFunction<ScriptRunner.State> stateOf) {
        this.later = later;
        this.starter = starter;
        this.stateOf = stateOf;
    }

    /** For tests: the clock waits are measured on. */
    void steady(SteadyClock steady) {
        this.steady = steady;
    }

    /** Sets which disk the checks read from and forgets the earlier looks. */
    void checkDisk(StartCheck.Disk disk) {
        this.disk = disk;
        // Looks read from one disk say nothing about the other, so all of them are dropped.
        looks.clear();
    }

    /** Called with a line to show when the window is not open. */
    public void onNotice(Consumer<String> n) {
        notice = n == null ? s -> {} : n;
    }

    /** Called with a script that needs approval before it may run. */
    public void onAsk(Consumer<ScriptBook.Script> ask) {
        this.ask = ask == null ? s -> {} : ask;
    }

    /**
     * Called at Stintmon's launch with the startup scripts that need asking about, for the
     * window to ask whether to run them now.
     */
    public void onAskAtStart(Consumer<List<Integer>> ask) {
        this.askAtStart = ask;
    }

    /** What to check installs and tasks against. Held here so every window and page shares it. */
    public WatchBoard watch() {
        return watch;
    }

    /**
     * Turns a scheduled task on or off, then checks the watched items so the page shows the
     * result at once. Only a task in the watched list is changed.
     */
    public WatchSwitch.Outcome setTaskOn(String task, boolean enabled) {
        // Only a task in the watched list is ever passed to the switch. Anything else gets
        // NOT_LISTED without being touched.
        boolean listed = watch.view().seen().stream().anyMatch(seen ->
                seen.entry().kind() == WatchList.Kind.TASK
                        && seen.entry().value().equals(task));
        var out = listed ? taskSwitch.apply(task, enabled) : WatchSwitch.Outcome.NOT_LISTED;
        var text = switch (out) {
            case DONE -> "turned " + (enabled ? "on" : "off");
            case NOT_FOUND -> "refused: no such task";
            case MANY -> "refused: more than one task has this name";
            case REFUSED -> "refused by Windows";
            case NOT_LISTED -> "refused: not in the watched list";
            default -> "could not turn " + (enabled ? "on" : "off");
        };
        // The outcome is logged even when refused.
        try {
            audit.addTask(clock.getAsLong(), PC, task, text);
        } catch (IOException ignored) {
            // Losing a record beats not acting.
        }
        // A refused, unlisted task changed nothing, so there is nothing to check again.
        if (listed) watch.check();
        changed.run();
        return out;
    }

    /** The watched list changed; tell the listeners. */
    public void watchChanged() {
        changed.run();
    }

    /** Called when anything shown in a list changes, so a phone's open list can show it. */
    public void onChange(Runnable listener) {
        changed = listener == null ? (() -> {}) : listener;
    }

    /**
     * Starts the scripts set to run when Stintmon starts, each after its own wait. Run it
     * from a background thread.
     */
    public void startSaved() {
        startSaved(false);
    }

    /** As {@link #startSaved()}; {@code shiftHeld} leaves every set-when-starting script off. */
    public void startSaved(boolean shiftHeld) {
        // Every script starts this session off; the pass below turns on those meant to run.
        for (var s : book.list()) {
            // Turning on is decided only by this pass, so every script remembered as on is first
            // saved as off.
            if (s.on()) {
                try {
                    book.setOn(s.id(), false);
                } catch (IOException | IllegalArgumentException ignored) {
                    // It stays remembered as started until someone turns it off.
                }
            }
        }
        // Brings the runner in line with the book now that everything is saved off.
        runner.sync(book.list());
        var run = book.startOrder();
        // Shift skips the whole pass. Scripts are still left off, and the skip is only logged and
        // announced when the order was not empty.
        if (shiftHeld) {
            if (!run.isEmpty()) {
                log(PC, 0, "startup scripts skipped (Shift held)");
                notice.accept("Startup scripts skipped this time.");
            }
            changed.run();
            return;
        }
        // Scripts that need asking keep their place in line but are not started by their
        // turn; they are handed to the window to ask about instead.
        var deferred = askAtStart;
        var askLate = new ArrayList<Integer>();
        // Scripts are only gathered for asking at launch when a listener is set. Without one, each
        // such script is asked about when its turn comes, in startTurn.
        if (deferred != null) {
            for (var s : run) {
                if (check(s.id()) != StartCheck.Need.NONE) askLate.add(s.id());
            }
        }
        // The pending list also serves as the lock for all pass and pick state: run, turned,
        // asked, ranAt, lastStarted, queue, timed, starting and pendingLeft.
        synchronized (pending) {
            pending.clear();
            pendingLeft = run.size();
            startedAny = false;
            turned.clear();
            asked.clear();
            asked.addAll(askLate);
            ranAt.clear();
            lastStarted = null;
            queue.clear();
            timed.clear();
            starting.clear();
            this.run = run;
            // The first script in the pass starts at delay 0, whatever its own delay is set to.
            scheduleFrom(0, 0);
        }
        changed.run();
        // Handed over outside the lock, so window code never runs while the lock is held.
        if (!askLate.isEmpty()) deferred.accept(List.copyOf(askLate));
    }

    /** Starts picked scripts, each after its own wait, as at Stintmon's launch. */
    public void runPicked(List<Integer> ids) {
        synchronized (pending) {
            for (int id : ids) {
                // A pick already being started is not queued again. Since queue is a set, picking
                // the same id twice queues it once.
                if (!starting.contains(id)) queue.add(id);
            }
            pump();
        }
    }

    /** Gives every queued pick not yet timed a time, in start order. */
    private void pump() {
        var order = book.startOrder();
        var positions = order.stream().map(ScriptBook.Script::id).toList();
        var queued = new ArrayList<>(queue);
        // Picks go in start-order position. An id missing from the order gets index -1, so it
        // sorts first and time() starts it at once with nothing recorded as unwaited.
        queued.sort(Comparator.comparingInt(positions::indexOf));
        for (int id : queued) {
            if (!timed.contains(id)) time(id, order, positions.indexOf(id));
        }
    }

    /**
     * Gives one queued id a time: behind the nearest script ahead of it that is still to come
     * or has already been started.
     */
    private void time(int id, List<ScriptBook.Script> order, int pos) {
        for (int q = pos - 1; q >= 0; q--) {
            var ahead = order.get(q);
            // A script ahead that is still to come leaves this pick untimed. The pump that runs
            // after that one's turn or start times it again.
            if (toCome(ahead.id())) return;
            if (ranAt.containsKey(ahead.id())) {
                // Only the script right before it gives a real wait. If a nearer one was passed
                // over without starting, the pick starts at once and the skipped wait is recorded
                // so the audit line can say so.
                if (q == pos - 1) {
                    timed.add(id);
                    waitFor(id, ahead);
                } else {
                    at(id, 0, unwaited(id, order.get(pos - 1), ahead));
                }
                return;
            }
        }
        // Nothing ahead is to come or has run, so it starts now. The first in the order has no one
        // before it and so never counts as unwaited.
        at(id, 0, pos > 0 ? unwaited(id, order.get(pos - 1), null) : null);
    }

    /**
     * For a start that does not wait for the one before it even though a wait is set: which
     * one it did not wait for, and which started before it. Null when no wait is set.
     */
    private Unwaited unwaited(int id, ScriptBook.Script one, ScriptBook.Script after) {
        var start = book.start(id);
        // A record of the skipped wait is made only when a wait is set, either a delay or waiting
        // for the finish.
        if (start.finishes() || start.delay() > 0) {
            return new Unwaited(one.id(), after == null ? null : after.id());
        }
        return null;
    }

    /** This one is still to come: queued, being started, or not yet reached in the pass. */
    private boolean toCome(int id) {
        // A script in the pass is still to come until its turn is taken or it was handed over to
        // be asked about at launch.
        return queue.contains(id) || starting.contains(id)
                || (!asked.contains(id) && !turned.contains(id)
                && run.stream().anyMatch(s -> s.id() == id));
    }

    /**
     * Waits for the script before it by its own wait, measured from when that one was
     * started. One that must finish first is looked at again every second until it has
     * finished or its cap has passed.
     */
    private void waitFor(int id, ScriptBook.Script behind) {
        var start = book.start(id);
        // The delay is stored in seconds; 30 becomes 30_000 ms.
        var waitMs = start.delay() * 1_000L;
        var ranMs = ranAt.get(behind.id());
        // Time since the one before was launched, on the steady clock. With a 30 s wait and a
        // launch 12 s ago, the pick is timed for 18_000 ms from now; past the wait it starts at
        // once.
        var sinceMs = steady.getAsLong() - ranMs;
        if (!start.finishes()) {
            at(id, Math.max(0, waitMs - sinceMs), null);
            return;
        }
        var state = stateOf.apply(behind.id());
        // A missing state counts as finished. The retry is added to pending inside the lock and
        // checks the queue first, so a skip or a start made some other way stops the polling.
        if (state != null && state.phase() == ScriptRunner.Phase.RUNNING && sinceMs < cap(behind)) {
            pending.add(later.at(FINISH_LOOK_MS, () -> {
                synchronized (pending) {
                    if (queue.contains(id)) waitFor(id, behind);
                }
            }));
            return;
        }
        // Once the one before has finished or its cap has passed, the whole wait is counted from
        // now rather than from its launch. With a 20 s wait the pick starts 20 s after the finish
        // is seen, whatever time has already gone by.
        at(id, waitMs, null);
    }

    private void at(int id, long delayMs, Unwaited unwaited) {
        timed.add(id);
        pending.add(later.at(delayMs, () -> startPicked(id, unwaited)));
    }

    /** Its time has come, unless it was skipped since. */
    private void startPicked(int id, Unwaited unwaited) {
        synchronized (pending) {
            // False when a skip cleared the queue, or when this pick already started. Either way
            // nothing is done.
            if (!queue.remove(id)) return;
            timed.remove(id);
            starting.add(id);
        }
        try {
            var one = book.find(id);
            // A script removed or no longer set to run at launch is dropped here. The finally
            // still clears its starting mark and re-pumps.
            if (one == null || !one.boot()) return;
            // A script that needs an answer is asked about instead, outside the lock.
            if (mayRun(id)) {
                launch(one, unwaited);
            } else {
                ask.accept(one);
            }
        } finally {
            synchronized (pending) {
                starting.remove(id);
                // Picks that were left untimed behind this one are timed now.
                pump();
            }
        }
    }

    /**
     * How long to wait for a script to finish, in milliseconds: its own time limit, or the
     * default cap for one without.
     */
    private static long cap(ScriptBook.Script script) {
        // Minutes become milliseconds: a 15 min limit gives 900_000. A limit of 0 or less, or a
        // missing script, gives the 10 min default.
        return script == null || script.limit() <= 0
                ? FINISH_CAP_MS : script.limit() * 60_000L;
    }

    /**
     * Times the rest of the pass from {@code index}, adding up each one's delay, up to the
     * next one that must wait for the one before it to finish.
     */
    private void scheduleFrom(int index, long delayMs) {
        long cumulative = delayMs;
        for (int i = index; i < run.size(); i++) {
            // The first script in the stretch uses the delay passed in, and each later one adds
            // its own. With delays 0, 5 and 10 s from index 0, they are timed at 0, 5_000 and
            // 15_000 ms.
            if (i > index) {
                var step = book.start(run.get(i).id());
                // A script that waits for the one before it to finish ends the stretch. finished()
                // schedules it and everything after it once that one is done.
                if (step.finishes()) return;
                cumulative += step.delay() * 1_000L;
            }
            final int pos = i;
            pending.add(later.at(cumulative, () -> startOne(pos)));
        }
    }

    private void startOne(int index) {
        synchronized (pending) {
            // A pendingLeft of zero means the pass was skipped. A turn whose timer still fired
            // then does nothing.
            if (pendingLeft == 0) return;
            pendingLeft--;
        }
        boolean running;
        try {
            // Started outside the lock because it reads files and may ask the window. The finally
            // marks the turn as taken even when it throws, so later picks are not held behind it
            // forever.
            running = startTurn(run.get(index).id());
        } finally {
            synchronized (pending) {
                // Marked even when nothing was started, so toCome stops treating it as still
                // ahead. The pump then times picks that were waiting behind it.
                turned.add(run.get(index).id());
                pump();
            }
        }
        // Only a following script that waits for this one to finish needs more scheduling here.
        // Every other follower was already timed by scheduleFrom.
        if (index + 1 >= run.size() || !book.start(run.get(index + 1).id()).finishes()) return;
        // The next one waits for this one to finish, looked at once a second up to its cap.
        if (running) {
            // The cap is measured from this moment. A script that is no longer found falls back to
            // the default cap.
            lookAgain(index, steady.getAsLong(), cap(book.find(run.get(index).id())));
        } else {
            // Not started, so there is nothing to wait for.
            finished(index);
        }
    }

    /** Schedules what follows once the one at {@code index} has finished, unless skipped. */
    private void finished(int index) {
        synchronized (pending) {
            if (pendingLeft > 0) {
                // The next one's delay now counts from the finish. A delay of 20 s starts it 20 s
                // after the finish is seen, and the stretch after it continues from there.
                scheduleFrom(index + 1, book.start(run.get(index + 1).id()).delay() * 1_000L);
            }
        }
    }

    /** Looks again in a second, unless the pass was skipped since. */
    private void lookAgain(int index, long since, long capMs) {
        synchronized (pending) {
            if (pendingLeft > 0) {
                pending.add(later.at(FINISH_LOOK_MS, () -> look(index, since, capMs)));
            }
        }
    }

    /**
     * Whether the turned-on one has finished. One still running is looked at again until its
     * cap has passed; then the pass goes on anyway.
     */
    private void look(int index, long since, long capMs) {
        var state = stateOf.apply(run.get(index).id());
        boolean stillRunning = state != null && state.phase() == ScriptRunner.Phase.RUNNING;
        // Still running within its cap, so it is looked at again. After the cap the pass goes on
        // even though it is still running.
        if (stillRunning && steady.getAsLong() - since < capMs) {
            lookAgain(index, since, capMs);
            return;
        }
        finished(index);
    }

    /**
     * Runs one script's turn in the pass and returns whether it was started. One that needs
     * approval is asked about instead.
     */
    private boolean startTurn(int id) {
        var one = book.find(id);
        if (one == null || !one.boot()) return false;
        synchronized (pending) {
            // Scripts handed to the window at launch are asked about there, not here.
            if (asked.contains(id)) return false;
        }
        // Read from disk at this turn, not from the stored look.
        if (check(id) != StartCheck.Need.NONE) {
            ask.accept(one);
            return false;
        }
        return launch(one, null);
    }

    /** The audit line for how this run came about. */
    private String howStarted(Unwaited unwaited) {
        if (unwaited == null) return "started when Stintmon started";
        var state = stateOf.apply(unwaited.waitedOn());
        // The waited-on script is running, ended, or waiting without a problem, so the start is
        // worded as a plain start at launch.
        if (state != null && (state.phase() == ScriptRunner.Phase.RUNNING
                || state.phase() == ScriptRunner.Phase.ENDED
                || (state.phase() == ScriptRunner.Phase.WAITING && state.problem() == null))) {
            return "started when Stintmon started";
        }
        // The one started just before is named only when this start came straight after it.
        boolean again;
        synchronized (pending) {
            // The earlier script is named only when it was the latest fresh start and began less
            // than 5_000 ms ago. lastStarted is always in ranAt, because launch() sets both
            // together.
            again = unwaited.after() != null && unwaited.after().equals(lastStarted)
                    && steady.getAsLong() - ranAt.get(lastStarted) < JUST_BEFORE_MS;
        }
        var after = again ? name(unwaited.after()) : null;
        return StartWords.startedUnwaited(after, name(unwaited.waitedOn()));
    }

    private String name(int id) {
        var s = book.find(id);
        return s == null ? null : s.alias();
    }

    /** Whether a script is already running or waiting for its next run. */
    private boolean up(int id) {
        var state = stateOf.apply(id);
        return state != null && (state.phase() == ScriptRunner.Phase.RUNNING
                || state.phase() == ScriptRunner.Phase.WAITING);
    }

    /**
     * Turns a script on and reports the outcome: a problem is logged and shown, a fresh start
     * is logged with how it came about.
     *
     * @return whether it started without a problem
     */
    private boolean launch(ScriptBook.Script one, Unwaited unwaited) {
        int id = one.id();
        // Read before starting, so a script that was already up is not logged as a fresh start.
        boolean running = up(id);
        // Worded before starting, while the one it follows is as it was.
        String after = howStarted(unwaited);
        try {
            book.setOn(id, true);
        } catch (IOException ignored) {
            // Started for this session anyway.
        }
        // Read again after setOn, so the runner gets the script with its saved on flag.
        var state = starter.apply(book.find(id));
        // A script left waiting with a problem is reported as one that failed.
        String problem = state.phase() == ScriptRunner.Phase.FAILED ? state.problem()
                : state.phase() == ScriptRunner.Phase.WAITING ? state.problem() : null;
        if (problem != null) {
            log(PC, id, StartWords.auditFailed(problem));
            notice.accept(ScriptRunner.needsAdmin(problem) ? StartWords.needsAdmin(one.alias())
                    : StartWords.failed(one.alias()));
        } else {
            // An instance already running has no start of its own to log.
            boolean started = !running && (state.phase() == ScriptRunner.Phase.RUNNING
                    || state.phase() == ScriptRunner.Phase.ENDED
                    || (state.phase() == ScriptRunner.Phase.WAITING && state.exitCode() != null));
            synchronized (pending) {
                startedAny = true;
                // A wait behind this one is measured from here.
                ranAt.put(id, steady.getAsLong());
                if (started) lastStarted = id;
            }
            if (started) log(PC, id, after);
        }
        changed.run();
        return problem == null;
    }

    /** Whether anything in a start run is still waiting to happen. */
    public boolean startRunPending() {
        synchronized (pending) {
            return pendingLeft > 0 || !queue.isEmpty();
        }
    }

    /**
     * Cancels whatever is still waiting: the scheduled turns and the picks not yet started.
     * Scripts already running are untouched. Returns whether anything was cancelled.
     */
    public boolean skipStartRun() {
        boolean started;
        synchronized (pending) {
            // Nothing is pending, so nothing is logged or announced.
            if (pendingLeft == 0 && queue.isEmpty()) return false;
            pendingLeft = 0;
            queue.clear();
            timed.clear();
            // Everything in the pass counts as handled.
            run.forEach(s -> turned.add(s.id()));
            // Runs each cancel handle. A timer already running is not interrupted; it finds
            // pendingLeft at 0 or its id out of the queue, and stops there.
            pending.forEach(Runnable::run);
            pending.clear();
            started = startedAny;
        }
        log(PC, 0, "startup scripts skipped (from the tray)");
        notice.accept(started
                ? "Skipped the rest. Scripts already running keep running; stop them on the "
                        + "Scripts page."
                : "Startup scripts skipped this time.");
        return true;
    }

    /** The order chosen for Stintmon's launch, from start to end. */
    public List<ScriptBook.Script> startOrder() {
        return book.startOrder();
    }

    public void moveStart(int id, int place) throws IOException {
        book.moveStart(id, place);
        // Places are counted from zero, so the log shows place + 1.
        log(PC, id, "moved to place " + (place + 1) + " when Stintmon starts");
        changed.run();
    }

    /**
     * How long after the one before at Stintmon's launch (seconds; 0 means right after it).
     * The first has nothing before it, so it never waits.
     */
    public int startWait(int id) {
        return book.start(id).delay();
    }

    public void setStartWait(int id, int delaySeconds) throws IOException {
        // Keeps the current finish setting and changes only the delay.
        setStartWait(id, delaySeconds, startWaitFinishes(id));
    }

    /**
     * As {@link #setStartWait(int, int)}, and says whether the wait starts once the one before
     * it has finished.
     */
    public void setStartWait(int id, int delaySeconds, boolean finishes) throws IOException {
        book.setStartWait(id, delaySeconds, finishes);
        log(PC, id, (delaySeconds == 0
                ? "starts right away after the one before it"
                : "starts " + delaySeconds + " s after the one before it")
                + (finishes ? " finishes" : ""));
        changed.run();
    }

    /** Whether the one before it has to have finished first. */
    public boolean startWaitFinishes(int id) {
        return book.start(id).finishes();
    }

    /** Switches only whether it waits to have finished, keeping its delay length as is. */
    public void setStartWaitFor(int id, boolean finishes) throws IOException {
        setStartWait(id, startWait(id), finishes);
    }

    /**
     * Whether the script would be asked about, from the last check rather than the disk. A
     * script not yet checked is checked now.
     */
    public StartCheck.Need need(int id) {
        // A script that does not exist counts as never approved.
        if (book.find(id) == null) return StartCheck.Need.FIRST;
        var look = looks.get(id);
        return look == null ? check(id) : needOf(id, look);
    }

    /** The banner over a window for one found changed; empty when there is none. */
    public String banner(int id) {
        var held = found(id, need(id));
        return held == null ? "" : StartWords.banner(held);
    }

    /**
     * What was found changed. When the approval carries no part marks, what changed is
     * unknown, so an empty difference is returned.
     */
    private StartCheck.Difference found(int id, StartCheck.Need need) {
        // Without part marks, an empty difference is returned whatever the need.
        if (hashesGone(book.start(id))) return new StartCheck.Difference(false, List.of(), List.of());
        return need == StartCheck.Need.CHANGED ? found.get(id) : null;
    }

    /** Approved with a current fingerprint but without part marks. */
    private static boolean hashesGone(ScriptBook.Start start) {
        // Old-style fingerprints are excluded; inspect() upgrades those.
        return start.approved() != null && start.parts() == null
                && !StartCheck.legacy(start.approved());
    }

    /** Keeps what a check found, and the difference against what was approved when it changed. */
    private void saw(int id, StartCheck.Look look) {
        var start = book.start(id);
        // Only a CHANGED finding replaces the stored difference. Any other need leaves the last
        // one in place.
        if (needOf(id, look) == StartCheck.Need.CHANGED) {
            found.put(id, look.difference(start.approved(), start.parts()));
        }
        looks.put(id, look);
    }

    /** The last check of a script; null until its first check has run. */
    public StartCheck.Look lastLook(int id) {
        return looks.get(id);
    }

    /** Whether a script would be asked about, from a fresh look at the disk. */
    public StartCheck.Need check(int id) {
        return inspect(id).need();
    }

    /** What a look found, and what of it stops the script until it is looked at again. */
    private record Finding(StartCheck.Need need, StartCheck.Hold hold) { }

    private Finding inspect(int id) {
        var script = book.find(id);
        if (script == null) return new Finding(StartCheck.Need.FIRST, StartCheck.Hold.NOT_APPROVED);
        var look = StartCheck.look(script, disk);
        var before = book.start(id);
        // An old fingerprint of something that has not changed is brought up to the current
        // one, so the approval survives.
        if (StartCheck.legacy(before.approved())
                && before.approved().equals(StartCheck.legacyFingerprint(script))) {
            try {
                book.upgrade(id, look);
            } catch (IOException ignored) {
                // The old approval stays as it was.
            }
        }
        // Recorded after the upgrade, so needOf reads the upgraded approval.
        saw(id, look);
        var need = needOf(id, look);
        if (need != StartCheck.Need.CHANGED) {
            // Cleared when there is no change, so a change that comes back later is logged again.
            reported.remove(id);
            return new Finding(need,
                    need == StartCheck.Need.FIRST ? StartCheck.Hold.NOT_APPROVED : null);
        }
        var start = book.start(id);
        var difference = look.difference(start.approved(), start.parts());
        // Without part marks nothing can be said about which parts changed.
        boolean gone = hashesGone(start);
        String line = StartWords.auditFound(gone
                ? new StartCheck.Difference(difference.known(), List.of(), List.of())
                : difference);
        // Logged once per distinct finding, so repeated looks do not repeat it.
        String seen = look.core() + "|" + look.stored() + "|" + line;
        // An empty line is remembered but never logged.
        if (!seen.equals(reported.put(id, seen)) && !line.isEmpty()) log(PC, id, line);
        // Without part marks, a change is treated as not approved rather than as a list of parts.
        return new Finding(need, gone ? StartCheck.Hold.NOT_APPROVED : difference.hold());
    }

    /**
     * What stops this script from starting, or null when nothing does. Only scripts set to
     * run when Stintmon starts are checked.
     */
    public StartCheck.Hold hold(int id) {
        var one = book.find(id);
        // Scripts not set to run at launch are never held. This is what mayRun and the runner's
        // gate see.
        return one == null || !one.boot() ? null : inspect(id).hold();
    }

    /** Whether a script may be started as far as this PC can tell. */
    public boolean mayRun(int id) {
        return hold(id) == null;
    }

    /**
     * Stops a script and starts it anew, so a changed command or rule takes effect. One that
     * may not run is left off, and asked about when {@code ask} is set.
     */
    private void restart(ScriptBook.Script one, boolean ask) throws IOException {
        runner.stop(one.id());
        if (mayRun(one.id())) {
            runner.start(one);
        } else {
            book.setOn(one.id(), false);
            if (ask) this.ask.accept(one);
        }
    }

    /**
     * Looks again at every approved script, so one left untouched still reports what its
     * files now contain.
     *
     * @return how many were looked at
     */
    public int checkAll() {
        int found = 0;
        for (var s : book.list()) {
            if (book.start(s.id()).approved() == null) continue;
            check(s.id());
            found++;
        }
        return found;
    }

    private StartCheck.Need needOf(int id, StartCheck.Look look) {
        var start = book.start(id);
        return StartCheck.need(start.approved(), start.parts(), start.noAsk(), look);
    }

    /** What a check looks at, for the approval dialog to show before it allows anything. */
    public StartCheck.Shown shown(int id) {
        var one = book.find(id);
        return StartCheck.shown(one, StartCheck.look(one, disk));
    }

    /**
     * An approval on offer: what was shown and the look it came from, so what is approved is
     * what was shown.
     *
     * @param again this offer replaces one that could not be approved as shown
     */
    public record Offer(int id, String name, StartCheck.Need need, StartCheck.Shown shown,
                        StartCheck.Look look, StartCheck.Difference found, boolean again) {

        public Offer(int id, String name, StartCheck.Need need, StartCheck.Shown shown,
                     StartCheck.Look look, StartCheck.Difference found) {
            this(id, name, need, shown, look, found, false);
        }

        /** The line to show: the change found, or else the shown reason. */
        public String line() {
            var listed = found == null ? "" : StartWords.listLine(found);
            return listed.isEmpty() ? shown.line() : listed;
        }

        /** Whether something about this script changed or needs saying. */
        public boolean changed() {
            return again || need == StartCheck.Need.CHANGED || !line().isEmpty();
        }
    }

    /**
     * The offer for one script, looked at once: what is shown and the check that goes with it.
     * Null when there is no such script or no look.
     */
    public Offer offer(int id) {
        var script = book.find(id);
        if (script == null) return null;
        var need = check(id);
        var look = looks.get(id);
        return look == null ? null : new Offer(id, script.alias(), need,
                StartCheck.shown(script, look), look, found(id, need));
    }

    /**
     * Approves what an earlier offer showed, if the script still looks the same; otherwise
     * returns a new offer with what changed.
     *
     * @return {@code null} when the approval was saved, otherwise the offer to show instead
     */
    public Offer approve(Offer offer, boolean noAsk) throws IOException {
        var script = book.find(offer.id());
        if (script == null) throw new IllegalArgumentException("No such script.");
        var look = StartCheck.look(script, disk);
        var shown = StartCheck.shown(script, look);
        // The offer's line is blanked before comparing, because an offer from here carries an
        // added line that the fresh view lacks.
        if (look.same(offer.look()) && shown.equals(offer.shown().withLine(""))) {
            approved(offer.id(), noAsk, look);
            return null;
        }
        saw(offer.id(), look);
        var need = needOf(offer.id(), look);
        var found = found(offer.id(), need);
        var live = found == null ? "" : StartWords.banner(found);
        // A difference that only means "not approved" is not shown as a list of changes. The
        // window is told that the script changed if it did so while open.
        if (found == null || found.hold() == StartCheck.Hold.NOT_APPROVED) {
            found = null;
            if (StartCheck.changed(offer.look(), offer.shown(), look, shown)) {
                live = "This script changed while this window was open. Check it again before it runs."
                        + (live.isEmpty() ? "" : "\n" + live);
            }
        }
        // Marked as a repeat offer, so changed() is true and the window shows it again.
        return new Offer(offer.id(), script.alias(), need,
                shown.withLine(live.isEmpty() ? "Check this script again before it runs." : live),
                look, found, true);
    }

    /**
     * Records that the script is approved as it is now; {@code noAsk} approves it without
     * asking again.
     */
    public void approve(int id, boolean noAsk) throws IOException {
        var script = book.find(id);
        if (script == null) throw new IllegalArgumentException("No such script.");
        approved(id, noAsk, StartCheck.look(script, disk));
    }

    private void approved(int id, boolean noAsk, StartCheck.Look look) throws IOException {
        book.approve(id, noAsk, look);
        // The approved look becomes the last look. Clearing reported lets the next change be
        // logged afresh.
        saw(id, look);
        reported.remove(id);
        log(PC, id, "approved to run automatically" + (noAsk ? " (don't ask again)" : ""));
        changed.run();
    }

    public List<ScriptBook.Script> list() {
        return book.list();
    }

    public ScriptRunner.State state(int id) {
        return runner.state(id);
    }

    /** The last lines a script wrote, as the window shows them under its row. */
    public List<String> tail(int id, int lines) throws IOException {
        return runner.tail(id, lines);
    }

    /** The {@code max} most recent actions, for the history panel. */
    public List<String> auditLines(int max) throws IOException {
        return audit.latest(max);
    }

    /** True when any script allows phone control. */
    public boolean phoneControlOn() {
        return book.anyPhoneControl();
    }

    /** Adds a script typed on the PC. */
    public ScriptBook.Script add(String alias, List<String> args, String folder) throws IOException {
        var script = book.add(alias, args, folder);
        log(PC, script.id(), "added \"" + script.alias() + "\"");
        changed.run();
        return script;
    }

    /**
     * Changes what a script is and runs. A script that is on is started again when its
     * command or folder changed.
     */
    public ScriptBook.Script edit(int id, String alias, List<String> args, String folder)
            throws IOException {
        var before = book.find(id);
        var after = book.edit(id, alias, args, folder);
        // The stored look no longer matches the edited script.
        looks.remove(id);
        log(PC, id, "changed"
                + (before != null && before.allowPhone() && !after.allowPhone()
                ? " (phone control turned off: what runs changed)" : ""));
        // Started afresh even when only the folder moved: the folder is where it runs from.
        if (after.on() && before != null
                && (!before.command().equals(after.command())
                || !Objects.equals(before.folder(), after.folder()))) {
            restart(after, true);
        }
        changed.run();
        return after;
    }

    /** Removes a script, stopping it first. */
    public void remove(int id) throws IOException {
        runner.stop(id);
        book.remove(id);
        // Its last look and report go with it.
        looks.remove(id);
        reported.remove(id);
        log(PC, id, "removed");
        changed.run();
    }

    /**
     * Turns a script on or off and returns the state to show. Turning on one that may not
     * run asks about it instead.
     */
    public ScriptRunner.State setOn(int id, boolean on) throws IOException {
        var script = book.find(id);
        if (on && script != null && !mayRun(id)) {
            ask.accept(script);
            return runner.state(id);
        }
        return turn(PC, id, on);
    }

    /** Marks or clears one script to run when Stintmon starts. */
    public void setBoot(int id, boolean on) throws IOException {
        book.setBoot(id, on);
        log(PC, id, on ? "set to run when Stintmon starts" : "no longer runs when Stintmon starts");
        changed.run();
    }

    /**
     * Changes a script's name, repeat rule, and run time limit. A script that is on is
     * started again when its repeat rule or time limit changed.
     */
    public ScriptBook.Script setRun(int id, String alias, int every, int limit) throws IOException {
        var before = book.find(id);
        var after = book.setRun(id, alias, every, limit);
        // When there was no earlier script there is nothing to compare, so only the description
        // counts as changed.
        boolean ruleChanged = before != null
                && (before.every() != after.every() || before.limit() != after.limit());
        log(PC, id, ruleChanged ? (after.repeats()
                ? "now runs every " + after.every() + " min"
                        + (after.limit() > 0 ? ", at most " + after.limit() + " min a run" : "")
                : "now kept running") : "description changed");
        // The rule is read when the script starts, so a running one is brought up to date now.
        if (after.on() && ruleChanged) restart(after, true);
        changed.run();
        return after;
    }

    /** Lets or stops a phone from switching on this one script. */
    public void setAllowPhone(int id, boolean allow) throws IOException {
        book.setAllowPhone(id, allow);
        log(PC, id, allow ? "phone control allowed" : "phone control turned off");
        changed.run();
    }

    /** Turns phone control for every script at once; returns how many changed. */
    public int setAllowPhoneAll(boolean allow) throws IOException {
        int changed = 0;
        for (var s : book.list()) {
            if (s.allowPhone() != allow) {
                book.setAllowPhone(s.id(), allow);
                changed++;
            }
        }
        if (changed > 0) {
            log(PC, 0, (allow ? "phone control allowed for all scripts (" : "phone control turned off for all scripts (") + changed + " changed)");
            this.changed.run();
        }
        return changed;
    }

    /** Whether this PC accepts edits sent from a paired phone. */
    public boolean phoneEditsOn() {
        return book.phoneEdits();
    }

    /** Lets or stops a paired phone from editing scripts. */
    public void setPhoneEdits(boolean on) throws IOException {
        // Setting the current value again is not logged.
        if (book.phoneEdits() == on) return;
        book.setPhoneEdits(on);
        log(PC, 0, on ? "editing scripts from a phone allowed"
                : "editing scripts from a phone turned off");
        changed.run();
    }

    /**
     * Checks a whole import without applying any of it.
     *
     * @return the problem, or {@code null} when it applies without change
     */
    public String importProblem(List<ScriptSpec> specs) {
        try {
            // true makes this a dry run: the specs are checked but not saved.
            book.applySpecs(specs, true);
            return null;
        } catch (IllegalArgumentException | IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Imports exported settings: each spec adds a script or changes an existing one. Scripts
     * that are on and whose rule changed are started again. Returns how many were applied.
     */
    public int importSpecs(List<ScriptSpec> specs) throws IOException {
        var before = book.list();
        var after = book.applySpecs(specs, false);
        looks.clear(); // every file's identity may have changed under a given number
        // Each result is paired with the spec at the same index, which relies on applySpecs
        // returning one script per spec in order.
        for (int i = 0; i < after.size(); i++) {
            var spec = specs.get(i);
            log(PC, after.get(i).id(), spec.op() == ScriptSpec.Op.ADD
                    ? "added by import (a copy of script " + spec.number() + ")"
                    : "settings imported: " + fields(spec));
        }
        // Only scripts that existed before the import can be restarted. Added copies are not in
        // the before list.
        restartChanged(before, true);
        changed.run();
        return after.size();
    }

    /** Which fields a spec changes, for the audit line. */
    private static String fields(ScriptSpec spec) {
        var changed = new ArrayList<String>();
        if (spec.name() != null) changed.add("name");
        if (spec.about() != null) changed.add("description");
        if (spec.every() != null) changed.add("repeat");
        if (spec.limit() != null) changed.add("time limit");
        return String.join(", ", changed);
    }

    /** Restarts any script that is on whose repeat rule or run time limit changed. */
    private void restartChanged(List<ScriptBook.Script> before, boolean askBeforeApproved)
            throws IOException {
        for (var was : before) {
            var now = book.find(was.id());
            if (now != null && now.on()
                    && (was.every() != now.every() || was.limit() != now.limit())) {
                restart(now, askBeforeApproved);
            }
        }
    }

    /** Turns off phone control for every script, when no phone is paired any more. */
    public void revokePhones() throws IOException {
        if (!book.anyPhoneControl()) return;
        book.revokePhone();
        log(PC, 0, "phone control turned off for all scripts (no paired phone)");
        changed.run();
    }

    /**
     * Handles a signed script request: verifies the signature and freshness, then turns the
     * script on or off. Every decision is logged.
     */
    @Override
    public ScriptControl.Result apply(StaticKeys device, DeviceRegistry.Device phone, byte[] request) {
        return apply(device, phone, request, false);
    }

    /** As {@link #apply}, but marks a relayed request's log line as relayed. */
    @Override
    public ScriptControl.Result apply(StaticKeys device, DeviceRegistry.Device phone, byte[] request, boolean relayed) {
        long now = clock.getAsLong();
        String actor = "phone " + phone.name + " (" + phone.id + ")" + (relayed ? " through the relay" : "");
        ScriptControl.Request req;
        try {
            req = ScriptControl.decode(request);
        } catch (IllegalArgumentException e) {
            // An unreadable request names no script, so it is logged against id 0.
            return refuse(actor, 0, ScriptControl.Result.REFUSED, "malformed request");
        }
        boolean signed;
        try {
            // The key comes from this PC's private key and the phone's key, so a request signed
            // for another pairing fails.
            signed = ScriptControl.verify(ScriptControl.key(device.privateKey(), phone.key), req);
        } catch (NoiseException e) {
            signed = false;
        }
        // The signature is checked before freshness, so only a genuine request learns of a
        // clock problem.
        if (!signed) {
            return refuse(actor, req.script(), ScriptControl.Result.REFUSED, "bad signature");
        }
        // Checked only after the signature, so an unsigned request never reaches the replay guard.
        var verdict = guard.check(req.nonce(), req.atMillis(), now);
        if (verdict != ReplayGuard.Verdict.OK) {
            return refuse(actor, req.script(),
                    verdict == ReplayGuard.Verdict.CLOCK ? ScriptControl.Result.CLOCK : ScriptControl.Result.REFUSED,
                    verdict.reason);
        }
        var target = book.find(req.script());
        if (target == null || !target.allowPhone()) {
            return refuse(actor, req.script(), ScriptControl.Result.NOT_ALLOWED,
                    target == null ? "no such script" : "phone control is off");
        }
        try {
            // The request is acted on only if its asking was recorded. If the audit write fails,
            // the phone is refused. Other log lines are best-effort.
            audit.add(now, actor, target.id(), "asks to turn " + (req.on() ? "on" : "off"));
        } catch (IOException e) {
            return ScriptControl.Result.REFUSED;
        }
        // Only turning on is held. A phone can always turn off a script it is allowed to control.
        if (req.on()) {
            // A script that needs approval is never started from a phone.
            var held = hold(target.id());
            if (held != null) {
                // With tellChanged off the phone sees only REFUSED, while the audit line still
                // carries the reason.
                if (!tellChanged) return refuse(actor, target.id(), ScriptControl.Result.REFUSED, StartWords.held(held));
                var result = switch (held) {
                    case CHANGED -> ScriptControl.Result.CHANGED;
                    case NOT_APPROVED -> ScriptControl.Result.NOT_APPROVED;
                    case MISSING -> ScriptControl.Result.MISSING;
                    case DIFFERS -> ScriptControl.Result.DIFFERS;
                    case UNLIKE -> ScriptControl.Result.UNLIKE;
                    case AGAIN -> ScriptControl.Result.AGAIN;
                };
                return refuse(actor, target.id(), result, StartWords.held(held));
            }
        }
        try {
            var state = turn(actor, target.id(), req.on());
            return state.phase() == ScriptRunner.Phase.FAILED
                    ? ScriptControl.Result.FAILED : ScriptControl.Result.DONE;
        } catch (IOException e) {
            return refuse(actor, req.script(), ScriptControl.Result.REFUSED, "could not save the change");
        }
    }

    /**
     * Decides a script-editing request from a paired phone, and applies it. Checked in order
     * before anything is written: signature, freshness, the phone-edit setting, the per-minute
     * limit, and whether the script is shown on the phone.
     */
    @Override
    public ScriptEdit.Answer phoneEdit(StaticKeys device, DeviceRegistry.Device phone, byte[] payload, boolean relayed) {
        long now = clock.getAsLong();
        String actor = "phone " + phone.name + " (" + phone.id + ")" + (relayed ? " through the relay" : "");
        ScriptEdit.Request req;
        try {
            req = ScriptEdit.decode(payload);
        } catch (IllegalArgumentException e) {
            return refuseEdit(actor, 0, ScriptEdit.Result.REFUSED, "not a valid edit");
        }
        int id = req.spec().number();
        boolean signed;
        try {
            signed = ScriptEdit.verify(ScriptEdit.key(device.privateKey(), phone.key), req);
        } catch (NoiseException e) {
            signed = false;
        }
        if (!signed) {
            return refuseEdit(actor, id, ScriptEdit.Result.REFUSED, "bad signature");
        }
        var verdict = guard.check(req.nonce(), req.atMillis(), now);
        if (verdict != ReplayGuard.Verdict.OK) {
            return refuseEdit(actor, id,
                    verdict == ReplayGuard.Verdict.CLOCK ? ScriptEdit.Result.CLOCK : ScriptEdit.Result.REFUSED,
                    verdict.reason);
        }
        if (!book.phoneEdits()) {
            return refuseEdit(actor, id, ScriptEdit.Result.EDITS_OFF, "editing from the phone is off");
        }
        // A slot is taken here, before the target and spec checks. An edit refused later still
        // counts toward the minute.
        if (!editAllowedNow(phone.id)) {
            return refuseEdit(actor, id, ScriptEdit.Result.TOO_MANY, "too many edits");
        }
        // Only a script shown on the phone may be edited or copied from it.
        var target = book.find(id);
        if (target == null || !target.allowPhone()) {
            return refuseEdit(actor, id, ScriptEdit.Result.NOT_ALLOWED,
                    target == null ? "no such script" : "not shown on the phone");
        }
        var before = book.list();
        ScriptBook.Script after;
        try {
            // One spec gives one script back.
            after = book.applySpecs(List.of(req.spec()), false).get(0);
            looks.remove(after.id()); // its identity may have changed with the spec
        } catch (IllegalArgumentException e) {
            return refuseEdit(actor, id, ScriptEdit.Result.INVALID, "did not pass the checks");
        } catch (IOException e) {
            return refuseEdit(actor, id, ScriptEdit.Result.REFUSED, "could not save the change");
        }
        log(actor, after.id(), req.spec().op() == ScriptSpec.Op.ADD
                ? "added from the phone (a copy of script " + id + ")"
                : "edited from the phone: " + fields(req.spec()));
        try {
            // A script that may not run is left off without asking in the window.
            restartChanged(before, false);
        } catch (IOException ignored) {
            // The change is saved; the restart is left for the next start.
        }
        changed.run();
        return new ScriptEdit.Answer(ScriptEdit.Result.SAVED, after.id());
    }

    /** Edits accepted per phone in any minute. */
    public static final int PHONE_EDITS_PER_MINUTE = 6;

    /**
     * Synchronized on this manager, which guards editTimes. Times at or before now - 60_000 are
     * dropped. With edits at 0, 10, 20, 30, 40 and 50 s, a seventh at 55 s is refused, and one at
     * 60 s is allowed once the first drops out.
     */
    private synchronized boolean editAllowedNow(String phone) {
        long now = steady.getAsLong();
        var times = editTimes.computeIfAbsent(phone, p -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - 60_000) times.pollFirst();
        if (times.size() >= PHONE_EDITS_PER_MINUTE) return false;
        times.addLast(now);
        return true;
    }

    private ScriptEdit.Answer refuseEdit(String actor, int id, ScriptEdit.Result result, String reason) {
        log(actor, id, "refused an edit: " + reason);
        return new ScriptEdit.Answer(result, id);
    }

    /** The list sent to phones: scripts with phone control, plus the watched items. */
    public ScriptList forPhones() {
        var items = new ArrayList<ScriptList.Item>();
        for (var s : book.list()) {
            if (!s.allowPhone()) continue;
            var state = runner.state(s.id());
            items.add(new ScriptList.Item(s.id(), s.alias(),
                    switch (state.phase()) {
                        case RUNNING -> "run";
                        case WAITING -> "wait";
                        case ENDED -> "end";
                        case FAILED -> "fail";
                        // Any other phase is sent as stopped.
                        default -> "stop";
                    },
                    forPhone(s.about()),
                    state.phase() == ScriptRunner.Phase.WAITING ? state.nextRun() : null,
                    state.exitCode()));
        }
        return new ScriptList(items, watch.forPhones(), book.phoneEdits());
    }

    /**
     * A script's description as sent to a phone: redacted and shortened, or null when there
     * is none or it does not pass the list's check.
     */
    static String forPhone(String about) {
        if (about == null) return null;
        // Cut to at most 200 characters and passed through redaction before the list check.
        var text = Redact.line(about, 200);
        return ScriptList.aboutOk(text) ? text : null;
    }

    /** Stops any running scripts when Stintmon exits. */
    @Override
    public void close() {
        // Only the runner is closed. The shared timer thread is a daemon and is left to end with
        // the JVM.
        runner.close();
    }

    /** Turns {@code id} on or off, logs the outcome, and notifies listeners. */
    private ScriptRunner.State turn(String actor, int id, boolean on) throws IOException {
        // The saved flag is written first. If that write fails, the runner is left untouched.
        var script = book.setOn(id, on);
        var was = runner.state(id).phase();
        // Failure wording is logged only for a fresh start. Turning on one that is already up logs
        // "turned on".
        boolean wasUp = was == ScriptRunner.Phase.RUNNING || was == ScriptRunner.Phase.WAITING;
        var state = on ? runner.start(script) : runner.stop(id);
        log(actor, id, !on ? "turned off"
                : (!wasUp && state.problem() != null) ? StartWords.onFailed(state.problem())
                : "turned on");
        changed.run();
        return state;
    }

    /** Notes a refused attempt and returns the result the phone is shown. */
    private ScriptControl.Result refuse(String actor, int id, ScriptControl.Result result, String reason) {
        log(actor, id, "refused: " + reason);
        return result;
    }

    private void log(String actor, int id, String action) {
        try {
            audit.add(clock.getAsLong(), actor, id, action);
        } catch (IOException ignored) {
            // Logging is best-effort; it is not worth dropping the real outcome.
        }
    }

    /** A start that did not wait for {@code waitedOn}; {@code after} is the one started before it. */
    private record Unwaited(int waitedOn, Integer after) { }
}
