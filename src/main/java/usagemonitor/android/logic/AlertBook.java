package usagemonitor.android.logic;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import usagemonitor.core.json.Json;

/**
 * Everything the alert features keep: the recent-alert log, the false-alarm marks, and the
 * temporary mutes. One place owns them so one backup carries them and one clear empties them.
 *
 * None of this sends anything anywhere. Marking is a tally kept here. A suggestion is words,
 * never a change, and a mute here only stops a phone alert from showing.
 *
 * Thread-safe.
 */
public final class AlertBook {

    /** Keep the recent-alert log small and recent. */
    public static final int RECENT_MAX = 50;
    /**
     * Age is measured from the alert's own time: 7 days is 604,800,000 ms. Both the log and
     * recent() drop anything older.
     */
    public static final long KEEP_MS = 7L * 24 * 3600 * 1000L;

    /** This many false-alarm marks for one session, inside this long, earns a suggestion. */
    public static final int SUGGEST_MARKS = 3;
    /**
     * 2 days is 172,800,000 ms. The window is measured on when the alert happened, not on when it
     * was marked.
     */
    public static final long SUGGEST_WITHIN_MS = 2L * 24 * 3600 * 1000L;

    /** The longest a "today" mute may still run: a 25-hour day. */
    static final long LONGEST_DAY_MS = 25L * 3600 * 1000L;

    /** Slack added to the shorter lengths, so a clock change cannot cut a mute short. */
    static final long MUTE_SLACK_MS = 2L * 3600 * 1000L;

    /** Caps that keep a corrupt file from growing without bound. */
    static final int MAX_MARKS = 5000;
    /**
     * When a new mute would pass this cap, the oldest-made mute goes first. On load, entries past
     * the cap are skipped in file order.
     */
    static final int MAX_MUTES = 500;

    /** The shown name of an alert kind. */
    public static String kindName(PhoneAlerts.Kind kind) {
        return switch (kind) {
            case LIMIT -> "Limit reached";
            case RESET -> "Reset happened";
            case RESET_SOON -> "Reset soon";
            case PACE -> "Pace warning";
            case NEEDS_YOU -> "Session needs you";
            case SCRIPT -> "Script stopped or failed";
            case RATIO -> "Your ratio changed";
            case PC_LOST -> "Computer connection lost";
            case CLOSE -> "Usage threshold";
        };
    }

    /** One logged alert. An immutable copy, so a mark can outlive the notification it judged. */
    public record Entry(
            String id,
            PhoneAlerts.Kind kind,
            String title,
            String text,
            long at,
            String account,
            String sessionTag,
            String sessionName,
            /** The limit it was about, where it names one. */
            String limit) {}

    /** A false-alarm mark. */
    public record Mark(
            String id,
            PhoneAlerts.Kind kind,
            /** When the alert happened. */
            long at,
            String account,
            String sessionTag,
            String sessionName,
            /** When the mark was made. */
            long markedAt) {}

    /** What a mute looks past. {@code TYPE} covers one alert type everywhere. */
    public enum Scope {
        SESSION,
        ACCOUNT,
        TYPE
    }

    /** The three lengths, in the order the chooser shows them. */
    public enum Length {
        HOUR,
        TODAY,
        /** Ends only by Undo. */
        ALWAYS
    }

    /** One mute. */
    public record Mute(
            String id,
            Scope scope,
            Length length,
            PhoneAlerts.Kind kind,
            String account,
            String sessionTag,
            String sessionName,
            /** When it stops, in epoch millis. {@code Long.MAX_VALUE} for "always", which never ends on its own. */
            long until,
            long made) {

        /**
         * Whether this mute is still in force at {@code now}. A mute whose end lies further away
         * than its length plus slack is not in force.
         */
        boolean inForce(long now) {
            // An HOUR mute stays in force while its end is at most 1 h + 2 h slack away. A mute
            // whose end lies further off, for example after the clock was set back, lapses instead
            // of running long.
            long limit =
                    switch (length) {
                        case HOUR -> 3600L * 1000L;
                        case TODAY -> LONGEST_DAY_MS;
                        case ALWAYS -> Long.MAX_VALUE;
                    };
            // The end is exclusive. ALWAYS adds no slack because Long.MAX_VALUE + slack would
            // overflow to a negative limit.
            return now < until && until - now <= limit + (length == Length.ALWAYS ? 0 : MUTE_SLACK_MS);
        }

        /** Whether it silences {@code a}, seen at {@code now}. */
        boolean covers(PhoneAlerts.Alert a, long now) {
            // The kind must match for every scope, so TYPE means every alert of that one kind.
            if (!inForce(now) || a.kind() != kind) {
                return false;
            }
            return switch (scope) {
                // A mute with no tag or account of its own never matches anything.
                case SESSION -> sessionTag != null && sessionTag.equals(a.sessionTag());
                case ACCOUNT -> account != null && account.equals(a.account());
                case TYPE -> true;
            };
        }
    }

    /**
     * Kept oldest first by alert time, so prune can drop from index 0.
     */
    private final List<Entry> recent = new ArrayList<>();
    /**
     * Keyed by alert id, so one alert holds at most one mark.
     */
    private final Map<String, Mark> marks = new LinkedHashMap<>();
    /**
     * In the order they were made, so index 0 is the oldest.
     */
    private final List<Mute> mutes = new ArrayList<>();
    /**
     * A counter appended to ids so two items made in the same millisecond still differ. It is
     * saved with the book and never reset by clear().
     */
    private long next;

    /** Logs an alert the phone is about to show, trimming it down to the recent set. */
    public synchronized Entry add(PhoneAlerts.Alert a, long now) {
        // The id is "<alert millis>-<counter>", for example "5000-3".
        Entry e = new Entry(
                a.atMillis() + "-" + (next++),
                a.kind(),
                a.title(),
                a.text(),
                a.atMillis(),
                a.account(),
                a.sessionTag(),
                a.sessionName(),
                a.limit());
        recent.add(e);
        prune(now);
        return e;
    }

    private void prune(long now) {
        // Age is cut first and the count second, so a burst of old alerts cannot push out recent
        // ones.
        recent.removeIf(e -> now - e.at() > KEEP_MS);
        // Alerts need not arrive in time order, so the log is sorted before the oldest are
        // removed.
        recent.sort(Comparator.comparingLong(Entry::at));
        while (recent.size() > RECENT_MAX) {
            recent.remove(0);
        }
    }

    /** The recent log, newest first, with anything past a week cut off. */
    public synchronized List<Entry> recent(long now) {
        // A copy is taken, and age is filtered again because nothing prunes between adds.
        List<Entry> out = new ArrayList<>(recent);
        out.removeIf(e -> now - e.at() > KEEP_MS);
        Collections.reverse(out);
        return List.copyOf(out);
    }

    private Entry entry(String id) {
        for (Entry e : recent) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** Whether {@code alertId} is already a false-alarm mark. */
    public synchronized boolean marked(String alertId) {
        return marks.containsKey(alertId);
    }

    /** Marks a recent alert as a false alarm. The mark keeps its own copy of what it needs. */
    public synchronized boolean markFalse(String alertId, long now) {
        // Only an alert still in the recent log can be marked. Once pruned it can't be. A
        // duplicate or a full mark set returns false.
        Entry e = entry(alertId);
        if (e == null || marks.containsKey(alertId) || marks.size() >= MAX_MARKS) {
            return false;
        }
        marks.put(
                alertId,
                new Mark(
                        alertId,
                        e.kind(),
                        e.at(),
                        e.account(),
                        e.sessionTag(),
                        e.sessionName(),
                        now));
        return true;
    }

    public synchronized boolean undoMark(String alertId) {
        // True only when a mark existed.
        return marks.remove(alertId) != null;
    }

    /** The marks, newest alert first. */
    public synchronized List<Mark> marks() {
        List<Mark> out = new ArrayList<>(marks.values());
        // The order is by the alert's time, not by when it was marked.
        out.sort(Comparator.comparingLong(Mark::at).reversed());
        return List.copyOf(out);
    }

    /**
     * Whether a mute of {@code length} can be made on {@code a} with {@code scope}. Limit reached
     * may be muted for a session or an account, never always as a whole type.
     */
    public static boolean allowed(Entry a, Scope scope, Length length) {
        // SESSION needs a tag and ACCOUNT needs an account. TYPE refuses only Limit reached with
        // ALWAYS.
        return switch (scope) {
            case SESSION -> a.sessionTag() != null;
            case ACCOUNT -> a.account() != null;
            case TYPE -> a.kind() != PhoneAlerts.Kind.LIMIT || length != Length.ALWAYS;
        };
    }

    /**
     * Records a mute of {@code a} with {@code scope} for {@code length}, seen at {@code now}, or
     * returns null when the combination is not allowed. "Today" runs to the first moment of the
     * next day in {@code zone}.
     */
    public synchronized Mute mute(Entry a, Scope scope, Length length, long now, ZoneId zone) {
        if (!allowed(a, scope, length)) {
            return null;
        }
        long until =
                switch (length) {
                    case HOUR -> now + 3600L * 1000L;
                    // On a 25-hour day the next midnight can be up to 25 h away, which is what
                    // LONGEST_DAY_MS allows for. atStartOfDay also copes with a day whose midnight
                    // is skipped.
                    case TODAY -> Instant.ofEpochMilli(now)
                            .atZone(zone)
                            .toLocalDate()
                            .plusDays(1)
                            .atStartOfDay(zone)
                            .toInstant()
                            .toEpochMilli();
                    case ALWAYS -> Long.MAX_VALUE;
                };
        // Only the field the scope matches on is kept. The session name rides along for the muted
        // list.
        Mute m = new Mute(
                now + "-" + (next++),
                scope,
                length,
                a.kind(),
                scope == Scope.ACCOUNT ? a.account() : null,
                scope == Scope.SESSION ? a.sessionTag() : null,
                scope == Scope.SESSION ? a.sessionName() : null,
                until,
                now);
        // Mutes that are no longer in force are dropped before the new one is added and the cap
        // applied.
        mutes.removeIf(e -> !e.inForce(now));
        mutes.add(m);
        while (mutes.size() > MAX_MUTES) {
            mutes.remove(0);
        }
        return m;
    }

    public synchronized boolean undoMute(String muteId) {
        // Removes the mute whether or not it is still in force.
        return mutes.removeIf(m -> m.id().equals(muteId));
    }

    /** The mutes still in force, newest first. */
    public synchronized List<Mute> mutes(long now) {
        List<Mute> out = new ArrayList<>();
        for (Mute m : mutes) {
            if (m.inForce(now)) {
                // Inserting at the front reverses the made order, giving newest first.
                out.add(0, m);
            }
        }
        return List.copyOf(out);
    }

    /** Whether {@code a} is inside a mute, at {@code now}. */
    public synchronized boolean muted(PhoneAlerts.Alert a, long now) {
        // Lapsed mutes may still sit in the list until the next mute(). inForce keeps them from
        // silencing anything.
        for (Mute m : mutes) {
            if (m.covers(a, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A session marked {@link #SUGGEST_MARKS} times for "needs you" inside
     * {@link #SUGGEST_WITHIN_MS}, or null. It is words the phone offers, never a change it makes.
     */
    public synchronized String suggestion(long now) {
        Map<String, Integer> count = new HashMap<>();
        // marks() runs newest alert first, so the third qualifying mark counted is the oldest of
        // those three. Its session name is returned, and that name may be null.
        for (Mark m : marks()) {
            if (m.kind() != PhoneAlerts.Kind.NEEDS_YOU || m.sessionTag() == null) {
                continue;
            }
            // Marks outside the window, or dated after now, are skipped.
            if (now - m.at() > SUGGEST_WITHIN_MS || m.at() > now) {
                continue;
            }
            // merge returns the updated count for this tag.
            int n = count.merge(m.sessionTag(), 1, Integer::sum);
            if (n >= SUGGEST_MARKS) {
                return m.sessionName();
            }
        }
        return null;
    }

    /** Clears everything kept. */
    public synchronized void clear() {
        recent.clear();
        marks.clear();
        mutes.clear();
    }

    // ---- persistence ----

    /** All three lists, for the one backup that carries them. */
    public synchronized String toJson() {
        List<Object> rec = new ArrayList<>();
        for (Entry e : recent) {
            Map<String, Object> m = base(e.id(), e.kind(), e.at(), e.account(), e.sessionTag(), e.sessionName());
            m.put("title", e.title());
            m.put("text", e.text());
            m.put("limit", e.limit());
            rec.add(m);
        }
        List<Object> mk = new ArrayList<>();
        for (Mark k : marks.values()) {
            Map<String, Object> m = base(k.id(), k.kind(), k.at(), k.account(), k.sessionTag(), k.sessionName());
            m.put("markedAt", k.markedAt());
            mk.add(m);
        }
        List<Object> mu = new ArrayList<>();
        for (Mute x : mutes) {
            Map<String, Object> m = base(x.id(), x.kind(), x.made(), x.account(), x.sessionTag(), x.sessionName());
            m.put("scope", x.scope().name());
            m.put("length", x.length().name());
            // An always-mute has no end; it is written as 0 and read back as Long.MAX_VALUE.
            m.put("until", x.until() == Long.MAX_VALUE ? 0L : x.until());
            mu.add(m);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        // The version is written but fromJson does not read it.
        root.put("v", 1);
        // Saving the counter keeps new ids from repeating ones already stored.
        root.put("next", next);
        root.put("recent", rec);
        root.put("marks", mk);
        root.put("mutes", mu);
        return Json.write(root);
    }

    private static Map<String, Object> base(
            String id, PhoneAlerts.Kind kind, long at, String account, String sessionTag, String sessionName) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("kind", kind.name());
        m.put("at", at);
        m.put("account", account);
        m.put("sessionTag", sessionTag);
        m.put("sessionName", sessionName);
        return m;
    }

    /** Rebuilds from {@link #toJson}, skipping any entry an older or corrupt file gets wrong rather than failing the lot. */
    public static AlertBook fromJson(String json) {
        AlertBook book = new AlertBook();
        // No file gives an empty book.
        if (json == null) {
            return book;
        }
        try {
            Map<String, Object> root = Json.parseObject(json);
            Long next = Json.lng(root, "next");
            book.next = next == null ? 0 : next;
            // Entries load in file order and unpruned. recent(now) filters them by age, and the
            // next add() re-sorts and trims.
            for (Object o : orEmpty(Json.list(root, "recent"))) {
                PhoneAlerts.Kind kind = kind(o);
                String id = Json.str(o, "id");
                Long at = Json.lng(o, "at");
                // An entry without kind, id or time is skipped, not the whole file.
                if (kind == null || id == null || at == null) {
                    continue;
                }
                book.recent.add(new Entry(
                        id,
                        kind,
                        orBlank(Json.str(o, "title")),
                        orBlank(Json.str(o, "text")),
                        at,
                        Json.str(o, "account"),
                        Json.str(o, "sessionTag"),
                        Json.str(o, "sessionName"),
                        Json.str(o, "limit")));
            }
            for (Object o : orEmpty(Json.list(root, "marks"))) {
                PhoneAlerts.Kind kind = kind(o);
                String id = Json.str(o, "id");
                Long at = Json.lng(o, "at");
                Long markedAt = Json.lng(o, "markedAt");
                if (kind == null || id == null || at == null || markedAt == null) {
                    continue;
                }
                // Past the cap the first MAX_MARKS in the file are kept and the rest skipped.
                if (book.marks.size() >= MAX_MARKS) {
                    continue;
                }
                book.marks.put(
                        id,
                        new Mark(id, kind, at, Json.str(o, "account"), Json.str(o, "sessionTag"), Json.str(o, "sessionName"), markedAt));
            }
            for (Object o : orEmpty(Json.list(root, "mutes"))) {
                PhoneAlerts.Kind kind = kind(o);
                String id = Json.str(o, "id");
                Long at = Json.lng(o, "at");
                Long until = Json.lng(o, "until");
                Scope scope = value(Scope.class, Json.str(o, "scope"));
                Length length = value(Length.class, Json.str(o, "length"));
                if (kind == null || id == null || at == null || until == null || scope == null || length == null) {
                    continue;
                }
                if (book.mutes.size() >= MAX_MUTES) {
                    continue;
                }
                // Mutes are not checked here; inForce decides at use. An "until" of 0 reads back
                // as always.
                book.mutes.add(new Mute(
                        id,
                        scope,
                        length,
                        kind,
                        Json.str(o, "account"),
                        Json.str(o, "sessionTag"),
                        Json.str(o, "sessionName"),
                        until == 0 ? Long.MAX_VALUE : until,
                        at));
            }
            return book;
        } catch (RuntimeException e) {
            // An unreadable file is the same as an empty one.
            return new AlertBook();
        }
    }

    private static List<Object> orEmpty(List<Object> list) {
        return list == null ? List.of() : list;
    }

    private static String orBlank(String s) {
        return s == null ? "" : s;
    }

    /** An unknown or missing kind comes back null, so that entry is skipped rather than misread as another alert type. */
    private static PhoneAlerts.Kind kind(Object o) {
        return value(PhoneAlerts.Kind.class, Json.str(o, "kind"));
    }

    private static <E extends Enum<E>> E value(Class<E> type, String name) {
        // Returns null for a missing name, and also for one that does not match a constant
        // exactly, since valueOf is case-sensitive.
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
