package usagemonitor.desktop.model;

import java.util.List;

import usagemonitor.core.Light;
import usagemonitor.core.WorkSplit;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.insights.AccountInsights;
import usagemonitor.desktop.statusline.Snapshot;

/** One account, reduced to what its card and its session rows need to show. */
public final class AccountView {

    public final String accountId;

    /** The name the account is shown by. */
    public final String alias;

    /** The worst light across the account: its sessions, its usage and its transcripts. */
    public final Light light;

    /** Why the account has that light, in one line. */
    public final String reason;

    public final Estimate fiveHour;

    public final Estimate sevenDay;

    /** Pace, projections and what runs out first; null when none were worked out. */
    public final AccountInsights insights;

    /** The open sessions. */
    public final List<SessionView> sessions;

    /** Tokens the account used in its five-hour window. */
    public final double tokens5h;

    /** When the statusLine hook last reported, or -1 when it never has. */
    public final long hookLastMillis;

    /** The transcripts folder was not found. */
    public final boolean transcriptsMissing;

    /** Transcript lines that could not be read. */
    public final int badLines;

    /** Records in the five-hour window whose model has no known weight. */
    public final int unknownModels;

    /** The statusLine readings kept for this account. */
    public final List<Snapshot> history;

    /** What kind of work the tokens went on. */
    public final WorkSplit work;

    /** The sessions that closed today, the most recently ended first. */
    public final List<SessionView> closed;

    AccountView(String accountId, String alias, Light light, String reason, Estimate fiveHour, Estimate sevenDay,
                AccountInsights insights, List<SessionView> sessions, double tokens5h, long hookLastMillis,
                boolean transcriptsMissing, int badLines, int unknownModels, List<Snapshot> history, WorkSplit work,
                List<SessionView> closed) {
        this.accountId = accountId;
        this.alias = alias;
        this.light = light;
        this.reason = reason;
        this.fiveHour = fiveHour;
        this.sevenDay = sevenDay;
        this.insights = insights;
        this.sessions = List.copyOf(sessions);
        this.tokens5h = tokens5h;
        this.hookLastMillis = hookLastMillis;
        this.transcriptsMissing = transcriptsMissing;
        this.badLines = badLines;
        this.unknownModels = unknownModels;
        this.history = history == null ? List.of() : List.copyOf(history);
        this.work = work;
        this.closed = List.copyOf(closed);
    }

    /** The same account with other session rows, such as numbered or renamed ones. */
    public AccountView withSessions(List<SessionView> open, List<SessionView> closed) {
        return new AccountView(accountId, alias, light, reason, fiveHour, sevenDay, insights, open, tokens5h,
                hookLastMillis, transcriptsMissing, badLines, unknownModels, history, work, closed);
    }

    /** Whether the statusLine hook has ever reported for this account. */
    public boolean hookSeen() {
        return hookLastMillis >= 0;
    }

    /** The rows of one group; {@link SessionGroup#CLOSED} is the sessions closed today. */
    public List<SessionView> sessionsIn(SessionGroup group) {
        if (group == SessionGroup.CLOSED) return closed;
        return sessions.stream().filter(s -> s.group == group).toList();
    }

    /** The open session that used the most of the five-hour window, or null when none used any. */
    public SessionView topSession() {
        SessionView top = null;
        for (SessionView s : sessions) {
            if (s.tokens5h > 0 && (top == null || s.tokens5h > top.tokens5h)) top = s;
        }
        return top;
    }

    /** The open session the context meter follows: the most recently active one with a context fill, or null. */
    public SessionView contextMeter() {
        SessionView meter = null;
        for (SessionView s : sessions) {
            if (s.context != null && (meter == null || s.lastActivityMillis > meter.lastActivityMillis)) meter = s;
        }
        return meter;
    }
}
