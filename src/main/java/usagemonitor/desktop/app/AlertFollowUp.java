package usagemonitor.desktop.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.desktop.transcripts.Entry;
import usagemonitor.desktop.transcripts.Session;

/**
 * Watches sessions that raised a needs-you alert and reports what they did next. It names the
 * fact and makes no judgment about it.
 */
public final class AlertFollowUp {
    /**
     * quietSince is -1 when the payload has no wait time; resume is null when the session label
     * has no mapping.
     */
    public record Seen(
        String account, String tag, String status, long quietSince,
        Session.Resume resume) {
    }

    public record Line(long atMillis, String title, String then, double quietMinutes) {
    }

    private record Watch(String account, String label, String title, long quietSince) {
    }

    /**
     * Once the list is over this size, the oldest watches are dropped.
     */
    public static final int MAX = 50;

    private final List<Watch> watching = new ArrayList<>();

    /** What LinkPayload has to say about each session, by account and label. */
    public static List<Seen> seen(LinkPayload payload, Map<Integer, String> labels,
            Function<String, Session.Resume> resumeOf) {
        List<Seen> out = new ArrayList<>();
        if (payload == null) {
            return out;
        }
        for (LinkPayload.Session session : payload.sessions) {
            String label = labels.get(session.label);
            out.add(new Seen(payload.accounts.get(session.acct).alias,
                String.valueOf(session.label), session.status,
                session.wait == null ? -1L : session.wait.longValue(),
                label == null ? null : resumeOf.apply(label)));
        }
        return out;
    }

    public synchronized void alerted(List<PhoneAlerts.Alert> kept, List<Seen> now) {
        for (PhoneAlerts.Alert alert : kept) {
            // Only needs-you alerts tied to a session are followed.
            if (alert.kind() != PhoneAlerts.Kind.NEEDS_YOU || alert.sessionTag() == null) {
                continue;
            }
            Seen session = find(now, alert.account(), alert.sessionTag());
            // A session that is missing or no longer waiting has no outcome left to follow.
            if (session == null || !waiting(session.status())) {
                continue;
            }
            // A session already being watched moves to the back.
            watching.removeIf(w -> w.account().equals(alert.account()) && w.label().equals(alert.sessionTag()));
            watching.add(new Watch(alert.account(), alert.sessionTag(), alert.title(),
                session.quietSince()));
            while (watching.size() > MAX) {
                watching.remove(0);
            }
        }
    }

    /** Reports what happened to flagged sessions. Stays silent while nothing has happened. */
    public synchronized List<Line> check(List<Seen> now, long nowMillis) {
        List<Line> report = new ArrayList<>();
        // Iterates over a copy because reported watches are removed inside the loop.
        for (Watch watch : List.copyOf(watching)) {
            Seen session = find(now, watch.account(), watch.label());
            // Still waiting with the same quiet start means it is the same wait, so there is
            // nothing to report yet.
            if (session != null && waiting(session.status()) && session.quietSince() == watch.quietSince()) {
                // Unchanged: keep watching.
                continue;
            }
            Session.Resume resume = session == null ? null : session.resume();
            // A resume counts only when it is after the quiet start; an older one belongs to an
            // earlier wait.
            boolean hasResume = resume != null && resume.at() > watch.quietSince();
            String then = hasResume ? then(resume.next())
                : session == null ? "not listed" : "o".equals(session.status()) ? "closed" : "not known";
            // The resume time is the line's own time.
            long at = hasResume ? resume.at() : nowMillis;
            // Clamped: a time before the quiet start counts as zero minutes.
            report.add(new Line(at, watch.title(), then,
                Math.max(0, at - watch.quietSince()) / 60_000.0));
            // Each watch is reported once and then dropped.
            watching.remove(watch);
        }
        return report;
    }

    /** Names what the session did next, which is all the log can claim to know. */
    static String then(Entry.Kind next) {
        return switch (next) {
            case USER_PROMPT -> "you typed";
            case USER_INTERRUPT -> "you stopped it";
            case USER_TOOL_RESULT -> "the tool finished";
            case ASSISTANT_ERROR, SYSTEM_ERROR -> "an error";
            default -> "it carried on";
        };
    }

    private static boolean waiting(String status) {
        return "a".equals(status) || "r".equals(status);
    }

    private static Seen find(List<Seen> now, String account, String label) {
        for (Seen session : now) {
            if (session.account().equals(account) && session.tag().equals(label)) {
                return session;
            }
        }
        return null;
    }
}
