package usagemonitor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The limits the user has dismissed, as the small persisted set the widget
 * consults each poll.
 *
 * <p>The widget remembers which limit was dismissed and at what level. A
 * dismissal holds for as long as the same limit keeps climbing in the same
 * window; crossing the next milestone brings it back. It runs out after the
 * reset it was about.
 */
public final class Dismissals {

    /**
     * The milestones a window stops at, in the order they fire. A reading stands
     * for the last one it has crossed; crossing one is what reopens a dismissed
     * window.
     */
    public static final List<Integer> LEVELS = List.of(50, 75, 90, 100);

    /**
     * How far a reset may slip and still be read as the same window.
     */
    public static final long SAME_WINDOW_MS = 10 * 60_000L;

    /** The most entries kept; the oldest go first. */
    public static final int MAX = 32;

    /** What a first run starts with. */
    public static final Dismissals NONE = new Dismissals(List.of());

    /**
     * One dismissal: which limit, how high it read when it closed, and the reset
     * instant it was about.
     */
    public record Entry(String account, boolean fiveHour, long resetsAt, int level) {
    }

    private final List<Entry> entries;

    private Dismissals(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public List<Entry> entries() {
        return entries;
    }

    /** The milestone a reading has reached, 0 to 4. */
    public static int level(double percent) {
        // Counts the milestones reached, so their order does not matter: 49.9 gives 0, 75 gives 2
        // and 120 gives 4.
        int n = 0;
        for (int milestone : LEVELS) {
            if (percent >= milestone) {
                n++;
            }
        }
        return n;
    }

    /**
     * Remembers a dismissal. Only one is kept per limit, and the set is bounded
     * by evicting the oldest past MAX.
     */
    public Dismissals dismiss(String account, boolean fiveHour, long resetsAt, double percent) {
        List<Entry> next = new ArrayList<>();
        for (Entry entry : entries) {
            // Any earlier entry for this limit goes, whatever its reset. The new one is added
            // last, so it counts as the newest.
            if (entry.account.equals(account) && entry.fiveHour == fiveHour) {
                continue;
            }
            next.add(entry);
        }
        next.add(new Entry(account, fiveHour, resetsAt, level(percent)));
        while (next.size() > MAX) {
            // Oldest first: the list is kept in the order things were dismissed.
            next.remove(0);
        }
        return new Dismissals(next);
    }

    /**
     * Whether this reading is hidden: the same limit in the same window, at no
     * higher milestone than when it was dismissed. A reading with no reset time
     * is never hidden.
     */
    public boolean hides(String account, boolean fiveHour, Long resetsAt, double percent) {
        // Without a reset time there is no window to match.
        if (resetsAt == null) {
            return false;
        }
        for (Entry entry : entries) {
            // A reset within ten minutes either way counts as the same window. The first matching
            // entry decides.
            if (entry.account.equals(account) && entry.fiveHour == fiveHour
                    && Math.abs(entry.resetsAt - resetsAt) <= SAME_WINDOW_MS) {
                // Dismissed at 80% (level 2), a reading of 89% stays hidden and 90% (level 3)
                // shows again.
                return level(percent) <= entry.level;
            }
        }
        return false;
    }

    /**
     * Drops the dismissals whose reset has passed by more than
     * {@link #SAME_WINDOW_MS}.
     */
    public Dismissals prune(long now) {
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            // An entry is kept until ten minutes after its reset, the same slack hides allows.
            if (entry.resetsAt + SAME_WINDOW_MS > now) {
                kept.add(entry);
            }
        }
        // Hands back the same instance when nothing was dropped.
        return kept.size() == entries.size() ? this : new Dismissals(kept);
    }

    public List<Object> toJson() {
        List<Object> out = new ArrayList<>();
        for (Entry entry : entries) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("account", entry.account);
            json.put("five", entry.fiveHour);
            json.put("resets", entry.resetsAt);
            // fromJson accepts only a Long here, so the level is written as one.
            json.put("level", (long) entry.level);
            out.add(json);
        }
        return out;
    }

    /**
     * Reads the kept set leniently: anything that is not exactly such an entry is
     * dropped, never allowed to throw.
     */
    public static Dismissals fromJson(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return NONE;
        }
        List<Entry> parsed = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> json)) {
                continue;
            }
            Object account = json.get("account");
            Object fiveHour = json.get("five");
            Object resetsAt = json.get("resets");
            Object level = json.get("level");
            // An account name must be 1 to 64 characters long.
            if (!(account instanceof String name) || name.isEmpty() || name.length() > 64) {
                continue;
            }
            // Types must match exactly. A level outside 0 to 4, or a reset stored as anything but
            // a Long, drops the entry.
            if (!(fiveHour instanceof Boolean five) || !(resetsAt instanceof Long resets)
                    || !(level instanceof Long mark) || mark < 0 || mark > LEVELS.size()) {
                continue;
            }
            parsed.add(new Entry(name, five, resets, mark.intValue()));
        }
        // The cap holds no matter who wrote the file, so keep the newest.
        while (parsed.size() > MAX) {
            parsed.remove(0);
        }
        return new Dismissals(parsed);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dismissals d && d.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
