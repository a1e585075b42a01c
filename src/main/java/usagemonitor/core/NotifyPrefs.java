package usagemonitor.core;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The options for the phone notifications: a master switch, each type individually switchable,
 * the thresholds that count for every limit (or per account per limit), the limit percentage,
 * quiet hours and the reminder waits.
 *
 * <p>Here the options are only stored and tidied up; whether the reset soon key and the wait keys
 * are written out is controlled by {@link #withoutResetSoonKey} and {@link #withoutWaitKeys}.
 */
public final class NotifyPrefs {
    /** The default levels: 50, 75, 90, 100. */
    public static final List<Integer> DEFAULT_LEVELS = List.of(50, 75, 90, 100);
    /** At most this many percentages per set. */
    public static final int MAX_LEVELS = 8;
    /** The allowed "reached this much percent of the limit" values. */
    public static final List<Integer> LIMIT_CHOICES = List.of(90, 95, 98, 100);

    /**
     * Quiet hours are minutes of the day, 0 to 1439 (22 * 60 = 1320); a stored value outside that
     * range falls back to these.
     */
    public static final int DEFAULT_QUIET_FROM = 22 * 60; // 22:00
    public static final int DEFAULT_QUIET_TO = 7 * 60; // 07:00

    /** The starting state: everything on except the types that are off by default, quiet hours off. */
    public static final NotifyPrefs DEFAULT =
            new NotifyPrefs(true, defaults(), DEFAULT_LEVELS, Map.of(), 100, false,
                    DEFAULT_QUIET_FROM, DEFAULT_QUIET_TO, 0L);

    /** Master kill switch: off means nothing is sent, whatever the switches are at. */
    public final boolean on;
    /**
     * Always holds every Type, because the constructor lays the given map over defaults(); so
     * get() in wants and typeOn never returns null.
     */
    private final Map<Type, Boolean> types;
    /** The default thresholds that count for every limit (cleaned). */
    public final List<Integer> levels;
    /**
     * The deviations from {@link #levels}, one set per account and limit ({@code h5} or {@code d7}):
     * either the stored set replaces the default levels, or {@code []} switches thresholds for this
     * limit off entirely. Unmodifiable and cleaned like {@link #levels}.
     */
    private final Map<String, Map<String, List<Integer>>> custom;
    /** A limit counts as reached from this percentage of its limit; 100 for all of it. */
    public final int limitPct;
    /**
     * Quiet hours include the start minute and exclude the end minute, and may wrap past midnight.
     */
    public final boolean quiet;
    public final int quietFrom;
    public final int quietTo;
    /** When these options were last changed; the newer one wins in {@link #newer}. */
    public final long changedAt;
    /** Whether {@link #toJson} may write the reset soon key. */
    private final boolean writesResetSoon;
    /** How long a waiting session may be away before the reminder comes. */
    public final Waits waits;
    /** Whether {@link #toJson} writes the reminder keys. */
    private final boolean writesWaits;

    /**
     * Declaration order is the display order of shown() and the key order in toJson. code()
     * derives the stored key from the constant name, so renaming a constant changes which stored
     * key it reads.
     */
    public enum Type {
        THRESHOLD("Usage thresholds", "A limit passes one of your percentages.", true, true),
        LIMIT("Limit reached", "A limit is used up.", true, true),
        RESET("Reset happened", "A limit that was in use starts a new window.", true, false),
        RESET_SOON("Reset soon", "About 15 minutes before a limit that was in use resets.", true,
                false),
        PACE("Pace warning", "At this pace you may reach a limit before its reset.", true, true),
        NEEDS_YOU("Session needs you", "A session may be waiting for you, or something went wrong.",
                true, true),
        SCRIPT("Script stopped or failed", "A script on the Scripts page stops or can't start.",
                true, true),
        RATIO("Your ratio changed",
                "Stintmon's estimate of tokens per 1% moved (usage history).", true, true),
        OTHER_STALE("Outside usage stale",
                "An outside usage file is more than 4 hours old.", false, true),
        PC_LOST("Computer connection lost",
                "With Stay connected on, the computer is out of reach for 5 minutes.", true, true);

        /** The option's short name. */
        public final String label;
        /** What happens for this type. */
        public final String detail;
        /** Whether the type is offered; {@link #shown} lists only those. */
        public final boolean built;
        /**
         * A type missing from stored JSON or from a given map reads back in this state.
         */
        final boolean onByDefault;

        Type(String label, String detail, boolean built, boolean onByDefault) {
            this.label = label;
            this.detail = detail;
            this.built = built;
            this.onByDefault = onByDefault;
        }

        /** The name of this type in the stored JSON. */
        public String code() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The types the toggles are offered for, in display order. */
        public static List<Type> shown() {
            List<Type> shown = new ArrayList<>();
            for (Type t : values()) {
                if (t.built) shown.add(t);
            }
            return shown;
        }
    }

    /**
     * How long a session that is "waiting" may sit there before the reminder, how long an error
     * may stand before the warning, and whether longer waits are allowed. Milliseconds.
     */
    public record Waits(long waitingMs, long errorMs, boolean longer) {
        /** The offered waiting times: 1, 2.5, 5 and 10 minutes. */
        public static final List<Long> WAITING_CHOICES =
                List.of(1 * 60_000L, 2_500L * 60, 5 * 60_000L, 10 * 60_000L);
        /** The shortest waiting time; anything shorter is raised to it... */
        public static final long MIN_WAITING_MS = 30_000L;
        /** ...and anything longer lowered to this. */
        public static final long MAX_WAITING_MS = 60 * 60_000L;
        /** How long an error may stand before the warning: right away, one, two or five minutes. */
        public static final List<Long> ERROR_CHOICES = List.of(0L, 1 * 60_000L, 2 * 60_000L, 5 * 60_000L);
        /** Two and a half minutes for waiting sessions; errors get one minute. */
        public static final Waits DEFAULT = new Waits(2_500L * 60, 1 * 60_000L, true);

        /** {@code waitingMs} is clamped to 30 s to an hour; an unknown {@code errorMs} becomes one minute. */
        public Waits {
            // For example 10_000 becomes 30_000 and two hours becomes 3_600_000. waitingMs need
            // not be one of WAITING_CHOICES.
            waitingMs = Math.max(MIN_WAITING_MS, Math.min(MAX_WAITING_MS, waitingMs));
            errorMs = ERROR_CHOICES.contains(errorMs) ? errorMs : 1 * 60_000L;
        }
    }

    /**
     * Used for DEFAULT and legacy: both write flags on and the default waits.
     */
    private NotifyPrefs(
            boolean on, Map<Type, Boolean> types, List<Integer> levels,
            Map<String, Map<String, List<Integer>>> custom, int limitPct,
            boolean quiet, int quietFrom, int quietTo, long changedAt) {
        this(on, types, levels, custom, limitPct, quiet, quietFrom, quietTo, changedAt, true,
                Waits.DEFAULT, true);
    }

    /**
     * @param types    any of the types; unmentioned types take their default state
     * @param levels   the common thresholds; cleaned up like the per-account sets below
     * @param custom   per account ({@code h5}/{@code d7}) either the set that replaces the common
     *                 thresholds, or the empty {@code []} for "switch off for this one"; other
     *                 keys are dropped, and so are accounts left with none
     * @param limitPct one of {@link #LIMIT_CHOICES}, otherwise 100
     */
    private NotifyPrefs(
            boolean on, Map<Type, Boolean> types, List<Integer> levels,
            Map<String, Map<String, List<Integer>>> custom, int limitPct,
            boolean quiet, int quietFrom, int quietTo, long changedAt,
            boolean writesResetSoon, Waits waits, boolean writesWaits) {
        this.writesResetSoon = writesResetSoon;
        this.waits = waits == null ? Waits.DEFAULT : waits;
        this.writesWaits = writesWaits;
        this.on = on;
        // Starts from the defaults so that a type left out of the given map still has a value.
        EnumMap<Type, Boolean> m = defaults();
        m.putAll(types);
        this.types = Collections.unmodifiableMap(m);
        this.levels = clean(levels);
        // Only the h5 and d7 keys survive. An account with neither, or with a null or empty key,
        // is dropped. An empty set is kept, since it means off for that limit.
        Map<String, Map<String, List<Integer>>> c = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<Integer>>> account : custom.entrySet()) {
            Map<String, List<Integer>> kinds = new LinkedHashMap<>();
            for (Map.Entry<String, List<Integer>> k : account.getValue().entrySet()) {
                if (k.getKey().equals(H5) || k.getKey().equals(D7)) {
                    kinds.put(k.getKey(), clean(k.getValue()));
                }
            }
            if (!kinds.isEmpty() && account.getKey() != null && !account.getKey().isEmpty()) {
                c.put(account.getKey(), Collections.unmodifiableMap(kinds));
            }
        }
        this.custom = Collections.unmodifiableMap(c);
        this.limitPct = LIMIT_CHOICES.contains(limitPct) ? limitPct : 100;
        this.quiet = quiet;
        // Anything outside 0 to 1439 takes the fallback rather than wrapping; 1440 gives the
        // default, not 0.
        this.quietFrom = minuteOfDay(quietFrom, DEFAULT_QUIET_FROM);
        this.quietTo = minuteOfDay(quietTo, DEFAULT_QUIET_TO);
        // Negative times become 0, so any real change time wins in newer.
        this.changedAt = Math.max(0L, changedAt);
    }

    /**
     * A new modifiable map on each call, because callers change it.
     */
    private static EnumMap<Type, Boolean> defaults() {
        EnumMap<Type, Boolean> m = new EnumMap<>(Type.class);
        for (Type t : Type.values()) m.put(t, t.onByDefault);
        return m;
    }

    private static int minuteOfDay(int minute, int fallback) {
        return minute >= 0 && minute < 24 * 60 ? minute : fallback;
    }

    /** The keys of the per-account sets: the five-hour and the seven-day limit. */
    public static final String H5 = "h5";
    public static final String D7 = "d7";

    /** Sorted ascending, without duplicates or values outside 1 to 100, capped at {@link #MAX_LEVELS}. */
    static List<Integer> clean(List<Integer> in) {
        // For example [100, 50, 50, 0, null, 120] gives [50, 100]; null input gives an empty list.
        TreeSet<Integer> sorted = new TreeSet<>();
        if (in != null) {
            for (Integer n : in) if (n != null && n >= 1 && n <= 100) sorted.add(n);
        }
        List<Integer> kept = new ArrayList<>(sorted);
        // The cap keeps the eight lowest values, and the result is unmodifiable.
        return List.copyOf(kept.subList(0, Math.min(kept.size(), MAX_LEVELS)));
    }

    /** Options built from the older single-level settings; the rest stays the default. */
    public static NotifyPrefs legacy(
            boolean levels, int level, boolean limit, int limitPct,
            boolean pace, boolean needsYou) {
        // The single old level becomes a one-element common set; if it lies outside 1 to 100,
        // clean leaves no thresholds. A limitPct outside LIMIT_CHOICES becomes 100.
        EnumMap<Type, Boolean> m = defaults();
        m.put(Type.THRESHOLD, levels);
        m.put(Type.LIMIT, limit);
        m.put(Type.PACE, pace);
        m.put(Type.NEEDS_YOU, needsYou);
        return new NotifyPrefs(true, m, List.of(level), Map.of(), limitPct, false,
                DEFAULT_QUIET_FROM, DEFAULT_QUIET_TO, 0L);
    }

    public boolean wants(Type t) {
        // Both the master switch and the type's own switch must be on.
        return on && types.get(t).booleanValue();
    }

    /** Whether the switch stands for this type, regardless of the master kill switch: the toggle's own state. */
    public boolean typeOn(Type t) {
        return types.get(t);
    }

    /** The thresholds for this account and limit: its own set if there is one, otherwise the common ones. */
    public List<Integer> levels(String account, boolean fiveHour) {
        // An unknown account, or an account without an entry for this limit, falls back to the
        // common levels. An own empty set is returned as is and means no thresholds.
        Map<String, List<Integer>> mine = custom.get(account);
        List<Integer> own = mine == null ? null : mine.get(fiveHour ? H5 : D7);
        return own != null ? own : levels;
    }

    /** Whether this account has its own set for this limit. */
    public boolean hasOwnLevels(String account, boolean fiveHour) {
        Map<String, List<Integer>> mine = custom.get(account);
        return mine != null && mine.containsKey(fiveHour ? H5 : D7);
    }

    /** Whether quiet hours cover this instant (over midnight included; equal start and end means never). */
    public boolean quietAt(long atMs, ZoneId zone) {
        // Equal start and end means quiet hours never apply, even while switched on.
        if (!quiet || quietFrom == quietTo) return false;
        LocalTime t = Instant.ofEpochMilli(atMs).atZone(zone).toLocalTime();
        // Seconds are dropped, so 06:59:59 counts as minute 419.
        int minute = t.getHour() * 60 + t.getMinute();
        // With 22:00 to 07:00 (1320 and 420), 23:30 = 1410 and 06:59 = 419 are quiet, but 07:00 =
        // 420 is not.
        return quietFrom < quietTo
                ? minute >= quietFrom && minute < quietTo
                : minute >= quietFrom || minute < quietTo;
    }

    /**
     * Every user change through a with method turns both write flags back on. Only onlyFor and
     * renamed keep the current flags.
     */
    public NotifyPrefs withOn(boolean v, long changedAt) {
        return new NotifyPrefs(v, types, levels, custom, limitPct, quiet, quietFrom, quietTo,
                changedAt, true, waits, true);
    }

    public NotifyPrefs withType(Type t, boolean v, long changedAt) {
        EnumMap<Type, Boolean> m = new EnumMap<>(types);
        m.put(t, v);
        return new NotifyPrefs(on, m, levels, custom, limitPct, quiet, quietFrom, quietTo, changedAt,
                true, waits, true);
    }

    public NotifyPrefs withLevels(List<Integer> v, long changedAt) {
        return new NotifyPrefs(on, types, v, custom, limitPct, quiet, quietFrom, quietTo, changedAt,
                true, waits, true);
    }

    /**
     * Stores or removes one account-specific set. A value of {@code null} means: use the common
     * set again; {@code []} means: switch thresholds off for this one.
     */
    public NotifyPrefs withLevels(
            String account, boolean fiveHour, List<Integer> levels, long changedAt) {
        // The inner maps are copied because the stored ones are unmodifiable and one is changed
        // below.
        Map<String, Map<String, List<Integer>>> next = new LinkedHashMap<>();
        custom.forEach((k, v) -> next.put(k, new LinkedHashMap<>(v)));
        Map<String, List<Integer>> mine =
                next.computeIfAbsent(Objects.requireNonNull(account), k -> new LinkedHashMap<>());
        if (levels == null) {
            mine.remove(fiveHour ? H5 : D7);
            // Removing the last set drops the account, so hasOwnLevels and ownAccounts no longer
            // see it.
            if (mine.isEmpty()) next.remove(account);
        } else {
            // Stored as given; the constructor cleans it.
            mine.put(fiveHour ? H5 : D7, levels);
        }
        return new NotifyPrefs(on, types, this.levels, next, limitPct, quiet, quietFrom, quietTo,
                changedAt, true, waits, true);
    }

    /** Accounts with their own thresholds. */
    public Set<String> ownAccounts() {
        return custom.keySet();
    }

    /** Removes the deviations for accounts that are not in the given collection. */
    public NotifyPrefs onlyFor(Collection<String> live) {
        Map<String, Map<String, List<Integer>>> kept = new LinkedHashMap<>(custom);
        // An empty collection drops every deviation.
        kept.keySet().retainAll(new HashSet<>(live));
        // Returns this instance when nothing was removed. changedAt is kept either way, so pruning
        // does not count as a user change.
        return kept.size() == custom.size() ? this : new NotifyPrefs(
                on, types, levels, kept, limitPct, quiet, quietFrom, quietTo, changedAt,
                writesResetSoon, waits, writesWaits);
    }

    /**
     * Carries the deviations over to another account key. Unchanged when the old key has none;
     * a set already stored on the new key is replaced by the old key's.
     */
    public NotifyPrefs renamed(String oldKey, String newKey) {
        // Null keys, identical keys, or an old key without deviations leave the options as they
        // are.
        if (oldKey == null || newKey == null || oldKey.equals(newKey)
                || !custom.containsKey(oldKey)) return this;
        var next = new LinkedHashMap<String, Map<String, List<Integer>>>();
        custom.forEach((k, v) -> {
            // Any entry already on newKey is dropped. The old key's sets take newKey at the old
            // key's place in the order.
            if (!k.equals(newKey)) next.put(k.equals(oldKey) ? newKey : k, v);
        });
        return new NotifyPrefs(on, types, levels, next, limitPct, quiet, quietFrom, quietTo,
                changedAt, writesResetSoon, waits, writesWaits);
    }

    /** Of two sets of options, the one changed later (on a tie, the one on hand). */
    public static NotifyPrefs newer(NotifyPrefs mine, NotifyPrefs other) {
        // mine must not be null. A null other keeps mine, and so does a tie.
        return other != null && other.changedAt > mine.changedAt ? other : mine;
    }

    /** The same options, but {@link #toJson} leaves the reset soon key out. */
    public NotifyPrefs withoutResetSoonKey() {
        if (!writesResetSoon) return this;
        return new NotifyPrefs(on, types, levels, custom, limitPct, quiet, quietFrom, quietTo,
                changedAt, false, waits, writesWaits);
    }

    /** The options with the reminder waits the user set. */
    public NotifyPrefs withWaits(Waits v, long changedAt) {
        return new NotifyPrefs(on, types, levels, custom, limitPct, quiet, quietFrom, quietTo,
                changedAt, true, v, true);
    }

    /** The same options, but {@link #toJson} leaves the reminder keys out. */
    public NotifyPrefs withoutWaitKeys() {
        if (!writesWaits) return this;
        return new NotifyPrefs(on, types, levels, custom, limitPct, quiet, quietFrom, quietTo,
                changedAt, writesResetSoon, waits, false);
    }

    public NotifyPrefs withLimitPct(int v, long changedAt) {
        return new NotifyPrefs(on, types, levels, custom, v, quiet, quietFrom, quietTo, changedAt,
                true, waits, true);
    }

    public NotifyPrefs withQuiet(boolean v, int from, int to, long changedAt) {
        return new NotifyPrefs(on, types, levels, custom, limitPct, v, from, to, changedAt, true,
                waits, true);
    }

    /**
     * Parses the entry field format: percentages separated by commas, semicolons or spaces, each
     * with an optional % sign. Errors say something the user can do.
     */
    public static List<Integer> parseLevels(String in) {
        List<Integer> result = new ArrayList<>();
        if (in == null) return result;
        // Splits on runs of commas, semicolons and whitespace. A leading separator yields an empty
        // piece, which is skipped, so " 50%, 75;90" gives [50, 75, 90].
        for (String raw : in.split("[,;\\s]+")) {
            // Only one trailing % is removed; "50%%" fails as not a whole number.
            String t = raw.endsWith("%") ? raw.substring(0, raw.length() - 1) : raw;
            if (t.isEmpty()) continue;
            final int n;
            try {
                n = Integer.parseInt(t);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Use whole numbers from 1 to 100, such as 50, 75, 90.");
            }
            if (n < 1 || n > 100) {
                throw new IllegalArgumentException("Each percentage must be from 1 to 100.");
            }
            result.add(n);
        }
        // Counted after removing duplicates, so repeats don't count against the limit; nine
        // different values throw.
        if (new TreeSet<>(result).size() > MAX_LEVELS) {
            throw new IllegalArgumentException("At most " + MAX_LEVELS + " percentages.");
        }
        // Sorts and removes duplicates: "90 50 50" gives [50, 90].
        return clean(result);
    }

    /** The levels as a line for the entry field ("50, 75, 90"), "none" if there are none. */
    public static String levelsText(List<Integer> levels) {
        // levels must not be null.
        if (levels.isEmpty()) return "none";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(levels.get(i));
        }
        return sb.toString();
    }

    /** Parses the time fields' "HH:MM" to minutes of day; errors say something the user can do. */
    public static int parseHhmm(String in) {
        String t = in == null ? "" : in.strip();
        int colon = t.indexOf(':');
        // One or two hour digits before the colon, exactly two minute digits after it.
        if (colon < 1 || colon > 2 || t.length() - colon != 3) {
            throw new IllegalArgumentException(
                    "Type a time as hours and minutes, such as 22:00.");
        }
        final int h, m;
        try {
            // parseUnsignedInt refuses a minus sign, so "-1:00" gets the format message.
            h = Integer.parseUnsignedInt(t.substring(0, colon));
            m = Integer.parseUnsignedInt(t.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Type a time as hours and minutes, such as 22:00.");
        }
        if (h > 23 || m > 59) {
            throw new IllegalArgumentException("Use a time from 00:00 to 23:59.");
        }
        // "22:00" gives 22 * 60 + 0 = 1320.
        return h * 60 + m;
    }

    /** Formats minutes of day as an "HH:MM" field value. */
    public static String hhmm(int minuteOfDay) {
        // Expects 0 to 1439; 1320 gives "22:00" and 425 gives "07:05".
        return String.format(Locale.ROOT, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    // --- JSON ----------------------------------------------------------------------------

    /** The stored JSON form; numbers are written as longs. */
    public Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("on", on);
        Map<String, Object> t = new LinkedHashMap<>();
        for (Type kind : Type.values()) {
            // Reset soon is written only while its key may be written and it is switched on.
            if (kind == Type.RESET_SOON && !(writesResetSoon && types.get(kind))) continue;
            t.put(kind.code(), types.get(kind));
        }
        out.put("types", t);
        // Numbers go out as Long because fromJson accepts only Long numbers; anything else would
        // read back as the default.
        out.put("levels", longs(levels));
        Map<String, Object> c = new LinkedHashMap<>();
        custom.forEach((account, kinds) -> {
            Map<String, Object> k = new LinkedHashMap<>();
            kinds.forEach((kind, set) -> k.put(kind, longs(set)));
            c.put(account, k);
        });
        out.put("custom", c);
        out.put("limitPct", (long) limitPct);
        out.put("quiet", quiet);
        out.put("quietFrom", (long) quietFrom);
        out.put("quietTo", (long) quietTo);
        out.put("changedAt", changedAt);
        // Default waits are left out, since fromJson fills missing wait keys with the same
        // defaults.
        if (writesWaits && !waits.equals(Waits.DEFAULT)) {
            out.put("wait", waits.waitingMs());
            out.put("errorWait", waits.errorMs());
            out.put("longerWait", waits.longer());
        }
        return out;
    }

    private static List<Object> longs(List<Integer> l) {
        List<Object> a = new ArrayList<>();
        for (int n : l) a.add((long) n);
        return a;
    }

    /**
     * The tolerant reading of the stored JSON: anything missing or of the wrong kind takes its
     * default; anything that isn't a map gives {@link #DEFAULT}.
     */
    public static NotifyPrefs fromJson(Object raw) {
        // Also covers null input.
        if (!(raw instanceof Map<?, ?> in)) return DEFAULT;
        EnumMap<Type, Boolean> t = defaults();
        if (in.get("types") instanceof Map<?, ?> ts) {
            for (Type kind : Type.values()) {
                // Only Boolean values count; any other value keeps the type's default.
                if (ts.get(kind.code()) instanceof Boolean b) t.put(kind, b);
            }
        }
        Map<String, Map<String, List<Integer>>> custom = new LinkedHashMap<>();
        if (in.get("custom") instanceof Map<?, ?> cs) {
            for (Map.Entry<?, ?> a : cs.entrySet()) {
                // Entries whose key isn't a string or whose value isn't a map are skipped. An
                // account whose h5 and d7 are both unusable is added empty and then dropped by the
                // constructor.
                if (!(a.getKey() instanceof String account) || !(a.getValue() instanceof Map<?, ?> ks)) continue;
                Map<String, List<Integer>> kinds = new LinkedHashMap<>();
                for (String kind : List.of(H5, D7)) {
                    List<Integer> set = ints(ks.get(kind));
                    if (set != null) kinds.put(kind, set);
                }
                custom.put(account, kinds);
            }
        }
        // A levels key that isn't a list gives the default levels, but an empty list stays empty.
        List<Integer> levels = ints(in.get("levels"));
        // on defaults to true when missing or not a Boolean, while quiet defaults to false. The
        // wait values are clamped by Waits.
        return new NotifyPrefs(
                !(in.get("on") instanceof Boolean b) || b,
                t, levels != null ? levels : DEFAULT_LEVELS, custom,
                whole(in.get("limitPct"), 100),
                in.get("quiet") instanceof Boolean q && q,
                whole(in.get("quietFrom"), DEFAULT_QUIET_FROM),
                whole(in.get("quietTo"), DEFAULT_QUIET_TO),
                in.get("changedAt") instanceof Long c ? c : 0L,
                true,
                new Waits(in.get("wait") instanceof Long w ? w : Waits.DEFAULT.waitingMs(),
                        in.get("errorWait") instanceof Long e ? e : Waits.DEFAULT.errorMs(),
                        !(in.get("longerWait") instanceof Boolean longer) || longer),
                true);
    }

    /** The whole numbers from 1 to 100 in a list, skipping anything else; {@code null} if it isn't a list. */
    private static List<Integer> ints(Object raw) {
        // A list yields an empty result when none of its elements qualify, which differs from the
        // null returned for a missing key.
        if (!(raw instanceof List<?> l)) return null;
        List<Integer> result = new ArrayList<>();
        for (Object x : l) {
            // Only Long elements from 1 to 100 are kept; other elements are skipped silently.
            if (x instanceof Long n && n >= 1 && n <= 100) result.add((int) (long) n);
        }
        return result;
    }

    private static int whole(Object v, int fallback) {
        // A Long outside the int range takes the fallback instead of wrapping. Values inside the
        // range but still invalid are replaced later by the constructor.
        return v instanceof Long n && n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) (long) n : fallback;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotifyPrefs p
                && p.on == on
                && p.types.equals(types)
                && p.levels.equals(levels)
                && p.custom.equals(custom)
                && p.limitPct == limitPct
                && p.quiet == quiet
                && p.quietFrom == quietFrom
                && p.quietTo == quietTo
                && p.changedAt == changedAt
                && p.writesResetSoon == writesResetSoon
                && p.waits.equals(waits)
                && p.writesWaits == writesWaits;
    }

    @Override
    public int hashCode() {
        // The write flags are left out; equal objects still hash alike, since equals checks more
        // fields, not fewer.
        return Objects.hash(on, types, levels, custom, limitPct, quiet, quietFrom, quietTo, changedAt, waits);
    }

    @Override
    public String toString() {
        // Shows only part of the state.
        return "NotifyPrefs[on=" + on + ", levels=" + levels + ", quiet=" + quiet + "]";
    }
}
