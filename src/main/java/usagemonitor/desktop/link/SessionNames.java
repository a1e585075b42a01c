package usagemonitor.desktop.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;

/**
 * Numbers the sessions, one number per session id kept across refreshes, so a row keeps its
 * number while it is listed. A session with neither a name nor a project folder is called by its
 * number.
 */
public final class SessionNames {

    /** Numbers run from 1 to this. */
    static final int MAX = 999;

    private final Map<String, Integer> numbers = new HashMap<>();
    private int next = 1;

    /** The name a session goes by when it has none of its own. */
    public static String numbered(int n) {
        return "Session " + n;
    }

    /** Numbers the sessions that have no number yet. */
    public synchronized List<AccountView> apply(List<AccountView> accounts) {
        Set<String> listed = new HashSet<>();
        accounts.forEach(a -> {
            a.sessions.forEach(s -> listed.add(s.sessionId));
            a.closed.forEach(s -> listed.add(s.sessionId));
        });
        List<AccountView> out = new ArrayList<>(accounts.size());
        for (AccountView a : accounts) {
            out.add(a.withSessions(number(a.sessions, listed), number(a.closed, listed)));
        }
        return out;
    }

    private List<SessionView> number(List<SessionView> views, Set<String> listed) {
        List<SessionView> out = new ArrayList<>(views.size());
        for (SessionView s : views) {
            if (s.number > 0) {
                out.add(s);
                continue;
            }
            int n = numberFor(s.sessionId, listed);
            out.add(n < 1 ? s : s.numbered(n, s.name != null || s.project != null ? s.label : numbered(n)));
        }
        return out;
    }

    /** The session's number: the next unused one, and once those run out, the lowest no listed session holds; 0 when all are held. */
    private int numberFor(String id, Set<String> listed) {
        Integer known = numbers.get(id);
        if (known != null) return known;
        int n = next <= MAX ? next++ : free(listed);
        if (n > 0) numbers.put(id, n);
        return n;
    }

    private int free(Set<String> listed) {
        numbers.keySet().retainAll(listed);
        Set<Integer> held = new HashSet<>(numbers.values());
        for (int n = 1; n <= MAX; n++) {
            if (!held.contains(n)) return n;
        }
        return 0;
    }
}
