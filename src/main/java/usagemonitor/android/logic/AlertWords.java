package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * The words the recent-alerts and muting screens show, so the screens stay plain views.
 */
public final class AlertWords {
    private AlertWords() {}

    /** The name for the false-alarm action. */
    public static final String FALSE_ALARM = "False alarm";

    public static final String DONT_ALERT = "Don't alert me about this";

    /** The log's name for a marked alert. */
    public static final String MARKED = "Marked as a false alarm";

    public static final String UNDO = "Undo";

    public static final String CHOOSER_HEAD = "DON'T ALERT ME ABOUT THIS";
    public static final String MUTE_HEAD = "MUTE";
    public static final String FOR_HEAD = "FOR";

    /**
     * Same order as AlertBook.Length.
     */
    public static final List<String> LENGTHS = List.of("1 hour", "Today", "Always");
    public static final String CHOOSER_FOOT_PC =
            "You can undo it any time under Muted alerts in Settings > Notifications.";
    public static final String CHOOSER_FOOT_PHONE = "You can undo it any time under Muted alerts in Settings.";

    public static final String CANCEL = "Cancel";

    public static final String MUTE = "Mute";
    public static final String LIMIT_TYPE_NOTE =
            "Limit reached can be muted for a session or an account, but never always as a whole type.";

    public static final String RECENT_HEAD = "Recent";
    /**
     * The "50" and "7 days" here must track RECENT_MAX and KEEP_MS.
     */
    public static final String RECENT_NOTE_PC =
            "The latest 50 alerts from the last 7 days, kept on this PC through restarts. "
                    + "Delete all data clears them.";
    public static final String RECENT_NOTE_PHONE =
            "The latest 50 alerts from the last 7 days, kept on this phone through restarts. "
                    + "Delete all data clears them.";
    public static final String RECENT_NONE = "No alerts in the last 7 days.";

    public static final String MUTED_HEAD = "Muted alerts";
    public static final String MUTED_NOTE = "Every mute, so nothing stays hidden by accident.";
    public static final String MUTED_NONE = "Nothing is muted.";

    public static final String MARKS_HEAD = "Marked as false alarms";
    public static final String MARKS_NOTE_PC = "Each mark goes into the alerts log on this PC.";
    public static final String MARKS_NONE = "No alerts are marked.";

    /** A closing reassurance under a suggestion. */
    public static final String SUGGESTION_FOOT = "Nothing changes unless you change it.";

    // ---- the log ----

    /** An entry's headline: the name of its kind. */
    public static String head(AlertBook.Entry e) {
        return AlertBook.kindName(e.kind());
    }

    /**
     * Joins whichever of session, account and limit are present. The time always comes last.
     */
    public static String meta(AlertBook.Entry e, long now, java.time.ZoneId zone, boolean twentyFour) {
        List<String> p = new ArrayList<>();
        if (e.sessionName() != null) {
            p.add(e.sessionName());
        }
        if (e.account() != null) {
            p.add(e.account());
        }
        if (e.limit() != null) {
            p.add(e.limit());
        }
        p.add(PhoneOverview.clock(e.at(), now, zone, twentyFour));
        return String.join(" · ", p);
    }

    // ---- the chooser ----

    /** What the chooser is about, as one plain line. */
    public static String chooserLine(AlertBook.Entry e) {
        // A mutable copy, since List.of cannot be added to.
        List<String> parts = new ArrayList<>(List.of(head(e)));
        if (e.sessionName() != null) {
            parts.add(e.sessionName());
        }
        if (e.account() != null) {
            parts.add(e.account());
        }
        return String.join(" · ", parts);
    }

    /** What one choice stops. */
    public record Choice(AlertBook.Scope scope, String words) {}

    /**
     * The scopes this alert can offer, most specific first: its session or script, its account,
     * and its whole type.
     */
    public static List<Choice> scopes(AlertBook.Entry e) {
        List<Choice> out = new ArrayList<>();
        if (e.sessionTag() != null) {
            boolean script = e.kind() == PhoneAlerts.Kind.SCRIPT;
            out.add(new Choice(AlertBook.Scope.SESSION, (script ? "This script (" : "This session (") + e.sessionName() + ")"));
        }
        if (e.account() != null) {
            out.add(new Choice(AlertBook.Scope.ACCOUNT, "This account (" + e.account() + ")"));
        }
        // The type row is always offered, even for Limit reached. note() explains what it can't
        // do.
        out.add(new Choice(AlertBook.Scope.TYPE, "This alert type (" + head(e) + ")"));
        return List.copyOf(out);
    }

    /** The note shown under a scope row, or null where there is none. */
    public static String note(AlertBook.Entry e, AlertBook.Scope scope) {
        // Only ALWAYS can be refused among scopes() rows, since a session or account row appears
        // only when its field is set. This is non-null just for Limit reached as a type.
        return AlertBook.allowed(e, scope, AlertBook.Length.ALWAYS) ? null : LIMIT_TYPE_NOTE;
    }

    // ---- the muted list ----

    /** One muted row's headline: what, then what it is about. */
    public static String title(AlertBook.Mute m) {
        String kind = AlertBook.kindName(m.kind());
        return switch (m.scope()) {
            case SESSION -> kind + " · " + m.sessionName();
            case ACCOUNT -> kind + " · " + m.account();
            case TYPE -> kind;
        };
    }

    /** The detail line under a muted row: what it is for, until when. */
    public static String sub(AlertBook.Mute m, long now, java.time.ZoneId zone, boolean twentyFour) {
        String what =
                switch (m.scope()) {
                    case SESSION -> m.kind() == PhoneAlerts.Kind.SCRIPT ? "This script" : "This session";
                    case ACCOUNT -> "This account";
                    case TYPE -> "This alert type";
                };
        String when =
                switch (m.length()) {
                    case HOUR -> ", for 1 hour (until " + PhoneOverview.clock(m.until(), now, zone, twentyFour) + ")";
                    // No end time is shown for today; the mute runs to the next midnight in the
                    // zone.
                    case TODAY -> ", today";
                    case ALWAYS -> ", always";
                };
        return what + when;
    }

    // ---- the cleared list ----

    public static String title(AlertBook.Mark m) {
        String kind = AlertBook.kindName(m.kind());
        // The session name is preferred, then the account, then the kind alone.
        return m.sessionName() != null
                ? kind + " · " + m.sessionName()
                : m.account() != null ? kind + " · " + m.account() : kind;
    }

    /** When an alert happened: the time today, yesterday, or with its date. */
    public static String when(long at, long now, java.time.ZoneId zone, boolean twentyFour) {
        java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(at).atZone(zone);
        java.time.LocalDate today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        // An English locale keeps "AM"/"PM" and month names fixed whatever the device language.
        String hhmm = t.format(java.time.format.DateTimeFormatter.ofPattern(twentyFour ? "HH:mm" : "h:mm a", java.util.Locale.ENGLISH));
        if (t.toLocalDate().equals(today)) {
            return hhmm + " today";
        }
        if (t.toLocalDate().equals(today.minusDays(1))) {
            return "Yesterday " + hhmm;
        }
        // Anything before yesterday shows month and day, with no year.
        return t.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.ENGLISH)) + ", " + hhmm;
    }

    // ---- the measured suggestion ----

    /** Words the phone offers, never a change it makes. */
    public static String suggestion(String sessionName) {
        // The "2 days" here must track SUGGEST_WITHIN_MS, which is 172,800,000 ms.
        return sessionName
                + " was marked "
                + AlertBook.SUGGEST_MARKS
                + " times in 2 days. A longer wait before \""
                + AlertBook.kindName(PhoneAlerts.Kind.NEEDS_YOU)
                + "\" may suit it.";
    }
}
