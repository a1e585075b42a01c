package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.payload.SessionDetail;

/**
 * What the phone shows about one session's details, and what it says when
 * they are missing.
 */
public final class PhoneSessionDetail {
    /** Said for what the computer keeps to itself. */
    public static final String NOT_SHARED = "Stays on your computer";

    /** Said where the computer chose not to share a value. */
    public static final String HIDDEN = "Hidden on your computer";

    /** The label for what the session is working on. */
    public static final String WORKING_ON = "Working on";

    /** The label for the files the session used recently. */
    public static final String FILES = "Files used recently";

    /** Missing details are said rather than left out. */
    public static final boolean MISSING_ON = true;

    /** How long after its last change an open session may still bring details. */
    public static final long RECENT_MS = 600_000;

    private PhoneSessionDetail() {
    }

    /** Whether screenshots are blocked: while not in recents and any session has details. */
    public static boolean blockScreenshots(PhoneView view, boolean inRecents) {
        // Blocked only outside recents, and only when some session carries details.
        return !inRecents && any(view);
    }

    public static String missing(SessionDetail detail, Boolean sharing, boolean trying) {
        // Only an explicit false means sharing is off. Null means not known and falls through to
        // the other wording.
        if (detail == null) return Boolean.FALSE.equals(sharing)
                ? "Session details stay on your computer. To see them here, turn on Share session details with my phone in Stintmon on your computer."
                : trying ? "No details came for this session yet."
                        : "No details came from the computer for this session.";
        // A breakdown with a total of 0 or less counts as missing.
        if (detail.spent == null || detail.spent.total() <= 0) return trying
                ? "No token breakdown for this session yet." : "No token breakdown for this session.";
        // Null means nothing is missing.
        return null;
    }

    /**
     * Whether a missing detail could still arrive: always, unless the session
     * is in state "o" and hasn't changed within {@link #RECENT_MS}.
     */
    public static boolean mayStillCome(String state, Long mtime, long now) {
        // Any state other than "o", null included, may still bring details.
        if (!"o".equals(state)) return true;
        // A null mtime means no. Changed 9 minutes ago may still come, and 10 minutes ago may not.
        return mtime != null && now - mtime < RECENT_MS;
    }

    /** Whether any session in the view has details. */
    public static boolean any(PhoneView view) {
        for (PhoneView.AccountRow account : view.accounts) {
            for (PhoneView.Group group : account.groups) {
                for (PhoneView.SessionRow session : group.sessions) {
                    if (session.detail != null) return true;
                }
            }
        }
        return false;
    }

    /** What the session is working on. */
    public static String workingOn(SessionDetail detail) {
        return detail.workingOn;
    }

    /** The detail page for one session: labelled fields, in order. */
    public static List<Line> lines(SessionDetail detail, long now) {
        List<Line> out = new ArrayList<>();
        if (detail.task != null) out.add(new Line("Current task", detail.task));
        // Zero tasks gives no line. Otherwise it reads like "2 of 5 done".
        if (detail.of > 0) out.add(new Line("Tasks", detail.done + " of " + detail.of + " done"));
        // Only when it differs from what the session is working on.
        if (detail.said != null && !detail.said.equals(detail.workingOn)) out.add(new Line("Last said", detail.said));
        // The project folder always has a line, hidden or not.
        out.add(new Line("Project folder", detail.project != null ? detail.project : "Hidden on your computer"));
        // Files always have a line too: hidden along with the folder when there are none.
        out.add(new Line("Files used recently", !detail.files.isEmpty() ? String.join(", ", detail.files)
                : detail.project == null ? "Hidden on your computer" : "None yet"));
        if (detail.active != null) out.add(new Line("Last active", ago(detail.active, now)));
        return out;
    }

    /** How long ago, in words. */
    static String ago(long when, long now) {
        long idle = now - when;
        // Under a minute, including a time in the future, reads "just now".
        return idle < 60_000 ? "just now" : PhoneFormat.duration(idle) + " ago";
    }

    /** One labelled value. */
    public record Line(String name, String value) {
    }
}
