package usagemonitor.desktop.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import usagemonitor.core.OtherUsage;
import usagemonitor.core.TimeAhead;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.insights.ActivePace;
import usagemonitor.desktop.insights.Durations;
import usagemonitor.desktop.insights.Pace;
import usagemonitor.desktop.insights.Projection;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionGroup;
import usagemonitor.desktop.model.SessionView;

/**
 * All user-facing wording, pure functions of {@link DisplayState} and its parts.
 *
 * <p>Old numbers say they are old; future timestamps never show an age (TimeAhead);
 * compound strings use a separator, not "/" (account aliases may contain "/").
 */
public final class Texts {

    private Texts() {}

    /** Longest tooltip text. */
    public static final int TOOLTIP_MAX = 127;

    /** Separator for compound strings; never "/", aliases may contain it. */
    static final String DOT = " · ";

    public static final String OTHER_TIME_UNKNOWN =
        "Old numbers: update time not known";
    public static final String HOOK_TIME_UNKNOWN =
        "Last update time not known";
    /** Shown wherever a session's transcript details cannot be read. */
    public static final String DETAILS_UNAVAILABLE =
        "Details unavailable: the transcript doesn't say yet, or this version can't read its format.";

    public static String tooltip(DisplayState s) {
        var sb = new StringBuilder();
        // The demo marker comes first so it survives truncation.
        if (s.demo) sb.append("DEMO ");
        sb.append("Stintmon");
        if (s.accounts.isEmpty()) sb.append(": no accounts found");
        for (int i = 0; i < s.accounts.size(); i++) {
            var a = s.accounts.get(i);
            // A no-limit account has no meaningful 5-hour figure, so its weekly figure comes
            // first.
            if (a.fiveHour.noLimit()) {
                // no-limit account: the weekly figure leads
                sb.append(i == 0 ? ": " : "; ").append(a.alias)
                    .append(" 7d ").append(a.sevenDay.text())
                    .append(DOT).append(a.fiveHour.text());
            } else {
                // The first account follows ": ", each later one follows "; ".
                sb.append(i == 0 ? ": " : "; ").append(a.alias)
                    .append(" 5h ").append(a.fiveHour.text())
                    .append(DOT).append("7d ").append(a.sevenDay.text());
            }
        }
        // Keeps TOOLTIP_MAX - 1 characters plus the ellipsis, so the result is exactly TOOLTIP_MAX
        // long. A 200-character text becomes 126 characters plus "…".
        return sb.length() <= TOOLTIP_MAX ? sb.toString()
            : sb.substring(0, TOOLTIP_MAX - 1) + "…";
    }

    /** The account's alias, light and the reason for it. */
    public static String accountHeader(AccountView a) {
        return a.alias + DOT + a.light.label + ": " + a.reason;
    }

    /**
     * One account limit's readouts: the figure, the pace state, the run-out
     * projection (except when it has no data or is already at the limit), then
     * the time until or since the reset.
     */
    public static String limitLine(Estimate e, Pace pace, Projection projection, long nowMillis) {
        // A no-limit window shows only its own text. Pace, projection and reset are all left out.
        if (e.noLimit()) return capital(e.text());
        var sb = new StringBuilder(capital(e.kind.longName))
            .append(": ").append(figure(e, nowMillis));
        if (pace.state != Pace.State.NO_DATA) sb.append(DOT).append(paceShort(pace.state));
        if (projection.outcome != Projection.Outcome.NO_DATA
            && projection.outcome != Projection.Outcome.AT_LIMIT) {
            sb.append(DOT).append(projection.text(nowMillis));
        }
        // The reset part is left out only when the estimate has no data.
        if (e.state != Estimate.State.NO_DATA) sb.append(DOT).append(resets(e.resetsAtMillis, nowMillis));
        return sb.toString();
    }

    /**
     * The active-pace lines for one account, one per limit that has one. Empty unless
     * {@code active} and the account's insights carry active pace.
     */
    public static List<String> activePace(AccountView a, boolean active) {
        var lines = new ArrayList<String>();
        // Only active5h is checked for presence. Once it exists, active7d is read as well.
        if (!active || a.insights == null || a.insights.active5h == null) return lines;
        for (ActivePace line : List.of(a.insights.active5h, a.insights.active7d)) {
            // no-limit windows and empty lines are skipped
            if (!line.estimate.noLimit() && !line.text().isEmpty()) lines.add(line.text());
        }
        return lines;
    }

    /** The figure, with the age of the reading appended when it is old. */
    public static String figure(Estimate e, long nowMillis) {
        // The age is appended only when the reading is old. A fresh figure stands alone.
        return e.isOld(nowMillis)
            ? e.text() + " (read " + ago(e.asOfMillis, nowMillis) + ")"
            : e.text();
    }

    static String paceShort(Pace.State s) {
        return switch (s) {
            case AHEAD -> "ahead of pace";
            case BEHIND -> "behind pace";
            case ON_PACE -> "on pace";
            // The default covers NO_DATA and any state added later.
            default -> "pace: no data";
        };
    }

    /** Time until the reset, or since it when it has passed. */
    public static String resets(long resetsAtMillis, long nowMillis) {
        // Zero or below means the reset time is unknown. A reset exactly at now reads as "reset
        // ... ago".
        if (resetsAtMillis <= 0) return "reset time unknown";
        if (resetsAtMillis > nowMillis) return "resets in " + Durations.about(resetsAtMillis - nowMillis);
        return "reset " + Durations.about(nowMillis - resetsAtMillis) + " ago";
    }

    public static String ago(long thenMillis, long nowMillis) {
        long d = nowMillis - thenMillis;
        // Differences under a minute, including negative ones from future timestamps, read "just
        // now".
        if (d < 60_000) return "just now";
        return Durations.about(d) + " ago";
    }

    /**
     * When other usage was last updated, flagged as old when the reading is stale.
     * Future timestamps show no age (TimeAhead).
     */
    public static String otherUpdated(OtherUsage.Reading r, long nowMillis) {
        // A stale reading stamped in the future has no honest age, so it gets the fixed unknown
        // text. A fresh future stamp falls through to "just now".
        if (r.stale(nowMillis) && TimeAhead.is(r.updatedAt(), nowMillis)) return OTHER_TIME_UNKNOWN;
        return (r.stale(nowMillis) ? "Old numbers: updated " : "Updated ")
            + ago(r.updatedAt(), nowMillis);
    }

    /** Hook diagnostics line: the age of the last statusLine call. */
    public static String hookLine(AccountView a, long nowMillis) {
        if (!a.hookSeen()) return "statusLine helper not set up (or not run yet): Claude's own numbers come from it.";
        // a call time in the future has no meaningful age
        if (TimeAhead.is(a.hookLastMillis, nowMillis)) return HOOK_TIME_UNKNOWN;
        return "statusLine: last update " + ago(a.hookLastMillis, nowMillis);
    }

    /** Session groups in display order, titled with counts. */
    public record Group(SessionGroup group, String title, List<SessionView> sessions) {}

    public static List<Group> groups(AccountView a) {
        var out = new ArrayList<Group>();
        // The declaration order of SessionGroup is the display order. Empty groups get no heading.
        // Example title: "Active (3)".
        for (var g : SessionGroup.values()) {
            var ss = a.sessionsIn(g);
            if (ss.isEmpty()) continue;
            out.add(new Group(g, g.title + " (" + ss.size() + ")", ss));
        }
        return out;
    }

    /** The session's state word: {@code closed} outranks its last light. */
    public static String sessionState(SessionView s) {
        // Closed outranks waiting, and waiting outranks the light. The light label is lowercased
        // with Locale.ROOT so the system locale cannot change the letters.
        return s.closed() ? "closed"
            : s.mayBeWaitingForYou ? "may be waiting for you" : s.light.label.toLowerCase(Locale.ROOT);
    }

    /**
     * Session list line: name, state, and the session's share of the account's
     * 5-hour use (left out for no-limit accounts).
     */
    public static String sessionLine(SessionView s, AccountView a) {
        // No-limit accounts get no share part, since there is no 5-hour total to divide by.
        return a.fiveHour.noLimit()
            ? s.label + DOT + sessionState(s)
            : sessionLine(s, a.tokens5h);
    }

    /** Session list line with the session's share of the given 5-hour account total. */
    public static String sessionLine(SessionView s, double accountTokens5h) {
        String state = sessionState(s);
        double share = s.sharePct(accountTokens5h);
        return s.label + DOT + state + DOT
            + (share < 0 || s.tokens5h <= 0 ? "no use in this 5-hour window"
            : Math.round(share) + "% of this account's 5-hour use");
    }

    /** True when accounts exist and every one is no-limit. */
    public static boolean noFiveHour(DisplayState s) {
        // The isEmpty check is needed because allMatch on no accounts is true. Without it, an
        // empty model would count as all no-limit.
        return !s.accounts.isEmpty() && s.accounts.stream().allMatch(a -> a.fiveHour.noLimit());
    }

    /**
     * The overview's top-user line. Empty string when every account is no-limit
     * and there is no top account.
     */
    public static String topLine(DisplayState s) {
        var top = s.topAccount();
        // The empty string appears only when every account is no-limit. Any other missing top
        // account gets the "nobody used" line.
        if (top == null && noFiveHour(s)) return "";
        if (top == null) return "Top user: nobody used anything in the current 5-hour windows.";
        var ts = top.topSession();
        return "Top user: " + top.alias + (ts == null ? "" : " (" + ts.label + ")");
    }

    /** Account detail view text. */
    public static String accountDetails(AccountView a, long nowMillis) {
        var l = new ArrayList<String>();
        l.add(a.alias);
        l.add("Status: " + a.light.label + ". " + a.reason);
        if (a.insights != null) {
            l.add(limitLine(a.fiveHour, a.insights.pace5h, a.insights.projection5h, nowMillis));
            l.add(limitLine(a.sevenDay, a.insights.pace7d, a.insights.projection7d, nowMillis));
            l.add(a.insights.runsOutFirst.sentence);
            for (var p : new Projection[]{a.insights.projection5h, a.insights.projection7d}) {
                // The basis note is left out when the projection has no basis, or when it is
                // already at the limit.
                if (p.basis != Estimate.Source.NONE && p.outcome != Projection.Outcome.AT_LIMIT) {
                    l.add(capital(p.estimate.kind.longName) + " projection is based on "
                        + (p.basis == Estimate.Source.OFFICIAL
                            ? "values from Claude." : "estimates from transcript use."));
                }
            }
        } else {
            // Without insights only the bare figures are shown, with no pace, projection or reset.
            for (var e : new Estimate[]{a.fiveHour, a.sevenDay}) {
                l.add(e.noLimit() ? capital(e.text()) : capital(e.kind.longName) + ": " + figure(e, nowMillis));
            }
        }
        l.add(hookLine(a, nowMillis));
        if (a.transcriptsMissing) l.add("The transcripts folder was not found.");
        if (a.unknownModels > 0) l.add(a.unknownModels
            + " usage records came from models this app does not know; they are weighted with a default.");
        if (a.badLines > 0) l.add(a.badLines + " transcript lines could not be read.");
        // A blank line separates the per-account facts from the fixed legend.
        l.add("");
        l.add("From Claude: values Claude Code reports through its status line. "
            + "Estimate: the last value from Claude plus transcript use since then. "
            + "Projection: a guess at the current rate. "
            + "Stintmon is not affiliated with Anthropic, and none of these are official figures.");
        return String.join("\n", l);
    }

    /** Session detail view text. */
    public static String sessionDetails(SessionView s, AccountView a, long nowMillis) {
        var l = new ArrayList<String>();
        l.add(s.label);
        l.add("Account: " + a.alias);
        l.add("Group: " + s.group.title);
        // This is the same precedence as sessionState, but the light label keeps its case.
        l.add("Status: " + (s.closed() ? "closed" : s.mayBeWaitingForYou
            ? "may be waiting for you" : s.light.label) + ". " + s.reason);
        l.add("Last activity: " + (s.lastActivityMillis > 0 ? ago(s.lastActivityMillis, nowMillis) : "unknown"));
        if (s.closed() && s.startedMillis > 0) {
            // A closed session is timed from start to end. Its "until" age is measured from the
            // end, not from now.
            l.add("Ran for: " + Durations.about(s.endedMillis - s.startedMillis)
                + ", until " + ago(s.endedMillis, nowMillis));
        } else if (s.startedMillis > 0) {
            l.add("Running for: " + Durations.about(nowMillis - s.startedMillis));
        }
        double share = s.sharePct(a.tokens5h);
        // The share line appears only for accounts with a 5-hour limit.
        if (!a.fiveHour.noLimit()) {
            l.add("Use in this 5-hour window: " + (share < 0 || s.tokens5h <= 0
                ? "none" : Math.round(share) + "% of this account's"));
        }
        if (a.insights != null && a.insights.runsOutFirst != null) {
            l.add(a.insights.runsOutFirst.sentence);
        }
        l.add("Seen in the statusLine: " + (s.seenInStatusLine ? "yes" : "no"));
        return String.join("\n", l);
    }

    /** What the session is working on, or {@link #DETAILS_UNAVAILABLE} when unknown. */
    public static String workingOn(SessionView s) {
        var summary = s.details.workingOn();
        return summary.isEmpty() ? DETAILS_UNAVAILABLE : summary;
    }

    /**
     * The fuller work detail text: project folder, start and last-activity ages,
     * this window's use, then the current task, task count, last summary and recent
     * files when the transcript details are available.
     */
    public static String sessionWork(SessionView s, AccountView a, long nowMillis) {
        var l = new ArrayList<String>();
        l.add("Project folder: " + (s.project != null ? s.project : "unknown"));
        l.add("Started: " + (s.startedMillis > 0 ? ago(s.startedMillis, nowMillis) : "unknown"));
        l.add("Last active: " + (s.lastActivityMillis > 0 ? ago(s.lastActivityMillis, nowMillis) : "unknown"));
        // this session's weighted use in the account's 5-hour window; left out under no-limit
        if (!a.fiveHour.noLimit()) {
            l.add("Tokens this 5-hour window: " + (s.tokens5h <= 0 ? "none"
                : "about " + String.format(Locale.US, "%,d", Math.round(s.tokens5h)) + " (weighted)"));
        }
        // Without readable details the task, summary and file lines are all skipped.
        if (!s.details.available()) {
            l.add(DETAILS_UNAVAILABLE);
            return String.join("\n", l);
        }
        if (!s.details.todo().isEmpty()) l.add("Current task: " + s.details.todo());
        if (s.details.todoTotal() > 0) {
            l.add("Tasks: " + s.details.todoDone() + " of " + s.details.todoTotal() + " done");
        }
        if (!s.details.summary().isEmpty()) l.add("Last said: " + s.details.summary());
        if (!s.details.files().isEmpty()) l.add("Files used recently: " + String.join(", ", s.details.files()));
        return String.join("\n", l);
    }

    public static String capital(String s) {
        // Only the first character is uppercased, and an empty string is returned unchanged.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
