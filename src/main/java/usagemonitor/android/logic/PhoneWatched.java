package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.scripts.ScriptList;

/**
 * The computer's watched scripts as the phone shows them: name, state
 * and when each last ran. The phone only reads them.
 */
public final class PhoneWatched {
    public static final String TITLE = "Watched on your computer";
    public static final String INFO = "Shown because you chose them on the computer (Scripts, Watched on this PC, Show on phone). This phone sees only the name you gave each one, whether it is running and when it last ran. It can't turn them on or off.";

    private PhoneWatched() {
    }

    /**
     * The watched scripts as phone rows, in the list's order. A null list
     * yields no rows.
     */
    public static List<PhoneWatched.Row> rows(ScriptList list, long now) {
        List<PhoneWatched.Row> out = new ArrayList<>();
        // A null list gives an empty list that can still be added to.
        if (list == null) return out;
        for (var w : list.watched)
            out.add(new PhoneWatched.Row(w.label(), stateText(w.state()), tone(w.state()),
                    lastRun(w.lastRun(), now)));
        return out;
    }

    /** The state code in words; unknown codes read as "Unknown". */
    public static String stateText(String state) {
        // A null state throws; any unlisted code reads "Unknown".
        return switch (state) {
            case "run" -> "Running";
            case "ready" -> "Ready";
            case "queued" -> "Queued";
            case "off" -> "Turned off";
            case "missing" -> "Not found";
            case "stopped" -> "Not running";
            default -> "Unknown";
        };
    }

    public enum Tone { GOOD, WARN, BAD, QUIET }

    /**
     * Only run, off and missing carry a tone. Ready, queued, stopped and unknown codes stay QUIET.
     */
    static Tone tone(String state) {
        return switch (state) {
            case "run" -> Tone.GOOD;
            case "off" -> Tone.WARN;
            case "missing" -> Tone.BAD;
            default -> Tone.QUIET;
        };
    }

    /** How long ago the script last ran, in words; empty when it never did. */
    static String lastRun(Long at, long now) {
        if (at == null) return "";
        // Anything under a minute, including a run time ahead of the local clock, reads "just
        // now". Example: 45 s ago reads "last ran just now".
        long ago = now - at;
        return ago < 60_000 ? "last ran just now"
                : "last ran " + PhoneFormat.duration(ago) + " ago";
    }

    public record Row(String label, String stateText, Tone tone, String lastRun) {
        /** The row as one spoken sentence; the tone is left out. */
        public String spoken() {
            return label + ", " + stateText
                    + (lastRun.isEmpty() ? "" : ", " + lastRun);
        }
    }
}
