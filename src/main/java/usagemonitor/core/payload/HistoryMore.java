/*
 * Holds a validated, immutable usage archive that is parsed from a nested wire map, written back
 * to one, and turned into new narrowed or name-stripped copies. Each constructor checks its
 * inputs: 12 weekly starts, 2 yearly starts, and a breakdown for each of the five periods. fromMap
 * reads the map through LinkPayload and HistoryNumbers, checking keys, counts and ranges, then
 * builds the objects through those constructors, so their checks run again. toMap writes the same
 * key layout back. Equality and hashing compare these wire forms.
 */
package usagemonitor.core.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import usagemonitor.core.TokenBreakdown;

/**
 * The shared usage archive: weekly bucket starts for 12 weeks, yearly bucket
 * starts for 2 years, per-account history in each {@link Account}, and a
 * whole-line breakdown for every {@link Period}. On the wire it is the
 * {@code more} field of the {@code hist} object.
 */
public final class HistoryMore {

    /** The fixed width of the shared weekly span. */
    public static final int WEEKS = 12;
    /** The fixed width of the shared yearly span. */
    public static final int YEARS = 2;

    /** Whole-line periods, in wire key order. */
    public enum Period {
        HOUR("h"), DAY("d"), WEEK("w"), MONTH("m"), YEAR("y");

        /**
         * The short wire key, used by brkMap when writing and by brk when reading.
         */
        final String key;

        Period(String key) {
            this.key = key;
        }
    }

    /** The shared archive: starts, per-account history, and whole-line buckets. */
    public final List<Long> weekStarts;
    public final List<Long> yearStarts;
    public final List<Account> accounts;
    /**
     * Kept as an unmodifiable EnumMap, so iteration runs HOUR to YEAR whatever the order of the
     * caller's map.
     */
    private final Map<Period, Breakdown> all;

    public HistoryMore(List<Long> weekStarts, List<Long> yearStarts, List<Account> accounts,
                       Map<Period, Breakdown> all) {
        this.weekStarts = fixed(weekStarts, WEEKS);
        this.yearStarts = fixed(yearStarts, YEARS);
        // List.copyOf rejects null elements, so a null account fails here.
        this.accounts = List.copyOf(accounts);
        this.all = periods(all);
    }

    /** The whole-line buckets, every period present. */
    public Map<Period, Breakdown> all() {
        return all;
    }

    private static Map<Period, Breakdown> periods(Map<Period, Breakdown> map) {
        // Only the entry count is compared with the five periods. The EnumMap copy then puts the
        // entries in declaration order.
        if (map == null || map.size() != Period.values().length) {
            throw new IllegalArgumentException("a breakdown for every period");
        }
        return Collections.unmodifiableMap(new EnumMap<>(map));
    }

    private static List<Long> fixed(List<Long> values, int size) {
        // Nulls and negatives are rejected before copying. For example, 11 weekly values, or a -1,
        // fails with "exactly 12 numbers of 0 or more".
        if (values == null || values.size() != size
                || values.stream().anyMatch(v -> v == null || v < 0)) {
            throw new IllegalArgumentException("exactly " + size + " numbers of 0 or more");
        }
        return List.copyOf(values);
    }

    /** Strip display names across every bucket. */
    public HistoryMore withoutNames() {
        return mapAll(Breakdown::withoutNames);
    }

    /** Strip project names across every bucket. */
    public HistoryMore withoutProjects() {
        return mapAll(Breakdown::withoutProjects);
    }

    /**
     * Applies op to the five buckets of each account and to the five whole-line buckets, and keeps
     * the starts. The result goes through the constructor again, so its checks are repeated.
     */
    private HistoryMore mapAll(UnaryOperator<Breakdown> op) {
        List<Account> mapped = new ArrayList<>();
        accounts.forEach(a -> mapped.add(a.map(op)));
        Map<Period, Breakdown> whole = new EnumMap<>(Period.class);
        all.forEach((p, b) -> whole.put(p, op.apply(b)));
        return new HistoryMore(weekStarts, yearStarts, mapped, whole);
    }

    /**
     * Narrow to the accounts at {@code index}. The whole-line buckets are
     * recomputed: a single account's own buckets, or the sum of every selected
     * account's buckets. The shared starts are untouched. A selection of every
     * account in order is the identity.
     */
    public HistoryMore only(List<Integer> index) {
        List<Account> sub = new ArrayList<>();
        // Accounts are looked up before the identity test, so an out-of-range index fails even
        // when the sizes match. Duplicates are allowed: [0, 0] selects the first account twice,
        // and merged counts it twice.
        index.forEach(i -> sub.add(accounts.get(i)));
        // Identity holds only for exactly 0..n-1 in order. With three accounts, [0, 1, 2] returns
        // this, while [2, 1, 0] builds a new archive with the accounts reordered and the buckets
        // summed.
        boolean all = index.size() == accounts.size()
                && index.equals(IntStream.range(0, accounts.size()).boxed().toList());
        if (all) {
            return this;
        }
        Map<Period, Breakdown> whole = new EnumMap<>(Period.class);
        for (Period p : Period.values()) {
            // One selected account reuses its own breakdown. An empty selection makes merged
            // return zero totals and empty maps.
            whole.put(p, sub.size() == 1 ? sub.get(0).brk().get(p) : merged(sub, p));
        }
        return new HistoryMore(weekStarts, yearStarts, sub, whole);
    }

    /** One period's per-account buckets summed into a shaped breakdown. */
    private static Breakdown merged(List<Account> sub, Period p) {
        // LinkedHashMap keeps row names in the order first seen across accounts. merge adds the
        // tokens of rows with the same name, so a row "x" with 10 in one account and 5 in another
        // becomes 15.
        Map<String, Long> rowNames = new LinkedHashMap<>();
        long input = 0;
        long cacheWrites = 0;
        long cacheReads = 0;
        long output = 0;
        Map<String, Long> models = new LinkedHashMap<>();
        Map<String, Long> projects = new LinkedHashMap<>();
        for (Account a : sub) {
            Breakdown b = a.brk().get(p);
            b.tokens().rows().forEach(r -> rowNames.merge(r.name(), r.tokens(), Long::sum));
            input += b.tokens().input();
            cacheWrites += b.tokens().cacheWrites();
            cacheReads += b.tokens().cacheReads();
            output += b.tokens().output();
            b.models().forEach((n, t) -> models.merge(n, t, Long::sum));
            b.projects().forEach((n, t) -> projects.merge(n, t, Long::sum));
        }
        // The Breakdown constructor then strips drills and passes the summed models and projects
        // through HistoryNumbers.top, so these maps may not reach it unchanged.
        return new Breakdown(TokenBreakdown.ofRows(rowNames, input, cacheWrites, cacheReads, output),
                models, projects);
    }

    /** The wire form, the {@code more} field of the {@code hist} object. */
    Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Copied into ArrayLists so the wire map holds mutable lists of its own, not the immutable
        // fields.
        out.put("weeks", new ArrayList<>(weekStarts));
        out.put("years", new ArrayList<>(yearStarts));
        out.put("all", brkMap(all));
        List<Object> accts = new ArrayList<>();
        for (Account account : accounts) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("w", new ArrayList<>(account.weeks()));
            a.put("y", new ArrayList<>(account.years()));
            a.put("brk", brkMap(account.brk()));
            accts.add(a);
        }
        out.put("accts", accts);
        return out;
    }

    private static Map<String, Object> brkMap(Map<Period, Breakdown> buckets) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Both the whole-line map and each account's map are EnumMaps, so keys come out in the
        // order h, d, w, m, y.
        buckets.forEach((p, b) -> out.put(p.key, b.toMap()));
        return out;
    }

    /**
     * Allowed key sets handed to LinkPayload.keys for each level of the wire form. models and
     * projects are optional because toMap omits them when they are empty.
     */
    static final Set<String> KEYS = Set.of("weeks", "years", "all", "accts");
    static final Set<String> ACCT_KEYS = Set.of("w", "y", "brk");
    static final Set<String> BRK_KEYS = Set.of("t");
    static final Set<String> OPTIONAL_BRK_KEYS = Set.of("models", "projects");

    /** Parse the wire form; {@code acctCount} is the accounts array's length. */
    static HistoryMore fromMap(Object value, int acctCount) throws PayloadException {
        String p = "hist.more";
        Map<String, Object> m = LinkPayload.map(value, p);
        LinkPayload.keys(m, KEYS, p);
        // The shared starts are bounded only by Long.MAX_VALUE, while per-account counts are
        // capped at HistoryNumbers.MAX_TOKENS.
        List<Long> weeks = numbers(m.get("weeks"), p + ".weeks", WEEKS, Long.MAX_VALUE);
        List<Long> years = numbers(m.get("years"), p + ".years", YEARS, Long.MAX_VALUE);
        Map<Period, Breakdown> all = brk(m.get("all"), p + ".all");
        List<Object> acctArray = LinkPayload.list(m.get("accts"), p + ".accts", acctCount);
        // acctCount is also passed to LinkPayload.list, but the length is checked again here so
        // that a mismatch fails with "one per account".
        if (acctArray.size() != acctCount) {
            throw new PayloadException(p + ".accts: one per account");
        }
        List<Account> accounts = new ArrayList<>();
        for (int ai = 0; ai < acctArray.size(); ai++) {
            // Paths such as "hist.more.accts[2].w" name where a parse error occurred.
            String ap = p + ".accts[" + ai + "]";
            Map<String, Object> am = LinkPayload.map(acctArray.get(ai), ap);
            LinkPayload.keys(am, ACCT_KEYS, ap);
            accounts.add(new Account(
                    numbers(am.get("w"), ap + ".w", WEEKS, HistoryNumbers.MAX_TOKENS),
                    numbers(am.get("y"), ap + ".y", YEARS, HistoryNumbers.MAX_TOKENS),
                    brk(am.get("brk"), ap + ".brk")));
        }
        return new HistoryMore(weeks, years, accounts, all);
    }

    private static Map<Period, Breakdown> brk(Object value, String p) throws PayloadException {
        Map<String, Object> m = LinkPayload.map(value, p);
        LinkPayload.keys(m, Set.of(Period.HOUR.key, Period.DAY.key, Period.WEEK.key,
                Period.MONTH.key, Period.YEAR.key), p);
        Map<Period, Breakdown> out = new EnumMap<>(Period.class);
        for (Period period : Period.values()) {
            out.put(period, breakdown(m.get(period.key), p + "." + period.key));
        }
        return out;
    }

    /** One whole-line breakdown from its wire map. */
    static Breakdown breakdown(Object value, String p) throws PayloadException {
        Map<String, Object> m = LinkPayload.map(value, p);
        LinkPayload.keys(m, BRK_KEYS, OPTIONAL_BRK_KEYS, p);
        Map<String, Object> t = LinkPayload.map(m.get("t"), p + ".t");
        // "drill" is rejected outright in the wire form. A Breakdown built in code has its drills
        // stripped by the constructor instead.
        if (t.containsKey("drill")) {
            throw new PayloadException(p + ".t: has a field that is not allowed");
        }
        return new Breakdown(SessionDetail.spent(t, p + ".t"),
                HistoryNumbers.names(m.get("models"), p + ".models", true),
                HistoryNumbers.names(m.get("projects"), p + ".projects", false));
    }

    private static List<Long> numbers(Object value, String p, int size, long max)
            throws PayloadException {
        List<Object> array = LinkPayload.list(value, p, size);
        // The exact length is checked again after LinkPayload.list, so a short or long array fails
        // with this message.
        if (array.size() != size) {
            throw new PayloadException(p + ": exactly " + size + " numbers");
        }
        List<Long> out = new ArrayList<>();
        for (Object e : array) {
            // Each element must be an integer from 0 to max.
            out.add(LinkPayload.integer(e, p, 0L, max));
        }
        return out;
    }

    /** A per-account history: its own weeks and years, and its own whole-line. */
    public record Account(List<Long> weeks, List<Long> years, Map<Period, Breakdown> brk) {

        public Account(List<Long> weeks, List<Long> years, Map<Period, Breakdown> brk) {
            this.weeks = fixed(weeks, WEEKS);
            this.years = fixed(years, YEARS);
            this.brk = periods(brk);
        }

        /**
         * Maps only the breakdowns; the weeks and years pass through and are checked again by the
         * constructor.
         */
        Account map(UnaryOperator<Breakdown> op) {
            Map<Period, Breakdown> mapped = new EnumMap<>(Period.class);
            brk.forEach((p, b) -> mapped.put(p, op.apply(b)));
            return new Account(weeks, years, mapped);
        }
    }

    /** A whole-line breakdown, shaped to the invariant. */
    public record Breakdown(TokenBreakdown tokens, Map<String, Long> models, Map<String, Long> projects) {

        public Breakdown(TokenBreakdown tokens, Map<String, Long> models, Map<String, Long> projects) {
            // Every Breakdown, whether parsed, merged or stripped, passes through here, so no
            // instance keeps drills or untrimmed name maps.
            this.tokens = tokens.withoutDrills();
            this.models = HistoryNumbers.top(models);
            this.projects = HistoryNumbers.top(projects);
        }

        Breakdown withoutNames() {
            return new Breakdown(tokens.withoutNames(), Map.of(), Map.of());
        }

        Breakdown withoutProjects() {
            // Row names are stripped from the tokens here as well, as in withoutNames, but models
            // are kept.
            return new Breakdown(tokens.withoutNames(), models, Map.of());
        }

        Map<String, Object> toMap() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("t", SessionDetail.spentMap(tokens));
            // Empty maps are omitted, matching the optional keys accepted by breakdown when
            // parsing.
            if (!models.isEmpty()) {
                out.put("models", new LinkedHashMap<>(models));
            }
            if (!projects.isEmpty()) {
                out.put("projects", new LinkedHashMap<>(projects));
            }
            return out;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the wire forms are equal. Map equality ignores insertion order, and each
            // call builds fresh maps.
            return o instanceof Breakdown b && b.toMap().equals(toMap());
        }

        @Override
        public int hashCode() {
            return toMap().hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Archive equality likewise serializes both sides in full, including every account.
        return o instanceof HistoryMore m && m.toMap().equals(toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }
}
