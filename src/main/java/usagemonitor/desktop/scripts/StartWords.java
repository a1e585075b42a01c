/*
 * Holds the wording for scripts that run when the app starts, as fixed strings plus small static
 * builders that splice in names, seconds, comparison results and launch failures. The builders
 * over StartCheck's Hold and Difference turn one comparison outcome into an audit phrase, a dialog
 * banner, a startup-list line or a short held reason. failNoun reduces a process-launch error
 * message to one of four short reasons, which auditFailed and onFailed then prefix. all() gathers
 * the constants and sample outputs of several builders into one list. There is no state, and
 * nothing here needs calling in any order.
 */
package usagemonitor.desktop.scripts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StartWords {
    private StartWords() {
    }

    public static final String SWITCH = "Run when Stintmon starts";
    public static final String SWITCH_HELP = "Runs this automatically each time Stintmon opens, including when you sign in to Windows if 'Start with Windows' is on. Only turn this on for programs you trust.";

    public static final String CONFIRM_TITLE = "Run this automatically?";
    public static final String CONFIRM_LEAD = "Stintmon will run:";
    public static final String PROGRAM = "Program:";
    public static final String ARGUMENTS = "Arguments:";
    public static final String FOLDER = "Folder:";
    public static final String NO_ARGUMENTS = "(none)";
    public static final String CONFIRM_TAIL = "It runs with your Windows account's permissions each time Stintmon starts. Stintmon doesn't review programs you add, and you're responsible for what they do.";
    public static final String RUN = "Run automatically";
    public static final String CANCEL = "Cancel";
    public static final String NO_ASK = "Don't ask again for this script";

    public static final String CHANGED = "This script changed since you approved it. Check it before it runs automatically.";
    public static final String CHECK = "Check it…";
    public static final String CHANGED_WHILE_OPEN = "This script changed while this window was open. Check it again before it runs.";
    public static final String CHECK_AGAIN = "Check this script again before it runs.";

    public static final String LIST_TITLE = "Run these automatically?";
    public static final String SELECT_ALL = "Select all";
    public static final String NO_ASK_LIST = "Don't ask again for selected scripts unless they change";
    public static final String RUN_SELECTED = "Run selected";
    public static final String LIST_TAIL = "They run with your Windows account's permissions each time Stintmon starts. Stintmon doesn't review programs you add, and you're responsible for what they do.";

    public static final String TRAY = "Skip remaining startup scripts this time";
    public static final String FOOTER = "Scripts and programs you add run on this PC with your permissions. We don't review them.";

    public static final String ORDER_HEAD = "When Stintmon opens";
    public static final String ORDER_SUB = "Runs top to bottom · drag to change the order";
    public static final String RIGHT_AWAY = "Right away";

    public static final String SHIFT = "Hold Shift while Stintmon opens to skip these once.";
    public static final String SKIPPED = "Startup scripts skipped this time.";
    public static final String SKIPPED_REST = "Skipped the rest. Scripts already running keep running; stop them on the Scripts page.";

    public static final String CHIP = "Runs when Stintmon starts";

    public static final String AUDIT_ON = "set to run when Stintmon starts";
    public static final String AUDIT_OFF = "no longer runs when Stintmon starts";
    public static final String AUDIT_STARTED = "started when Stintmon started";
    /**
     * Builds the audit phrase for a script started without its wait being met. A null after drops
     * the "right after" clause, and a null waitsFor falls back to a generic phrase. For example,
     * ("A", "B") gives "started when Stintmon started, right after A, without waiting: B didn't
     * run".
     */
    public static String startedUnwaited(String after, String waitsFor) {
        return AUDIT_STARTED + (after == null ? "" : ", right after " + after)
                + ", without waiting: " + (waitsFor == null ? "the script it waits for" : waitsFor)
                + " didn't run";
    }

    public static final String LIMIT_STOPS = "A script that reaches its time limit is stopped.";
    public static final String KEEPS_RUNNING = "The one before keeps running.";

    /**
     * The first sentence is fixed, and limitStops only chooses which closing sentence follows it.
     */
    public static String finishHint(boolean limitStops) {
        return "If the one before is still running after 10 minutes, or after its own time limit, this one starts anyway. "
                + (limitStops ? LIMIT_STOPS : KEEPS_RUNNING);
    }

    public static final String CHECK_LIMIT = "Stintmon notices changes to the program and the files named on its command line. It doesn't notice changes to files those load, like imports or settings files.";

    public static final boolean CHECK_DRAFTS_CLEARED = true;

    /**
     * Adds one clause per non-empty list, always in the order changed, size or date, missing,
     * compared differently, online-only, and joins them with "; ". The changed clause depends on
     * known() alone, so it can appear even when its file list is empty. When nothing applies, the
     * result is the empty string.
     */
    public static String auditFound(StartCheck.Difference difference) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (difference.known()) parts.add(named(CHANGED_SINCE, difference.changed()));
        if (!difference.differs().isEmpty()) parts.add(named(DIFFERS_SINCE, difference.differs()));
        if (!difference.missing().isEmpty()) parts.add(named(MISSING_SINCE, difference.missing()));
        if (!difference.unlike().isEmpty()) parts.add(named(UNLIKE_SINCE, difference.unlike()));
        if (!difference.online().isEmpty()) parts.add(named("not compared, in an online-only folder", difference.online()));
        return String.join("; ", parts);
    }

    /**
     * Empty file names are dropped before joining, and if none remain only the label is returned.
     * For example, files ["", "a.py", "b.py"] give "label: a.py, b.py", and [""] gives just
     * "label".
     */
    private static String named(String label, java.util.List<String> files) {
        String joined = String.join(", ", files.stream().filter(file -> !file.isEmpty()).toList());
        return joined.isEmpty() ? label : label + ": " + joined;
    }

    private static final String CHANGED_SINCE = "changed since it was approved";
    private static final String DIFFERS_SINCE = "size or date differs since it was approved";
    private static final String MISSING_SINCE = "missing or couldn't be read";
    private static final String UNLIKE_SINCE = "compared differently since it was approved";
    private static final String NOT_APPROVED = "not approved on this PC";

    /**
     * The switch has no default branch, so each Hold constant needs its own case. A new Hold value
     * therefore needs a branch here, in banner and in listLine before this class compiles.
     */
    public static String held(StartCheck.Hold hold) {
        return switch (hold) {
            case CHANGED -> CHANGED_SINCE;
            case DIFFERS -> "a file's size or date differs since it was approved";
            case MISSING -> "a file it uses is missing or couldn't be read";
            case UNLIKE -> "a file it uses can't be compared as before";
            case AGAIN -> "needs checking again";
            case NOT_APPROVED -> NOT_APPROVED;
        };
    }

    /**
     * Uses exactly the same wording as held, so changing held also changes the skip message.
     */
    public static String runSkipped(StartCheck.Hold hold) {
        return held(hold);
    }

    public static final String FILE_MISSING = "A file this script uses is missing or couldn't be read since you approved it. Check it before it runs automatically.";
    public static final String BIG_DIFFERS = "A large file this script uses has a different size or date since you approved it. Check it before it runs automatically.";
    public static final String SIZE_DIFFERS = "Size or date differs (too big to compare)";
    public static final String LIST_MISSING = "A file it uses is missing or couldn't be read.";

    /**
     * Picks the full-sentence banner that asks the user to check or approve the script again, one
     * per Hold value.
     */
    public static String banner(StartCheck.Difference difference) {
        return switch (difference.hold()) {
            case CHANGED -> CHANGED;
            case MISSING -> FILE_MISSING;
            case DIFFERS -> BIG_DIFFERS;
            case AGAIN -> CHECK_AGAIN;
            case NOT_APPROVED -> APPROVE_AGAIN;
            case UNLIKE -> UNLIKE;
        };
    }

    /** One line per held script in the startup list; for size or date differences, one line per file. */
    public static String listLine(StartCheck.Difference difference) {
        // Only the DIFFERS case depends on the file list. It gives one line per entry in
        // differs(), joined with newlines, and an empty list yields the empty string. For example,
        // ["big.bin", "x.dat"] gives "big.bin · Size or date differs (too big to compare)" and the
        // same for x.dat on a second line.
        return switch (difference.hold()) {
            case CHANGED -> CHANGED;
            case DIFFERS -> String.join("\n", difference.differs().stream()
                    .map(file -> notCompared(file, SIZE_DIFFERS)).toList());
            case MISSING -> LIST_MISSING;
            case UNLIKE -> LIST_UNLIKE;
            case AGAIN -> CHECK_AGAIN;
            case NOT_APPROVED -> APPROVE_AGAIN;
        };
    }

    public static final String UNLIKE = "A file this script uses can't be compared the same way as when you approved it. Check it before it runs automatically.";
    public static final String LIST_UNLIKE = "Can't be compared as before";
    public static final String APPROVE_AGAIN = "Approve this script again before it runs automatically.";
    public static final String COMPARE_AGAIN = "Compare again";
    public static String comparedAt(String when) {
        return "Compared at " + when;
    }

    public static final String TOO_BIG = "Too big to compare (over 50 MB)";
    public static final String NOT_COMPARED_NETWORK = "Not compared: on the network or the web";
    public static final String NOT_COMPARED_LINK = "Not compared: reached through a link";
    public static final String NOT_COMPARED_ONLINE = "Not compared: online-only file";
    public static final String NOT_COMPARED_FOLDER = "Not compared: online-only folder";
    public static final String NOT_COMPARED_SPECIAL = "Not compared: special file";

    /**
     * Joins the name and reason with a middle dot. For example, ("a.py", TOO_BIG) gives "a.py ·
     * Too big to compare (over 50 MB)".
     */
    public static String notCompared(String name, String reason) {
        return name + " · " + reason;
    }

    public static final String PHONE_CHANGED = "This script changed. Approve it on the computer first.";
    public static final String PHONE_NOT_APPROVED = "This script isn't approved on the computer yet.";
    public static final String PHONE_MISSING = "A file this script uses is missing or couldn't be read. Check it on the computer.";
    public static final String PHONE_DIFFERS = "A file this script uses differs. Check it on the computer.";
    public static final String PHONE_UNLIKE = "A file this script uses can't be compared as before. Check it on the computer.";
    public static final String PHONE_AGAIN = "Check this script on the computer.";

    public static final boolean QUEUE_DRAFTS_CLEARED = true;

    public static String auditFailed(String reason) {
        return "didn't start when Stintmon started: " + failNoun(reason);
    }

    public static final String ON_FAILED = "turned on, but didn't start: ";
    public static String onFailed(String reason) {
        return ON_FAILED + failNoun(reason);
    }

    /**
     * The whole reason must match. An optional prefix ending in ": " comes first, then
     * "CreateProcess error=", the digits, and ", " followed by anything. Allowing at most nine
     * digits keeps Integer.parseInt below the int limit, so it cannot throw here.
     */
    private static final Pattern ERROR = Pattern.compile("(?:.*: )?CreateProcess error=(\\d{1,9}), .*");
    private static String failNoun(String reason) {
        // A null reason is matched as the empty string. That fails the pattern, so
        // auditFailed(null) and onFailed(null) in all() safely yield "other error".
        Matcher matcher = ERROR.matcher(reason == null ? "" : reason);
        // Anything that does not match gets code 0, which falls to the default branch. For
        // example, "x: CreateProcess error=5, y" gives code 5 and "access denied", while "error=5"
        // alone gives "other error".
        int code = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
        return switch (code) {
            case 2, 3 -> NOT_FOUND;
            case 5 -> DENIED;
            case 193, 216 -> NOT_A_PROGRAM;
            default -> OTHER_ERROR;
        };
    }

    public static final String NOT_FOUND = "file not found";
    public static final String DENIED = "access denied";
    public static final String NOT_A_PROGRAM = "Windows can't run this file type";
    public static final String OTHER_ERROR = "other error";
    /**
     * Lists the four nouns failNoun can return, in the order its switch checks them.
     */
    public static final java.util.List<String> REASONS = java.util.List.of(
            NOT_FOUND, DENIED, NOT_A_PROGRAM, OTHER_ERROR);

    /**
     * This two-argument form always describes a delay after the other script starts.
     */
    public static String after(int seconds, String other) {
        return seconds + " s after " + other + " starts";
    }

    /**
     * whenClosed chooses the verb. For example, (30, "Build", true) gives "30 s after Build
     * finishes", and false gives "30 s after Build starts".
     */
    public static String after(int seconds, String other, boolean whenClosed) {
        return seconds + " s after " + other + (whenClosed ? " finishes" : " starts");
    }

    public static final java.util.List<Integer> WAITS = java.util.List.of(0, 5, 10, 30, 60, 120);

    public static String failed(String name) {
        return name + " didn't start when Stintmon opened. See its log on the Scripts page.";
    }

    public static String needsAdmin(String name) {
        return name + " didn't start: it needs administrator rights, and Stintmon never asks for them.";
    }

    /** Every string on these panels. */
    public static java.util.List<String> all() {
        // The builders are called with sample arguments so their wording appears in the list.
        // startedUnwaited and finishHint are each called twice so that both branches are included,
        // and the auditFound sample fills every list so each clause is present. held is called
        // once per Hold value.
        return java.util.List.of(
                SWITCH, SWITCH_HELP, CONFIRM_TITLE, CONFIRM_LEAD, PROGRAM, ARGUMENTS, FOLDER, NO_ARGUMENTS, CONFIRM_TAIL,
                RUN, CANCEL, NO_ASK, CHANGED, CHECK,
                CHANGED_WHILE_OPEN, CHECK_AGAIN, LIST_TITLE, SELECT_ALL,
                NO_ASK_LIST, RUN_SELECTED, LIST_TAIL, TRAY, FOOTER,
                ORDER_HEAD, ORDER_SUB, RIGHT_AWAY,
                startedUnwaited(null, null), startedUnwaited("x", "y"),
                SHIFT, SKIPPED, SKIPPED_REST, CHIP, AUDIT_ON, AUDIT_OFF,
                AUDIT_STARTED, LIMIT_STOPS, KEEPS_RUNNING, finishHint(false), finishHint(true), CHECK_LIMIT,
                auditFailed(null), onFailed(null), NOT_FOUND, DENIED, NOT_A_PROGRAM, OTHER_ERROR,
                auditFound(new StartCheck.Difference(true, java.util.List.of("x.py"), java.util.List.of("y.py"),
                        java.util.List.of("z.bin"), java.util.List.of("w"), java.util.List.of("v"))),
                held(StartCheck.Hold.CHANGED), held(StartCheck.Hold.NOT_APPROVED),
                held(StartCheck.Hold.MISSING), held(StartCheck.Hold.DIFFERS), held(StartCheck.Hold.UNLIKE), held(StartCheck.Hold.AGAIN),
                COMPARE_AGAIN, comparedAt("x"), TOO_BIG,
                NOT_COMPARED_NETWORK, NOT_COMPARED_LINK, PHONE_CHANGED, PHONE_NOT_APPROVED, PHONE_MISSING, PHONE_DIFFERS,
                FILE_MISSING, BIG_DIFFERS, LIST_MISSING, SIZE_DIFFERS, UNLIKE, LIST_UNLIKE, APPROVE_AGAIN,
                NOT_COMPARED_ONLINE, NOT_COMPARED_FOLDER, NOT_COMPARED_SPECIAL,
                PHONE_UNLIKE, PHONE_AGAIN
        );
    }
}
