/*
 * Holds the script list, a per-id map of start settings and a start order list, all loaded once by
 * open and rewritten in full by save after each change. Every public method that changes the book
 * is synchronized, validates through problem, updates the three collections and then calls save.
 * save writes the check parts to their own file first, then the main file. open drops entries that
 * are malformed, fail validation, repeat an id or pass the cap, and rebuilds the order so each
 * kept id appears once. applySpecs works on a copy and commits only after every entry passes.
 */
package usagemonitor.desktop.scripts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.core.scripts.ScriptSpec;
import usagemonitor.desktop.platform.AtomicFiles;
import usagemonitor.desktop.safety.PathGuard;

/** The scripts on this PC: which ones are on, which the phone may control,
 *  which run at start and in what order, and how each start was approved.
 *  Kept in scripts.json, with the check parts in script-checks.json. */
public final class ScriptBook {
    public static final String FILE = "scripts.json";
    /**
     * Enforced in open, add and applySpecs.
     */
    public static final int MAX_SCRIPTS = 50;
    public static final int MAX_ARGS = 64;
    public static final int MAX_ARG_LEN = 4096;
    public static final int MAX_ABOUT = 200;
    /**
     * Upper bound for both every and limit, in minutes.
     */
    public static final int MAX_MINUTES = 1440;
    /**
     * Upper bound, in seconds, for the wait before a start.
     */
    public static final int MAX_WAIT = 600;

    /**
     * every is the number of minutes between runs, with 0 meaning the script doesn't repeat. limit
     * is a time limit in minutes, and problem allows it only when every is above 0.
     */
    public record Script(int id, String alias, List<String> command, String folder, boolean on,
                         boolean allowPhone, String about, int every, int limit, boolean boot) {
        public Script {
            // List.copyOf makes the command unmodifiable and throws on a null list or a null
            // element.
            command = List.copyOf(command);
        }
        /** A script with no description, no repeat and no run at start. */
        public Script(int id, String alias, List<String> command, String folder,
                      boolean on, boolean allowPhone) {
            this(id, alias, command, folder, on, allowPhone, null, 0, 0, false);
        }
        /** Whether this one runs on its own rather than when someone asks. */
        public boolean repeats() {
            return every > 0;
        }
        /**
         * The with methods return a copy with one field changed and every other field kept.
         */
        Script withOn(boolean value) {
            return new Script(id, alias, command, folder, value, allowPhone, about, every, limit, boot);
        }
        Script withAllowPhone(boolean value) {
            return new Script(id, alias, command, folder, on, value, about, every, limit, boot);
        }
        Script withBoot(boolean value) {
            return new Script(id, alias, command, folder, on, allowPhone, about, every, limit, value);
        }
        Script withRun(String aboutText, int minutes, int timeLimit) {
            return new Script(id, alias, command, folder, on, allowPhone, aboutText, minutes, timeLimit, boot);
        }
    }

    /** How a script runs at start: the wait before it, the approval stamp and
     *  whether to ask again, whether it waits for the one before it to finish,
     *  and the stored check parts. */
    public record Start(int delay, String approved, boolean noAsk, boolean finishes,
                        String parts) {
        /**
         * start returns this for ids with no entry: no wait, no approval, no check parts.
         */
        static final Start NONE = new Start(0, null, false, false, null);
    }

    private final Path file;
    private final Path checks;
    /**
     * Kept in insertion order, which is also the order save writes them in.
     */
    private final List<Script> scripts = new ArrayList<>();
    /**
     * Keyed by script id. A missing id reads as Start.NONE.
     */
    private final Map<Integer, Start> starts = new HashMap<>();
    /**
     * Holds the ids of all scripts, not only those that run at start. startOrder filters by boot,
     * so a script that is switched off for start keeps its place.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Written to the file only when true.
     */
    private boolean phoneEdits;

    private ScriptBook(Path file, Path checks) {
        this.file = file;
        this.checks = checks;
    }

    public static ScriptBook open(Path appData) throws IOException {
        ScriptBook book = new ScriptBook(PathGuard.checkAppData(appData, appData.resolve(FILE)),
                PathGuard.checkAppData(appData, appData.resolve(CHECKS)));
        // With no main file the book starts empty and the checks file is not read.
        if (!Files.exists(book.file)) {
            return book;
        }
        // Read first so each kept script can be given its parts by id below.
        Map<Integer, String> parts = readChecks(book.checks);
        try {
            Map<String, Object> root = Json.parseObject(AtomicFiles.readString(book.file));
            // A missing or non-true value counts as false.
            book.phoneEdits = Boolean.TRUE.equals(Json.bool(root, "phoneEdits"));
            List<?> run = Json.list(root, "startOrder");
            List<?> loaded = Json.list(root, "scripts");
            for (Object item : loaded == null ? List.of() : loaded) {
                Long id = Json.lng(item, "id");
                List<?> command = Json.list(item, "command");
                Boolean on = Json.bool(item, "on");
                Boolean phone = Json.bool(item, "allowPhone");
                Long every = Json.lng(item, "every");
                Long limit = Json.lng(item, "limit");
                Boolean onBoot = Json.bool(item, "boot");
                // Entries without an id or command, or with an id outside the ScriptControl range,
                // are skipped without an error.
                if (id == null || command == null || id < ScriptControl.MIN_ID || id > ScriptControl.MAX_ID) {
                    continue;
                }
                List<String> args = new ArrayList<>();
                boolean ok = true;
                for (Object argument : command) {
                    // A single non-string argument drops the whole entry rather than keeping part
                    // of its command.
                    if (!(argument instanceof String word)) {
                        ok = false;
                        break;
                    }
                    args.add(word);
                }
                if (!ok) {
                    continue;
                }
                // minutes turns an out-of-range value into -1 so that problem rejects the script.
                // When boot is absent, the script runs at start exactly when it is on.
                Script script = new Script(id.intValue(), Json.str(item, "alias"), args,
                        Json.str(item, "folder"),
                        Boolean.TRUE.equals(on), Boolean.TRUE.equals(phone),
                        Json.str(item, "about"), minutes(every), minutes(limit),
                        onBoot == null ? Boolean.TRUE.equals(on) : onBoot);
                // The first entry with an id wins, and entries past MAX_SCRIPTS are dropped.
                if (problem(script) == null && book.find(script.id()) == null
                        && book.scripts.size() < MAX_SCRIPTS) {
                    book.scripts.add(script);
                    Long wait = Json.lng(item, "wait");
                    String approved = Json.str(item, "approved");
                    // An approval StartCheck does not know is dropped, and with it noAsk and the
                    // check parts. Parts are attached only to a known approval that is not legacy.
                    boolean sealed = StartCheck.known(approved);
                    book.starts.put(script.id(), new Start(
                            wait != null && wait >= 0 && wait <= MAX_WAIT ? wait.intValue() : 0,
                            sealed ? approved : null,
                            sealed && Boolean.TRUE.equals(Json.bool(item, "noAsk")),
                            FINISHES.equals(Json.str(item, "waitFor")),
                            sealed && !StartCheck.legacy(approved) ? parts.get(script.id()) : null));
                }
            }
            for (Object item : run == null ? List.of() : run) {
                // Only Long items that name a kept script and are not repeats are taken, so a
                // stale or doubled id in the file is ignored.
                if (item instanceof Long id && book.find(id.intValue()) != null
                        && !book.order.contains(id.intValue())) {
                    book.order.add(id.intValue());
                }
            }
            // Scripts missing from the saved order are appended in list order, so order ends
            // holding each kept id exactly once.
            for (Script script : book.scripts) {
                if (!book.order.contains(script.id())) {
                    book.order.add(script.id());
                }
            }
        } catch (JsonException | IllegalArgumentException bad) {
            // An unreadable file is set aside under the .unreadable name, replacing any earlier
            // one, and the book is emptied. The next save then writes a fresh file.
            Files.move(book.file, appData.resolve(FILE + ".unreadable"),
                    StandardCopyOption.REPLACE_EXISTING);
            book.scripts.clear();
            book.starts.clear();
            book.order.clear();
            book.phoneEdits = false;
        }
        return book;
    }

    /** Why a script could never be saved, or null when it's fine. */
    public static String problem(Script script) {
        // Rules are checked in this order and the first failure is returned. For example, every 0
        // with limit 5 gives the time-limit message, while every -1 from minutes gives the minutes
        // message.
        if (script.alias() == null || !LinkPayload.isAlias(script.alias())) {
            return "The name must be 1-24 characters, without @, / or \\.";
        }
        if (script.command().isEmpty() || script.command().get(0).isBlank()) {
            return "Choose the program to run.";
        }
        if (script.command().size() > MAX_ARGS) {
            return "At most " + MAX_ARGS + " arguments.";
        }
        for (String argument : script.command()) {
            // A NUL character is refused in any argument.
            if (argument.length() > MAX_ARG_LEN || argument.indexOf('\0') >= 0) {
                return "An argument is too long or has a character that is not allowed.";
            }
        }
        if (script.about() != null && !aboutOk(script.about())) {
            return "The description must be 1-" + MAX_ABOUT + " characters on one line.";
        }
        if (script.every() < 0 || script.every() > MAX_MINUTES
                || script.limit() < 0 || script.limit() > MAX_MINUTES) {
            return "Minutes must be 0-" + MAX_MINUTES + ".";
        }
        if (script.every() == 0 && script.limit() > 0) {
            return "A time limit is only for a script that repeats.";
        }
        // An empty folder counts as no folder. Path.of throws a RuntimeException for a string the
        // file system cannot parse, which is reported as an invalid path.
        if (script.folder() != null && !script.folder().isEmpty()) {
            try {
                if (!Path.of(script.folder()).isAbsolute()) {
                    return "The working folder must be a full path.";
                }
            } catch (RuntimeException nope) {
                return "The working folder is not a valid path.";
            }
        }
        return null;
    }

    /** Whether a line of text may stand as a script's description. */
    public static boolean aboutOk(String text) {
        return ScriptList.aboutOk(text);
    }

    /**
     * A missing value gives 0. A value outside 0-MAX_MINUTES gives -1 so that validation fails;
     * for example, 2000 gives -1.
     */
    private static int minutes(Long value) {
        return value == null ? 0
                : value < 0 || value > MAX_MINUTES ? -1 : value.intValue();
    }

    public synchronized List<Script> list() {
        // A snapshot, so callers can't change the book through it.
        return List.copyOf(scripts);
    }

    public synchronized Script find(int id) {
        for (Script script : scripts) {
            if (script.id() == id) {
                return script;
            }
        }
        return null;
    }

    /** Add a script, off, under the lowest free number. */
    public synchronized Script add(String alias, List<String> command, String folder) throws IOException {
        if (scripts.size() >= MAX_SCRIPTS) {
            throw new IllegalArgumentException("At most " + MAX_SCRIPTS + " scripts.");
        }
        // Takes the lowest unused number: with ids 1, 2 and 4 the new script gets 3.
        int id = 1;
        while (find(id) != null) {
            id++;
        }
        // A new script starts off, without phone control and without running at start.
        Script script = new Script(id, alias, command, blankToNull(folder), false, false);
        check(script);
        scripts.add(script);
        // Clears leftovers so a reused number never inherits start settings or a place in the
        // order.
        starts.remove(id);
        // Integer.valueOf makes this remove by value, since remove(int) would remove by index.
        order.remove(Integer.valueOf(id));
        order.add(id);
        save();
        return script;
    }

    public synchronized Script edit(int id, String alias, List<String> command, String folder) throws IOException {
        // need throws IllegalArgumentException for an unknown id before anything changes.
        Script old = need(id);
        // Phone control is kept only while the command and the folder stay the same.
        boolean sameThing = old.command().equals(command)
                && Objects.equals(old.folder(), blankToNull(folder));
        // The new script keeps on, about, every, limit and boot. Start settings in starts are not
        // touched here.
        Script updated = new Script(id, alias, command, blankToNull(folder),
                old.on(), old.allowPhone() && sameThing, old.about(),
                old.every(), old.limit(), old.boot());
        // Validated before replace, so a rejected edit leaves the book and file unchanged.
        check(updated);
        replace(updated);
        return updated;
    }

    public synchronized Script setOn(int id, boolean on) throws IOException {
        // Not validated again, since only the on flag changes.
        Script script = need(id).withOn(on);
        replace(script);
        return script;
    }

    /** Whether this one runs at start. */
    public synchronized Script setBoot(int id, boolean boot) throws IOException {
        Script script = need(id);
        Script updated = script.withBoot(boot);
        // A script newly set to run at start goes to the end of the start order.
        if (boot && !script.boot()) {
            // Removes by value, not by index.
            order.remove(Integer.valueOf(id));
            order.add(id);
        }
        replace(updated);
        return updated;
    }

    public synchronized Start start(int id) {
        return starts.getOrDefault(id, Start.NONE);
    }

    /** The scripts that run at start, in start order. */
    public synchronized List<Script> startOrder() {
        // For example, with order [3, 1, 2] and boot set on 1 and 3, the result is [3, 1].
        List<Script> result = new ArrayList<>();
        for (int id : order) {
            Script script = find(id);
            if (script != null && script.boot()) {
                result.add(script);
            }
        }
        return result;
    }

    public synchronized void moveStart(int id, int to) throws IOException {
        // The ids of the scripts that run at start, in their current order.
        List<Integer> ids = new ArrayList<>(startOrder().stream().map(Script::id).toList());
        // need rejects an unknown id. A known script that doesn't run at start fails the remove
        // and gets its own message.
        if (!ids.remove(Integer.valueOf(need(id).id()))) {
            throw new IllegalArgumentException("Script " + id + " doesn't run at start.");
        }
        // to is clamped to 0..size. From [3, 1, 5], moving 5 to 0 gives [5, 3, 1], and to = 10
        // puts it last.
        ids.add(Math.max(0, Math.min(to, ids.size())), id);
        // The starts go first in their new order; the rest keep their order after them.
        List<Integer> rest = new ArrayList<>(order);
        // rest keeps the ids that don't run at start, in their old relative order.
        rest.removeAll(ids);
        order.clear();
        order.addAll(ids);
        order.addAll(rest);
        save();
    }

    /** How many seconds to wait before starting this one, keeping whether it
     *  waits for the one before it to finish. */
    public synchronized void setStartWait(int id, int seconds) throws IOException {
        // Passes along the current finishes flag, so only the wait changes.
        setStartWait(id, seconds, start(id).finishes());
    }

    public synchronized void setStartWait(int id, int seconds, boolean finishes) throws IOException {
        need(id);
        // Checked after need, so an unknown id reports that first.
        if (seconds < 0 || seconds > MAX_WAIT) {
            throw new IllegalArgumentException("The wait must be 0-" + MAX_WAIT + " seconds.");
        }
        Start start = start(id);
        // Keeps the approval, noAsk and check parts as they were.
        starts.put(id, new Start(seconds, start.approved(), start.noAsk(), finishes, start.parts()));
        save();
    }

    /** Records the approval of this script's start, stamped from what was looked at. */
    public synchronized void approve(int id, boolean noAsk, StartCheck.Look look) throws IOException {
        need(id);
        Start start = start(id);
        // Replaces the stamp and parts with those from look, and keeps the wait and the finishes
        // flag.
        starts.put(id, new Start(start.delay(), StartCheck.stamp(look), noAsk,
                start.finishes(), look.stored()));
        save();
    }

    /** Replaces a legacy approval with a current one, keeping its noAsk. */
    public synchronized void upgrade(int id, StartCheck.Look look) throws IOException {
        // No id check here; approve runs need when it is called.
        Start start = start(id);
        if (StartCheck.legacy(start.approved())) {
            approve(id, start.noAsk(), look);
        }
    }

    /** What this one is for and how often it runs by itself. */
    public synchronized Script setRun(int id, String about, int every, int limit) throws IOException {
        // A blank description becomes null, and limit is forced to 0 when every is 0. For example,
        // setRun(id, "x", 0, 30) stores limit 0 and passes validation.
        Script script = need(id).withRun(blankToNull(about), every, every == 0 ? 0 : limit);
        check(script);
        replace(script);
        return script;
    }

    public synchronized Script setAllowPhone(int id, boolean allowPhone) throws IOException {
        // Not validated again, since only the phone flag changes.
        Script script = need(id).withAllowPhone(allowPhone);
        replace(script);
        return script;
    }

    public synchronized void remove(int id) throws IOException {
        // need throws before anything is removed. The start settings and order entry go too, so
        // the number can later be reused cleanly.
        scripts.remove(need(id));
        starts.remove(id);
        order.remove(Integer.valueOf(id));
        save();
    }

    /** Takes phone control away from every script. */
    public synchronized void revokePhone() throws IOException {
        // Tracks whether anything changed so the file is rewritten only when needed.
        boolean changed = false;
        for (int i = 0; i < scripts.size(); i++) {
            Script script = scripts.get(i);
            if (script.allowPhone()) {
                scripts.set(i, script.withAllowPhone(false));
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    public synchronized boolean phoneEdits() {
        return phoneEdits;
    }

    public synchronized void setPhoneEdits(boolean on) throws IOException {
        // Written at once. save stores the flag only when it is true.
        phoneEdits = on;
        save();
    }

    /** Resolve a phone's script requests against what is here, in one piece or not
     *  at all. Every entry is checked before anything is written, and the first
     *  one that fails turns the whole lot away. A new entry numbers itself the way
     *  {@code add} does. */
    public synchronized List<Script> applySpecs(List<ScriptSpec> plan, boolean checkOnly) throws IOException {
        // after is a working copy and scripts stays untouched until every entry passes, so any
        // exception leaves the book as it was. With checkOnly the results are computed but nothing
        // is stored.
        List<Script> after = new ArrayList<>(scripts);
        List<Script> changed = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            ScriptSpec spec = plan.get(i);
            // With several entries, messages get a prefix such as "entry 2: ". A single entry gets
            // none.
            String at = plan.size() == 1 ? "" : "entry " + (i + 1) + ": ";
            String failure = spec.problem();
            Script existing = null;
            // Searches after, not scripts, so an entry can name a script that an earlier entry in
            // the same plan added or changed.
            for (Script candidate : after) {
                if (candidate.id() == spec.number()) {
                    existing = candidate;
                }
            }
            // Every entry, an add included, names an existing script; an add
            // copies its command and folder.
            if (failure == null && existing == null) {
                failure = "There is no script " + spec.number() + " on this PC.";
            }
            if (failure != null) {
                throw new IllegalArgumentException(at + failure);
            }
            Script result;
            // The new script copies only the command and folder of the named one. It starts off,
            // without phone control and without running at start.
            if (spec.op() == ScriptSpec.Op.ADD) {
                if (after.size() >= MAX_SCRIPTS) {
                    throw new IllegalArgumentException(at + "At most " + MAX_SCRIPTS + " scripts.");
                }
                // The lowest number free in the working copy, counting scripts added earlier in
                // the plan.
                int id = 1;
                while (has(after, id)) {
                    id++;
                }
                // A missing every or limit means 0.
                int every = spec.every() == null ? 0 : spec.every();
                result = new Script(id, spec.name(), existing.command(),
                        existing.folder(), false, false, spec.about(), every,
                        spec.limit() == null ? 0 : spec.limit(), false);
                after.add(result);
            } else {
                // Missing fields keep the existing values. If limit is missing and every ends at
                // 0, limit becomes 0; for example, existing every 10 with limit 5 and spec every 0
                // gives limit 0.
                int every = spec.every() == null ? existing.every() : spec.every();
                int limit = spec.limit() != null ? spec.limit()
                        : (every == 0 ? 0 : existing.limit());
                result = new Script(existing.id(),
                        spec.name() == null ? existing.alias() : spec.name(),
                        existing.command(), existing.folder(), existing.on(),
                        existing.allowPhone(), spec.about() == null ? existing.about() : spec.about(),
                        every, limit, existing.boot());
                // Ids are unique in after, so indexOf finds exactly this record.
                after.set(after.indexOf(existing), result);
            }
            // The built script is checked again with the same rules as add and edit.
            String shape = problem(result);
            if (shape != null) {
                throw new IllegalArgumentException(at + shape);
            }
            // Results are collected in plan order and returned whether or not they are stored.
            changed.add(result);
        }
        if (!checkOnly) {
            scripts.clear();
            scripts.addAll(after);
            // Only ids added by this plan are missing from order. They get fresh start settings
            // and go to the end.
            for (Script script : after) {
                if (!order.contains(script.id())) {
                    // A new number starts without any start settings.
                    starts.remove(script.id());
                    order.add(script.id());
                }
            }
            save();
        }
        return changed;
    }

    private static boolean has(List<Script> from, int id) {
        return from.stream().anyMatch(script -> script.id() == id);
    }

    public synchronized boolean anyPhoneControl() {
        return scripts.stream().anyMatch(Script::allowPhone);
    }

    /**
     * Strips outer spaces, so " /opt/x " becomes "/opt/x" and "  " becomes null.
     */
    private static String blankToNull(String folder) {
        return folder == null || folder.isBlank() ? null : folder.strip();
    }

    /**
     * Turns a validation message into an IllegalArgumentException.
     */
    private static void check(Script script) {
        String problem = problem(script);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
    }

    private Script need(int id) {
        Script script = find(id);
        if (script == null) {
            throw new IllegalArgumentException("No script " + id + ".");
        }
        return script;
    }

    /**
     * Matches by id and then saves, even when no script matched.
     */
    private void replace(Script updated) throws IOException {
        for (int i = 0; i < scripts.size(); i++) {
            if (scripts.get(i).id() == updated.id()) {
                scripts.set(i, updated);
            }
        }
        save();
    }

    public static final String CHECKS = "script-checks.json";
    /** The waitFor value for waiting until the script before has finished. */
    static final String FINISHES = "finishes";

    /**
     * A missing file gives an empty map. Bad contents also give an empty map but, unlike the main
     * file, are not moved aside. A later entry with the same id overwrites an earlier one.
     */
    private static Map<Integer, String> readChecks(Path file) throws IOException {
        Map<Integer, String> parts = new HashMap<>();
        if (!Files.exists(file)) {
            return parts;
        }
        try {
            Map<String, Object> root = Json.parseObject(AtomicFiles.readString(file));
            List<?> loaded = Json.list(root, "checks");
            for (Object item : loaded == null ? List.of() : loaded) {
                Long id = Json.lng(item, "id");
                String record = Json.str(item, "parts");
                if (id != null && record != null && id >= ScriptControl.MIN_ID && id <= ScriptControl.MAX_ID) {
                    parts.put(id.intValue(), record);
                }
            }
        } catch (JsonException | IllegalArgumentException bad) {
            parts.clear();
        }
        return parts;
    }

    private void saveChecks() throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Script script : scripts) {
            // Only scripts still in the list are written, so the parts of removed scripts drop out
            // here.
            String parts = start(script.id()).parts();
            if (parts != null) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", (long) script.id());
                item.put("parts", parts);
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            // With no parts left, the file is deleted rather than written empty.
            Files.deleteIfExists(checks);
            return;
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("checks", items);
        AtomicFiles.writeString(checks, Json.write(root));
    }

    private void save() throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Script script : scripts) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", (long) script.id());
            item.put("alias", script.alias());
            item.put("command", new ArrayList<Object>(script.command()));
            if (script.folder() != null) {
                item.put("folder", script.folder());
            }
            item.put("on", script.on());
            item.put("allowPhone", script.allowPhone());
            if (script.about() != null) {
                item.put("about", script.about());
            }
            item.put("every", (long) script.every());
            item.put("limit", (long) script.limit());
            item.put("boot", script.boot());
            Start start = start(script.id());
            // A zero wait is left out, and open reads a missing wait as 0.
            if (start.delay() > 0) {
                item.put("wait", (long) start.delay());
            }
            if (start.finishes()) {
                item.put("waitFor", FINISHES);
            }
            // noAsk is written only with an approval, matching open, which keeps noAsk only for a
            // known approval.
            if (start.approved() != null) {
                item.put("approved", start.approved());
                item.put("noAsk", start.noAsk());
            }
            items.add(item);
        }
        // The check parts are kept in their own file.
        saveChecks();
        // phoneEdits is written only when true, and open reads its absence as false.
        Map<String, Object> root = new LinkedHashMap<>();
        if (phoneEdits) {
            root.put("phoneEdits", true);
        }
        root.put("scripts", items);
        // Ids are written as longs, which open's Long check reads back.
        root.put("startOrder", new ArrayList<Object>(order.stream().map(Integer::longValue).toList()));
        AtomicFiles.writeString(file, Json.write(root));
    }
}
