package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.scripts.ScriptControl;
import usagemonitor.core.scripts.ScriptEdit;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.core.scripts.ScriptSpec;

/**
 * The phone's side of remote script control: the last list the computer shared,
 * and the scripts it asked to start or stop but hasn't confirmed yet.
 * The computer stays the one that decides: the state a row shows is the one the
 * computer reported, and a request the computer never answers is forgotten
 * rather than invented as a change that happened.
 */
public final class PhoneScripts {
    /** How long a request may go unanswered before the row says so and lets go. */
    public static final long ANSWER_MS = 10_000;

    /** Said when a request went unanswered too long. */
    public static final String NO_ANSWER = "No answer from the computer. Try again when it's connected.";

    /** Why nothing moved when there was no link. */
    public static final String NOT_SENT = "Not connected to the computer, so nothing was sent.";

    /** Said when the computer turns editing off while a script is open for changing. */
    public static final String EDITS_TURNED_OFF = "Editing scripts from the phone was turned off on the computer,"
            + " so the change you were making was dropped.";

    /** There was nothing for Save to do. */
    public static final String NOTHING_CHANGED = "Nothing changed.";

    /** The wording a numeric field shows when what was typed isn't a minute count. */
    public static final String MINUTES = "Repeat and time limit are whole minutes, 0-1440, or empty to keep them.";

    /** The wording for a new script: it is made on the computer as a stopped copy. */
    public static final String COPY_ADDED =
            "Added on the computer as a stopped copy. To see it here, show it on the phone from the computer's Scripts page.";

    /** Said when an edit couldn't be sent for want of a direct link. */
    public static final String EDIT_NOT_SENT =
            "Not connected to the computer directly (Wi-Fi, USB or Bluetooth), so the change was not sent.";

    /** A relayed change is given much longer before it is said not to have arrived. */
    public static final long RELAY_ANSWER_MS = 90_000;

    /** The wording when a relayed change never showed back on the computer. */
    public static final String RELAY_NO_ANSWER = "No change seen on the computer through your relay."
            + " It may be off, or it may have refused the request (its script log says why).";

    /** Said when requests through the relay came too often. */
    public static final String RELAY_SLOW = "Asked too often through your relay. Wait a minute and try again.";

    /** Scripts through the relay is off on the computer. */
    public static final String RELAY_CLOSED = "Scripts through your relay is off on the computer, so nothing was sent."
            + " It can be turned on there, in the Phone link window.";

    private ScriptList list;
    /**
     * Keys of until, relayed and done stay within wanted's keys. list() trims them, and forget()
     * removes a script from all four.
     */
    private final Map<Integer, Boolean> wanted = new HashMap<>(); // script → the state asked for
    private final Map<Integer, Long> until = new HashMap<>();     // script → when to give up on it
    private final Set<Integer> relayed = new HashSet<>();         // asked through the relay, so slower
    /**
     * Scripts the computer answered DONE for, held until the list settles them.
     */
    private final Set<Integer> done = new HashSet<>();
    private String note; // the last unspoken sentence about a script that didn't follow
    /** Shown for a script that has no description. */
    public static final String NO_ABOUT = "No description yet. Add one on the computer:"
            + " Scripts, then the script's \"What it does\".";
    private int editing = -1; // the script whose settings are open for changing, or -1

    /** The computer shared a list, or stopped sharing: null closes the door on anything asked. */
    public synchronized void list(ScriptList list) {
        this.list = list;
        // This is checked before the null return, so a form closed by sharing stopping still
        // leaves its note.
        if (editing >= 0 && (list == null || !list.edits)) {
            editing = -1;
            note = EDITS_TURNED_OFF;
        }
        if (list == null) {
            wanted.clear();
            until.clear();
            relayed.clear();
            done.clear();
            return;
        }
        for (ScriptList.Item item : list.items) {
            Boolean want = wanted.get(item.number());
            // A finished run may already read as stopped, so want != running alone wouldn't settle
            // it. Done lets the next list end the request anyway.
            if (want != null && (want == item.running() || done.contains(item.number()))) {
                // It has settled (in the state asked for, or it ran and finished): nothing left to say.
                wanted.remove(item.number());
                until.remove(item.number());
            }
        }
        // Requests for scripts gone from the list are dropped, then the other maps are trimmed to
        // match.
        wanted.keySet().removeIf(number -> list.items.stream().noneMatch(item -> item.number() == number));
        until.keySet().retainAll(wanted.keySet());
        relayed.retainAll(wanted.keySet());
        done.retainAll(wanted.keySet());
    }

    /** One row's state was asked to become the given one; give up on it after a while. */
    public synchronized void asked(int script, boolean running, long now) {
        // A new request starts over. It gets the direct wait again, loses any relay or done mark,
        // and clears an older note.
        wanted.put(script, running);
        until.put(script, now + ANSWER_MS);
        relayed.remove(script);
        done.remove(script);
        note = null;
    }

    /** The request went through the relay, so it is given the relay's longer wait. */
    public synchronized void throughRelay(int script, long now) {
        // Only a request still pending gets the longer wait. One already forgotten, for example
        // after notSent, stays forgotten.
        if (wanted.containsKey(script)) {
            until.put(script, now + RELAY_ANSWER_MS);
            relayed.add(script);
        }
    }

    /**
     * The relay answered for the request itself: 107 leaves it waiting, 83 and 67
     * end it with their own note, anything else ends it as not sent.
     */
    public synchronized void relayAnswer(int script, int result) {
        // The request and its deadline are left as they are.
        if (result == 107) return;
        forget(script);
        note = result == 83 ? RELAY_SLOW
                : result == 67 ? RELAY_CLOSED : NOT_SENT;
    }

    /** Forget one request, whether it came true or proved false. */
    private void forget(int script) {
        wanted.remove(script);
        until.remove(script);
        relayed.remove(script);
        done.remove(script);
    }

    /** Sending the request failed outright: said rather than waited on. */
    public synchronized void notSent(int script) {
        forget(script);
        note = NOT_SENT;
    }

    /** The computer answered a request for one script. */
    public synchronized void answer(int script, ScriptControl.Result result) {
        if (result == ScriptControl.Result.DONE) {
            // A finish is held until the computer's list agrees with it.
            if (wanted.containsKey(script)) done.add(script);
            return;
        }
        forget(script);
        // For example "Backup: " followed by the result's text and a full stop.
        note = name(script) + ": " + result.text + ".";
    }

    /** True while the computer lets the phone change its scripts. */
    public synchronized boolean edits() {
        return list != null && list.edits;
    }

    /** Open a script's settings for changing, if the computer lets it and the script is known. */
    public synchronized boolean startEdit(int script) {
        // The script must be in the current list, and editing must be allowed.
        if (!edits() || list.items.stream().noneMatch(i -> i.number() == script)) return false;
        editing = script;
        return true;
    }

    /** The script whose settings are open for changing, or -1. */
    public synchronized int editing() {
        return editing;
    }

    /** Abandon what was being changed: the change was never sent, so there is nothing to undo. */
    public synchronized void cancelEdit() {
        editing = -1;
    }

    /**
     * The computer answered one Save. A saved one closes the form and is said
     * plainly, or as an added copy when {@code keep} is set; one that wasn't
     * saved says why.
     */
    public synchronized void edited(ScriptEdit.Answer answer, boolean keep) {
        if (answer.result() == ScriptEdit.Result.SAVED) {
            editing = -1;
            // keep only picks the wording. Either way the form closes.
            note = keep ? COPY_ADDED
                    : name(answer.number()) + ": saved on the computer.";
        } else {
            // The form stays open, with what was typed.
            note = name(answer.number()) + ": " + answer.result().text + ".";
        }
    }

    /** There was a script open for changing, but no link to send it over. */
    public synchronized void editNotSent() {
        note = EDIT_NOT_SENT;
    }

    /**
     * The change a filled-in card asks for: an edit to the row's script, or an
     * added copy of it. A card filled in wrongly throws with the sentence to show.
     */
    public static ScriptSpec spec(Row row, boolean adding, String alias, String about,
            String repeat, String timeout) {
        String newAlias = blank(alias);
        String newAbout = blank(about);
        Integer every = minutes(repeat);
        Integer after = minutes(timeout);
        ScriptSpec spec;
        if (adding) {
            spec = ScriptSpec.add(row.number(), newAlias, newAbout, every, after);
        } else {
            // Only changed fields, so "changed" means something here; one left empty
            // was kept as it was rather than cleared.
            spec = ScriptSpec.edit(row.number(),
                    newAlias == null || newAlias.equals(row.alias()) ? null : newAlias,
                    newAbout == null || newAbout.equals(row.about()) ? null : newAbout,
                    every, after);
            // Minutes aren't compared with the row, so any typed minutes count as a change.
            if (spec.name() == null && spec.about() == null
                    && every == null && after == null) {
                throw new IllegalArgumentException(NOTHING_CHANGED);
            }
        }
        // Checked for an added copy too, after the empty-edit check.
        String problem = spec.problem();
        if (problem != null) throw new IllegalArgumentException(problem);
        return spec;
    }

    /** A blank field is not a value: it never clears what is there. */
    private static String blank(String field) {
        // "  x " becomes "x". An empty or whitespace-only field becomes null.
        return field == null || field.isBlank() ? null : field.strip();
    }

    /** A field left blank is nothing to change; what was typed must mean minutes, at most a day. */
    private static Integer minutes(String field) {
        String text = blank(field);
        if (text == null) return null;
        try {
            int value = Integer.parseInt(text);
            // For example "90" gives 90, and "+5" gives 5 because parseInt accepts a sign. "1441",
            // "-5" and "1.5" all throw MINUTES.
            if (value >= 0 && value <= 1440) return value;
        } catch (NumberFormatException notANumber) {
            // Said for the value with the units, below.
        }
        throw new IllegalArgumentException(MINUTES);
    }

    /** Forget everything: the computer stopped sharing, or the link is gone. */
    public synchronized void clear() {
        list = null;
        editing = -1;
        wanted.clear();
        until.clear();
        relayed.clear();
        done.clear();
        note = null;
    }

    /** The last shared list, for opening a script's detail page. */
    public synchronized ScriptList shared() {
        return list;
    }

    /** The last unspoken sentence about a script, or null. */
    public synchronized String note() {
        return note;
    }

    /** The list as the phone shows it: the computer's state, overridden while a change is unanswered. */
    public synchronized List<Row> rows(long now) {
        List<Row> rows = new ArrayList<>();
        if (list == null) return rows;
        // Each deadline is capped at now plus its wait. If the clock is set back, a request still
        // gives up within one wait.
        until.replaceAll((number, when) -> Math.min(when,
                now + (relayed.contains(number) ? RELAY_ANSWER_MS : ANSWER_MS)));
        // The keys are copied because forget() removes from until during the loop.
        for (int number : List.copyOf(until.keySet())) {
            // Strictly after the deadline. At the deadline itself the request still waits, which
            // matches nextTimeout's +1.
            if (now > until.get(number)) {
                // When several expire together, the last one checked sets the note.
                note = relayed.contains(number) ? RELAY_NO_ANSWER : NO_ANSWER;
                forget(number);
            }
        }
        for (ScriptList.Item item : list.items) {
            Boolean want = wanted.get(item.number());
            // While a request is pending, the row shows the state asked for and is marked busy.
            rows.add(new Row(item.number(), item.alias(), stateText(item.state()),
                    want != null ? want : item.running(), want != null, item.about(),
                    runText(item, now)));
        }
        return rows;
    }

    /** The soonest moment a row could give up, so a wake-up can be scheduled for it. */
    public synchronized long nextTimeout() {
        long soonest = -1;
        // -1 when nothing is pending. Otherwise it is the first millisecond rows() gives up, for
        // example 5001 for a deadline of 5000.
        for (long when : until.values()) soonest = soonest < 0 ? when + 1 : Math.min(soonest, when + 1);
        return soonest;
    }

    /** The question asked before a script is turned on or off. */
    public static String confirmQuestion(String alias, boolean running) {
        return "Turn " + alias + (running ? " on" : " off") + " on your computer?";
    }

    public static String confirmDetail(boolean running) {
        return running ? "It starts on the computer, as if you switched it on there."
                : "It stops on the computer. A script that repeats lets a run in progress finish.";
    }

    /** The confirming button reads Turn on or Turn off, not OK. */
    public static String confirmButton(boolean running) {
        return running ? "Turn on" : "Turn off";
    }

    /** A row's details: what it is for, then what it's doing and how it last ran. */
    public static String details(Row row) {
        // A missing description reads as NO_ABOUT. The run line appears only when there is one.
        return (row.about() == null ? NO_ABOUT : row.about())
                + "\n\nNow: " + row.stateText() + "." + (row.run() == null ? "" : "\n" + row.run() + ".");
    }

    /** Only the scripts that are on or waiting on a request. */
    public static List<Row> running(List<Row> rows) {
        List<Row> running = new ArrayList<>();
        // Busy rows are kept even when the request was to turn the script off.
        for (Row row : rows) if (row.on() || row.busy()) running.add(row);
        return running;
    }

    /** How a run ended, said plainly: the computer only ever sends the code. */
    static String result(int code) {
        // 0 gives "OK", and 3 gives "ended with code 3".
        return code == 0 ? "OK" : "ended with code " + code;
    }

    /** When the script runs next and how it last ran, or null when there is nothing to say. */
    public static String runText(ScriptList.Item item, long now) {
        List<String> parts = new ArrayList<>();
        switch (item.state()) {
            case "wait" -> {
                // A next run already due reads "any moment" rather than a negative duration.
                if (item.next() != null) parts.add(item.next() <= now ? "Next run any moment"
                        : "Next run in " + PhoneFormat.duration(item.next() - now));
                // Lower case after the next-run part, since the parts are joined with a middle
                // dot.
                if (item.code() != null) parts.add((parts.isEmpty() ? "Last run " : "last run ") + result(item.code()));
            }
            case "run" -> {
                if (item.code() != null) parts.add("Last run " + result(item.code()));
            }
            case "end" -> {
                if (item.code() != null) parts.add(item.code() == 0 ? "Finished OK" : "Ended with code " + item.code());
            }
            default -> {
                // Stopped or failed to start: no run to tell of.
            }
        }
        // Null when there is nothing to tell.
        return parts.isEmpty() ? null : String.join(" \u00b7 ", parts);
    }

    /** A script's state in words. */
    public static String stateText(String state) {
        return switch (state) {
            case "run" -> "Running";
            case "wait" -> "On \u00b7 waiting for the next run";
            case "end" -> "Ended by itself";
            case "fail" -> "Could not start";
            // Any state not listed reads as Stopped.
            default -> "Stopped";
        };
    }

    private String name(int script) {
        if (list != null) {
            for (ScriptList.Item item : list.items) {
                if (item.number() == script) return item.alias();
            }
        }
        // Used when there is no list or the script isn't in it, for example "Script 7".
        return "Script " + script;
    }

    /** One row as the screen draws it. */
    public record Row(int number, String alias, String stateText, boolean on, boolean busy, String about,
            /** When the script runs next and how it last ran, or null when there is nothing to say. */
            String run) {
        /**
         * The shorter forms leave about and run null.
         */
        public Row(int number, String alias, String stateText, boolean on, boolean busy) {
            this(number, alias, stateText, on, busy, null);
        }

        public Row(int number, String alias, String stateText, boolean on, boolean busy, String about) {
            this(number, alias, stateText, on, busy, about, null);
        }
    }
}
