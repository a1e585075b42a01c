package usagemonitor.core.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Usage history boiled down to numbers, account by account: hours, days, months, a week of hours for the heat map,
 * the rate line, the shift inputs, the biggest names, and the limit windows that played out. Every figure is a count
 * of tokens.
 */
public final class HistoryNumbers {

  /** The hours that may be sent, the most. */
  public static final int HOURS = 48;
  /** The fewest hours that may be sent. */
  public static final int MIN_HOURS = 24;
  /** The days sent. */
  public static final int DAYS = 30;
  /** The months sent. */
  public static final int MONTHS = 12;
  /** The week of hours the heat map shows. */
  public static final int HEAT = 7 * 24;
  /** The rate points kept, the most; the newest ones stay. */
  public static final int MAX_RATE = 90;
  /** The limit windows kept, the most. */
  public static final int MAX_WINDOWS = 12;
  /** The names in one name map, the most, "Other" included. */
  public static final int MAX_NAMES = 8;
  /** The week-over-week change that reads as a real shift, in each direction. */
  public static final double SHIFT = 0.15;
  /** A day, in milliseconds. */
  public static final long SHIFT_HELD_MS = 24L * 60 * 60 * 1000;
  /** The model family names allowed in {@link Account#models}. */
  public static final Set<String> MODEL_NAMES = Set.of("Fable", "Mythos", "Opus", "Sonnet", "Haiku", "Other");
  /** The largest token count accepted: well above any plausible month, far below 2^63. */
  static final long MAX_TOKENS = 1_000_000_000_000_000L;
  /**
   * Keys that must be present.
   */
  static final Set<String> KEYS = Set.of("hour", "days", "months", "keep", "accts", "wins");
  /** Keys that may be missing. */
  static final Set<String> OPTIONAL_KEYS = Set.of("more");
  /**
   * These account keys are required. toMap writes before, now and since even when null, so they
   * are always present.
   */
  static final Set<String> ACCT_KEYS = Set.of("h", "d", "m", "heat", "mtd", "lastSame", "rate", "before", "now", "since");
  /** Account keys that may be missing. */
  static final Set<String> OPTIONAL_ACCT_KEYS = Set.of("models", "projects", "sessions", "basis", "kinds");
  /** The counts in {@link Account#kinds} when there are any. */
  public static final int KINDS = 4;
  /**
   * All four window keys are required.
   */
  static final Set<String> WIN_KEYS = Set.of("a", "k", "end", "peak");

  /** The epoch of the first hour in {@link Account#hours}. */
  public final long hourStart;
  /** The epochs of the days in {@link Account#days}. */
  public final List<Long> dayStarts;
  /** The epochs of the months in {@link Account#months}. */
  public final List<Long> monthStarts;
  /** How many days are kept. */
  public final int keepDays;
  public final List<Account> accounts;
  /** The limit windows that played out, only the first {@link #MAX_WINDOWS} of them. */
  public final List<Win> windows;
  /** The extra details, one entry per account in {@link #accounts}, or {@code null} when there are none. */
  public final HistoryMore more;

  public HistoryNumbers(long hourStart, List<Long> dayStarts, List<Long> monthStarts,
                        int keepDays, List<Account> accounts, List<Win> windows) {
    this(hourStart, dayStarts, monthStarts, keepDays, accounts, windows, null);
  }

  private HistoryNumbers(long hourStart, List<Long> dayStarts, List<Long> monthStarts,
                         int keepDays, List<Account> accounts, List<Win> windows, HistoryMore more) {
    // more must carry one entry per account, checked before anything is stored.
    if (more != null && more.accounts.size() != accounts.size())
      throw new IllegalArgumentException("more for each account");
    this.more = more;
    this.hourStart = hourStart;
    this.dayStarts = fixed(dayStarts, DAYS);
    this.monthStarts = fixed(monthStarts, MONTHS);
    this.keepDays = keepDays;
    this.accounts = List.copyOf(accounts);
    // Each account is held to the first one's hour count. With no accounts the loop does not run,
    // and hourCount falls back to MIN_HOURS.
    for (Account a : this.accounts) if (a.hours.size() != this.accounts.get(0).hours.size())
      throw new IllegalArgumentException("as many hours for every account");
    // Windows keep the first MAX_WINDOWS, unlike the rate line, which keeps its last points.
    this.windows = List.copyOf(windows.size() > MAX_WINDOWS
      ? windows.subList(0, MAX_WINDOWS) : windows);
  }

  /** How many hours every account carries; {@link #MIN_HOURS} when there are no accounts. */
  public int hourCount() {
    // Every account has the same hour count, so the first speaks for all.
    return accounts.isEmpty() ? MIN_HOURS : accounts.get(0).hours.size();
  }

  /** This payload with the given extra details. */
  public HistoryNumbers withMore(HistoryMore more) {
    return new HistoryNumbers(hourStart, dayStarts, monthStarts, keepDays, accounts, windows, more);
  }

  /** This payload with every name map emptied. */
  public HistoryNumbers withoutNames() {
    List<Account> masked = new ArrayList<>();
    for (Account a : accounts) masked.add(a.withoutNames());
    return new HistoryNumbers(hourStart, dayStarts, monthStarts, keepDays, masked, windows,
      more == null ? null : more.withoutNames());
  }

  /** This payload with the project and session names dropped. */
  public HistoryNumbers withoutProjects() {
    List<Account> masked = new ArrayList<>();
    for (Account a : accounts) masked.add(a.withoutProjects());
    return new HistoryNumbers(hourStart, dayStarts, monthStarts, keepDays, masked, windows,
      more == null ? null : more.withoutProjects());
  }

  /** Only these accounts, in this order, with the account indices inside the kept entries pointed at their new places. */
  public HistoryNumbers only(List<Integer> accountIndices) {
    List<Account> kept = new ArrayList<>();
    // An index outside the current accounts throws, and a repeated index copies that account
    // twice.
    for (int a : accountIndices) kept.add(accounts.get(a));
    List<Win> mapped = new ArrayList<>();
    for (Win w : windows) {
      // Windows of accounts left out are dropped. When an index is listed twice, a window follows
      // the first place it appears.
      int moved = accountIndices.indexOf(w.account);
      if (moved >= 0) mapped.add(new Win(moved, w.kind, w.end, w.peak));
    }
    return new HistoryNumbers(hourStart, dayStarts, monthStarts, keepDays, kept, mapped,
      more == null ? null : more.only(accountIndices));
  }

  /** One account's figures, or all of them summed when the account is negative, one number per bucket. */
  public static long[] sum(List<Account> accounts, int account,
                           Function<Account, List<Long>> series, int size) {
    long[] out = new long[size];
    for (int k = 0; k < accounts.size(); k++) {
      if (account >= 0 && k != account) continue;
      List<Long> s = series.apply(accounts.get(k));
      for (int i = 0; i < size; i++) out[i] += s.get(i);
    }
    return out;
  }

  private static List<Long> fixed(List<Long> in, int size) {
    return fixed(in, size, size);
  }

  /**
   * Rejects a null list, a wrong size, and any null or negative entry. The copy keeps later
   * changes to the caller's list from showing.
   */
  private static List<Long> fixed(List<Long> in, int min, int max) {
    if (in == null || in.size() < min || in.size() > max)
      throw new IllegalArgumentException(min == max ? "exactly " + min + " numbers" : min + " to " + max + " numbers");
    for (Long v : in) if (v == null || v < 0) throw new IllegalArgumentException("numbers of 0 or more");
    return Collections.unmodifiableList(new ArrayList<>(in));
  }

  /**
   * The biggest names by count, ties by name; the rest, and any "Other" already there, summed under "Other",
   * so never more than {@link #MAX_NAMES} names.
   */
  static Map<String, Long> top(Map<String, Long> raw) {
    // Null and empty both give an empty map.
    if (raw == null || raw.isEmpty()) return Map.of();
    List<Map.Entry<String, Long>> es = new ArrayList<>(raw.entrySet());
    // Largest count comes first and ties go by name ascending, so the same input always keeps the
    // same names.
    es.sort(Map.Entry.<String, Long> comparingByValue().reversed()
      .thenComparing(Map.Entry.comparingByKey()));
    Map<String, Long> kept = new LinkedHashMap<>();
    long other = 0;
    for (int i = 0; i < es.size(); i++) {
      // Only the first seven sorted places can hold a real name, leaving the eighth for "Other".
      // An "Other" already among those seven still uses up its place, so fewer real names are
      // kept. With ten names and no "Other", the top seven stay and the last three are summed.
      if (i < MAX_NAMES - 1 && !"Other".equals(es.get(i).getKey()))
        kept.put(es.get(i).getKey(), es.get(i).getValue());
      else other += es.get(i).getValue();
    }
    // Zero counts in the tail add nothing, so a tail of zeros leaves no "Other" entry at all.
    if (other > 0) kept.merge("Other", other, Long::sum);
    return Collections.unmodifiableMap(kept);
  }

  /**
   * Key names here must match those fromMap reads back. The int fields are widened to long so
   * every number in the map is a Long.
   */
  Map<String, Object> toMap() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("hour", hourStart);
    // These are fresh copies, so whoever changes the map leaves this payload untouched.
    m.put("days", new ArrayList<>(dayStarts));
    m.put("months", new ArrayList<>(monthStarts));
    m.put("keep", (long) keepDays);
    List<Object> acctList = new ArrayList<>();
    for (Account a : accounts) acctList.add(a.toMap());
    m.put("accts", acctList);
    List<Object> winList = new ArrayList<>();
    for (Win w : windows) {
      Map<String, Object> wm = new LinkedHashMap<>();
      wm.put("a", (long) w.account);
      wm.put("k", w.kind);
      wm.put("end", w.end);
      wm.put("peak", (long) w.peak);
      winList.add(wm);
    }
    m.put("wins", winList);
    if (more != null) m.put("more", more.toMap());
    return m;
  }

  /**
   * accountCount fixes how many accounts must appear and the range of each window's account index.
   */
  static HistoryNumbers fromMap(Object raw, int accountCount) throws PayloadException {
    String at = "hist";
    Map<String, Object> m = LinkPayload.map(raw, at);
    LinkPayload.keys(m, KEYS, OPTIONAL_KEYS, at);
    long hour = LinkPayload.integer(m.get("hour"), at + ".hour", 0, Long.MAX_VALUE);
    // These are epochs, not token counts, so only the long range bounds them.
    List<Long> days = numbers(m.get("days"), at + ".days", DAYS, Long.MAX_VALUE);
    List<Long> months = numbers(m.get("months"), at + ".months", MONTHS, Long.MAX_VALUE);
    // The range 1 to 3660 makes the cast to int exact.
    int keep = (int) LinkPayload.integer(m.get("keep"), at + ".keep", 1, 3660);
    // The list is capped at accountCount, and the size check then demands exactly that many.
    List<Object> acctRaw = LinkPayload.list(m.get("accts"), at + ".accts", accountCount);
    if (acctRaw.size() != accountCount)
      throw new PayloadException(at + ".accts: one per account");
    List<Account> accts = new ArrayList<>();
    for (int i = 0; i < acctRaw.size(); i++) {
      accts.add(account(acctRaw.get(i), at + ".accts[" + i + "]"));
      // The first account compares against itself, so the check only bites from the second on.
      if (accts.get(i).hours.size() != accts.get(0).hours.size())
        throw new PayloadException(at + ".accts[" + i + "]: as many hours for every account");
    }
    List<Object> winRaw = LinkPayload.list(m.get("wins"), at + ".wins", MAX_WINDOWS);
    List<Win> wins = new ArrayList<>();
    for (int i = 0; i < winRaw.size(); i++) {
      String wat = at + ".wins[" + i + "]";
      Map<String, Object> wm = LinkPayload.map(winRaw.get(i), wat);
      LinkPayload.keys(wm, WIN_KEYS, wat);
      Object kind = wm.get("k");
      // Only these two exact strings pass; anything else, including null, is rejected.
      if (!"5h".equals(kind) && !"7d".equals(kind))
        throw new PayloadException(wat + ".k: must be 5h or 7d");
      wins.add(new Win(
        (int) LinkPayload.integer(wm.get("a"), wat + ".a", 0, accountCount - 1),
        (String) kind,
        LinkPayload.integer(wm.get("end"), wat + ".end", 0, Long.MAX_VALUE),
        (int) LinkPayload.integer(wm.get("peak"), wat + ".peak", 0, 100)));
    }
    // Every other check the constructor makes has already passed above, so its
    // IllegalArgumentException is labelled as coming from more.
    try {
      return new HistoryNumbers(hour, days, months, keep, accts, wins,
        m.containsKey("more") ? HistoryMore.fromMap(m.get("more"), accountCount) : null);
    } catch (IllegalArgumentException e) {
      throw new PayloadException(at + ".more: " + e.getMessage());
    }
  }

  private static Account account(Object raw, String at) throws PayloadException {
    Map<String, Object> m = LinkPayload.map(raw, at);
    LinkPayload.keys(m, ACCT_KEYS, OPTIONAL_ACCT_KEYS, at);
    List<Object> rateRaw = LinkPayload.list(m.get("rate"), at + ".rate", MAX_RATE);
    List<RatePoint> rate = new ArrayList<>();
    for (int i = 0; i < rateRaw.size(); i++) {
      // Each rate point must be a two-item list: a time, then tokens per percent.
      List<Object> p = LinkPayload.list(rateRaw.get(i), at + ".rate[" + i + "]", 2);
      if (p.size() != 2) throw new PayloadException(at + ".rate[" + i + "]: a time and a number");
      rate.add(new RatePoint(
        LinkPayload.integer(p.get(0), at + ".rate", 0, Long.MAX_VALUE),
        LinkPayload.integer(p.get(1), at + ".rate", 0, MAX_TOKENS)));
    }
    Map<String, Long> models = names(m.get("models"), at + ".models", true);
    Map<String, Long> projects = names(m.get("projects"), at + ".projects", false);
    Map<String, Long> sessions = names(m.get("sessions"), at + ".sessions", false);
    Object basis = m.get("basis");
    // An absent basis means not weekly, and "7d" turns on the weekly flag. Anything else is
    // rejected.
    if (basis != null && !"7d".equals(basis))
      throw new PayloadException(at + ".basis: 7d or none");
    try {
      Account a = new Account(
        numbers(m.get("h"), at + ".h", MIN_HOURS, HOURS, MAX_TOKENS),
        numbers(m.get("d"), at + ".d", DAYS, MAX_TOKENS),
        numbers(m.get("m"), at + ".m", MONTHS, MAX_TOKENS),
        numbers(m.get("heat"), at + ".heat", HEAT, MAX_TOKENS),
        LinkPayload.integer(m.get("mtd"), at + ".mtd", 0, MAX_TOKENS),
        LinkPayload.integer(m.get("lastSame"), at + ".lastSame", 0, MAX_TOKENS),
        rate,
        nullable(m.get("before"), at + ".before"),
        nullable(m.get("now"), at + ".now"),
        m.get("since") == null ? null
          : LinkPayload.integer(m.get("since"), at + ".since", 0, Long.MAX_VALUE),
        models, projects, sessions);
      // The weekly flag is set before kinds are added, and withKinds keeps it.
      Account done = basis == null ? a : a.asWeekly();
      return m.get("kinds") == null ? done
        : done.withKinds(numbers(m.get("kinds"), at + ".kinds", KINDS, MAX_TOKENS));
    } catch (IllegalArgumentException e) {
      throw new PayloadException(at + ": " + e.getMessage());
    }
  }

  private static Long nullable(Object raw, String at) throws PayloadException {
    return raw == null ? null : LinkPayload.integer(raw, at, 0, MAX_TOKENS);
  }

  private static List<Long> numbers(Object raw, String at, int size, long limit) throws PayloadException {
    return numbers(raw, at, size, size, limit);
  }

  /**
   * The list is read with max as its cap, then held to at least min. Every entry must be 0 to
   * limit.
   */
  private static List<Long> numbers(Object raw, String at, int min, int max, long limit) throws PayloadException {
    List<Object> in = LinkPayload.list(raw, at, max);
    if (in.size() < min || in.size() > max)
      throw new PayloadException(at + ": " + (min == max ? "exactly " + min : min + " to " + max) + " numbers");
    List<Long> out = new ArrayList<>();
    for (Object o : in) out.add(LinkPayload.integer(o, at, 0, limit));
    return out;
  }

  /** A map of names to counts; model families must be in {@link #MODEL_NAMES}, other names must pass {@link LinkPayload#isName}. */
  static Map<String, Long> names(Object raw, String at, boolean modelFamilies) throws PayloadException {
    // An absent name map reads as empty.
    if (raw == null) return Map.of();
    Map<String, Object> m = LinkPayload.map(raw, at);
    // Parsing rejects more than MAX_NAMES names instead of folding them the way top does.
    if (m.size() > MAX_NAMES)
      throw new PayloadException(at + ": more than " + MAX_NAMES + " names");
    Map<String, Long> out = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : m.entrySet()) {
      String name = String.valueOf(e.getKey());
      if (modelFamilies ? !MODEL_NAMES.contains(name) : !LinkPayload.isName(name, 40))
        throw new PayloadException(at + ": a name that is not allowed");
      // Each count runs 0 to MAX_TOKENS.
      out.put(name, LinkPayload.integer(e.getValue(), at, 0, MAX_TOKENS));
    }
    return out;
  }

  /** One limit window: which account, which kind (5h or 7d), when it ended, and how far it got in percent. */
  public record Win(int account, String kind, long end, int peak) {
    /** When the window began: five hours or a week before its end. */
    public long start() {
      // Five hours is 18,000,000 ms and a week is 604,800,000 ms. Any kind other than "5h" is
      // taken as a week, though parsing only lets 5h and 7d through.
      return end - ("5h".equals(kind) ? 5L * 3_600_000L : 7L * 24 * 3_600_000L);
    }
    /** Whether it ran the whole way to the cap. */
    public boolean hit() {
      // Parsing caps peak at 100, so a parsed window hits only at exactly 100.
      return peak >= 100;
    }
  }

  /** One point of the rate line: a time and the tokens per percent. */
  public record RatePoint(long at, long perPct) {}

  /** One account's figures, all counts of tokens. */
  public static final class Account {
    public final List<Long> hours;
    public final List<Long> days;
    public final List<Long> months;
    /** The heat-map week, one number per hour. */
    public final List<Long> heat;
    public final long monthToDate;
    public final long lastMonthSameDays;
    public final List<RatePoint> rate;
    /** The shift inputs; null when they are not known. */
    public final Long before, now, shiftSince;
    /** Per model family, at most {@link #MAX_NAMES} of them together with "Other". */
    public final Map<String, Long> models;
    /** Per project, at most {@link #MAX_NAMES} of them together with "Other". */
    public final Map<String, Long> projects;
    public final Map<String, Long> sessions;
    /** Whether the figures are measured by the week. */
    public final boolean weekly;
    /** The counts per kind: none or {@link #KINDS} of them. */
    public final List<Long> kinds;

    public Account(List<Long> hours, List<Long> days, List<Long> months, List<Long> heat,
                   long monthToDate, long lastMonthSameDays, List<RatePoint> rate,
                   Long before, Long now, Long shiftSince,
                   Map<String, Long> models, Map<String, Long> projects) {
      this(hours, days, months, heat, monthToDate, lastMonthSameDays, rate, before, now, shiftSince, models, projects, Map.of());
    }
    public Account(List<Long> hours, List<Long> days, List<Long> months, List<Long> heat,
                   long monthToDate, long lastMonthSameDays, List<RatePoint> rate,
                   Long before, Long now, Long shiftSince,
                   Map<String, Long> models, Map<String, Long> projects,
                   Map<String, Long> sessions) {
      this(hours, days, months, heat, monthToDate, lastMonthSameDays, rate, before, now, shiftSince,
           models, projects, sessions, false, java.util.List.of());
    }
    /**
     * The single constructor behind every other one and every with copy; all checks live here.
     */
    private Account(List<Long> hours, List<Long> days, List<Long> months, List<Long> heat,
                    long monthToDate, long lastMonthSameDays, List<RatePoint> rate,
                    Long before, Long now, Long shiftSince,
                    Map<String, Long> models, Map<String, Long> projects,
                    Map<String, Long> sessions, boolean weekly, List<Long> kinds) {
      // kinds holds either nothing or exactly KINDS counts.
      if (!kinds.isEmpty() && kinds.size() != KINDS) throw new IllegalArgumentException("kinds: none or " + KINDS);
      this.weekly = weekly;
      this.kinds = List.copyOf(kinds);
      this.hours = HistoryNumbers.fixed(hours, MIN_HOURS, HOURS);
      this.days = HistoryNumbers.fixed(days, DAYS);
      this.months = HistoryNumbers.fixed(months, MONTHS);
      this.heat = HistoryNumbers.fixed(heat, HEAT);
      // Negative month totals are clamped to 0 here, while negative list entries make fixed throw.
      this.monthToDate = Math.max(0, monthToDate);
      this.lastMonthSameDays = Math.max(0, lastMonthSameDays);
      // Keeps the last MAX_RATE points, so the newest stay when the list runs oldest first. Of 100
      // points, the ones at 10 to 99 remain.
      this.rate = List.copyOf(rate.size() > MAX_RATE ? rate.subList(rate.size() - MAX_RATE, rate.size()) : rate);
      this.before = before;
      this.now = now;
      this.shiftSince = shiftSince;
      // Name maps pass through top, so no more than MAX_NAMES names survive, "Other" included.
      this.models = top(models);
      this.projects = top(projects);
      this.sessions = top(sessions);
    }

    /** These figures with every name map emptied. */
    public Account withoutNames() {
      return new Account(hours, days, months, heat, monthToDate, lastMonthSameDays, rate,
        before, now, shiftSince, Map.of(), Map.of(), Map.of(), weekly, kinds);
    }
    /** These figures marked as measured by the week. */
    public Account asWeekly() {
      return new Account(hours, days, months, heat, monthToDate, lastMonthSameDays, rate,
        before, now, shiftSince, models, projects, sessions, true, kinds);
    }
    public Account withKinds(List<Long> kinds) {
      return new Account(hours, days, months, heat, monthToDate, lastMonthSameDays, rate,
        before, now, shiftSince, models, projects, sessions, weekly, kinds);
    }
    /** These figures with another heat map. */
    public Account withHeat(List<Long> heat) {
      return new Account(hours, days, months, heat, monthToDate, lastMonthSameDays, rate,
        before, now, shiftSince, models, projects, sessions, weekly, kinds);
    }
    /** These figures with the project and session names dropped. */
    public Account withoutProjects() {
      return new Account(hours, days, months, heat, monthToDate, lastMonthSameDays, rate,
        before, now, shiftSince, models, Map.of(), Map.of(), weekly, kinds);
    }

    /** The change from before to now as a fraction; 0 when there was nothing to compare against. */
    public double shift() {
      // A missing since also gives 0, even when both counts are there. Example: before 200 and now
      // 260 give 0.3, past the SHIFT of 0.15.
      return shiftSince == null || before == null || now == null || before == 0 ? 0
        : (double) now / before - 1;
    }

    /**
     * before, now and since are always written, even as null. Names, basis and kinds appear only
     * when set, so fromMap reads their absence as none.
     */
    Map<String, Object> toMap() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("h", new ArrayList<>(hours));
      m.put("d", new ArrayList<>(days));
      m.put("m", new ArrayList<>(months));
      m.put("heat", new ArrayList<>(heat));
      m.put("mtd", monthToDate);
      m.put("lastSame", lastMonthSameDays);
      List<Object> rateOut = new ArrayList<>();
      for (RatePoint p : rate) rateOut.add(List.of(p.at, p.perPct));
      m.put("rate", rateOut);
      m.put("before", before);
      m.put("now", now);
      m.put("since", shiftSince);
      if (!models.isEmpty()) m.put("models", new LinkedHashMap<>(models));
    if (!projects.isEmpty()) m.put("projects", new LinkedHashMap<>(projects));
      if (!sessions.isEmpty()) m.put("sessions", new LinkedHashMap<>(sessions));
      if (weekly) m.put("basis", "7d");
      if (!kinds.isEmpty()) m.put("kinds", new ArrayList<>(kinds));
      return m;
    }
    @Override public boolean equals(Object o) {
      // Equality goes through toMap, so it builds both maps on every call. List order counts; the
      // order of map entries does not.
      return o instanceof Account a && a.toMap().equals(toMap());
    }
    @Override public int hashCode() { return toMap().hashCode(); }
  }

  @Override public boolean equals(Object o) {
    return o instanceof HistoryNumbers h && h.toMap().equals(toMap());
  }
  @Override public int hashCode() { return toMap().hashCode(); }
}
