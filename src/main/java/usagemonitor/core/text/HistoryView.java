package usagemonitor.core.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongToIntFunction;

import usagemonitor.core.payload.HistoryMore;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.HistorySlot;

/**
 * Turns the tracked history into the numbers and words behind the History screen. The panel only
 * lays this out.
 */
public final class HistoryView {

    /** How many slices a breakdown keeps before the small ones gather into "Other". */
    public static final int SLICES = 5;

    /** What the by-kind view names its slices. */
    private static final String[] KIND_NAMES = {"Fresh input", "Cache writes", "Cache reads",
            "Output"};

    /** Day labels for the week heat map, Monday first. */
    private static final String[] DAYS =
            {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /** Minutes in a day. */
    private static final int DAY_MINUTES = 1440;

    /** Days the week heat map covers: the last 4 weeks. */
    static final int HEAT_DAYS = 28;

    private HistoryView() {
    }

    /** The time ranges a chart can show, in the order their buttons sit. */
    public enum Range {
        HOUR("Hour"), DAY("Day"), WEEK("Week"), MONTH("Month"), YEAR("Year");

        public final String label;

        Range(String label) {
            this.label = label;
        }
    }

    /** The ranges on offer. WEEK and YEAR read historical buckets, which only exist while detailed
     *  logging is on ({@code more != null}) — without them they are dropped, not shown empty. */
    public static List<Range> ranges(HistoryNumbers n, boolean detailed) {
        var r = new ArrayList<>(List.of(Range.values()));
        // Missing detailed numbers remove both ranges even when detailed is true.
        if (!detailed || n == null || n.more == null) r.removeAll(List.of(Range.WEEK, Range.YEAR));
        return r;
    }

    /** The raw series one account keeps for {@code range}. WEEK and YEAR come from the
     *  detailed-logging extras in {@code more}, and are empty without them. */
    private static List<Long> series(HistoryNumbers n, int account, Range range) {
        var a = n.accounts.get(account);
        return switch (range) {
            case HOUR -> a.hours;
            case DAY -> a.days;
            case WEEK -> n.more == null ? List.of() : n.more.accounts.get(account).weeks();
            case MONTH -> a.months;
            case YEAR -> n.more == null ? List.of() : n.more.accounts.get(account).years();
        };
    }

    /** How many buckets a range spans. */
    private static int count(HistoryNumbers n, Range range) {
        return switch (range) {
            case HOUR -> n.hourCount();
            case DAY -> HistoryNumbers.DAYS;
            case WEEK -> HistoryMore.WEEKS;
            case MONTH -> HistoryNumbers.MONTHS;
            case YEAR -> HistoryMore.YEARS;
        };
    }

    /** When bucket {@code i} begins, in epoch millis. */
    private static long start(HistoryNumbers n, Range range, int i) {
        return switch (range) {
            // Hour buckets are fixed 3,600,000 ms steps from hourStart. Day, week, month and year
            // buckets use their stored starts, since those lengths vary.
            case HOUR -> n.hourStart + i * 3_600_000L;
            case DAY -> n.dayStarts.get(i);
            case WEEK -> n.more.weekStarts.get(i);
            case MONTH -> n.monthStarts.get(i);
            case YEAR -> n.more.yearStarts.get(i);
        };
    }

    /** The accounts whose series a view should add up: one account, or all of them when
     *  {@code account} is negative. */
    public static List<Integer> shown(HistoryNumbers numbers, int account) {
        var shown = new ArrayList<Integer>();
        for (int a = 0; a < numbers.accounts.size(); a++) {
            // A non-negative account beyond the list matches nothing, so every view built on it is
            // empty.
            if (account < 0 || a == account) shown.add(a);
        }
        return shown;
    }

    /** One series per shown account, each {@code count} long at the panel's granularity. */
    public static long[][] parts(HistoryNumbers numbers, Range range, int account) {
        List<Integer> shown = shown(numbers, account);
        // Every row is count long. A shorter series leaves zeros in its newest buckets, and WEEK
        // or YEAR without detailed numbers gives all zeros.
        var parts = new long[shown.size()][count(numbers, range)];
        for (int i = 0; i < shown.size(); i++) {
            List<Long> s = series(numbers, shown.get(i), range);
            for (int b = 0; b < s.size(); b++) parts[i][b] = s.get(b);
        }
        return parts;
    }

    /** The column totals of {@code parts}. */
    public static long[] totals(long[][] parts) {
        // With no rows the result is empty, because there is no row to size the columns from.
        long[] out = new long[parts.length == 0 ? 0 : parts[0].length];
        for (long[] p : parts)
            for (int i = 0; i < p.length; i++) out[i] += p[i];
        return out;
    }

    /** The instant a bucket is named by: an hour by its start, a day or week half a day in, a
     *  month 15 days in and a year 182 days in. */
    public static ZonedDateTime named(long startMillis, Range range, ZoneId zone) {
        long millis = switch (range) {
            case HOUR -> startMillis;
            // The name is taken from a point inside the bucket rather than its edge. That way a
            // zone whose offset differs by less than 12 hours from the one the bucket was cut in
            // still gives the bucket's own date.
            case DAY, WEEK -> startMillis + 12 * 3_600_000L; // the middle of the block's first day
            // A month has at least 28 days and a year at least 365, so 15 and 182 days in always
            // stay inside the same month or year.
            case MONTH -> startMillis + 15 * 86_400_000L;
            case YEAR -> startMillis + 182 * 86_400_000L;
        };
        return Instant.ofEpochMilli(millis).atZone(zone);
    }

    /** The short month name for a bucket start. */
    static String month(long startMillis, ZoneId zone) {
        return named(startMillis, Range.MONTH, zone).format(java.time.format.DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH));
    }

    /** The timepoint for bucket {@code i} at {@code range}'s granularity — a clock time for
     *  hours, a date for days and weeks, the month for months and the year for years. */
    public static String when(HistoryNumbers n, Range range, int i, ZoneId zone,
            boolean hour24) {
        String pattern = switch (range) {
            case HOUR -> hour24 ? "HH:mm" : "h a";
            case DAY, WEEK -> "MMM d";
            case MONTH -> "MMM";
            case YEAR -> "yyyy";
        };
        return format(start(n, range, i), range, zone, pattern);
    }

    private static String format(long start, Range range, ZoneId zone, String pattern) {
        return named(start, range, zone).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
    }

    /** One label per bucket for the panel's granularity, oldest first. For hours and days the
     *  last label says {@code "Now"} or {@code "Today"} so the unfinished bucket reads as
     *  current. */
    public static String[] labels(HistoryNumbers n, Range range, ZoneId zone,
            boolean hour24) {
        int count = count(n, range);
        var labels = new String[count];
        for (int i = 0; i < count; i++) {
            // Only the hour and day ranges mark their newest bucket as current. Older buckets get
            // a formatted time.
            labels[i] = i == count - 1 && (range == Range.HOUR || range == Range.DAY)
                    ? (range == Range.HOUR ? "Now" : "Today")
                    : when(n, range, i, zone, hour24);
        }
        return labels;
    }

    /** What touching bar {@code i} says: when it is and how many tokens it holds. */
    public static String barSaid(HistoryNumbers n, Range range, int account, int i,
            ZoneId zone, boolean hour24) {
        long start = start(n, range, i);
        String when = switch (range) {
            case HOUR -> format(start, range, zone, hour24 ? "MMM d, HH:mm" : "MMM d, h a");
            case DAY -> format(start, range, zone, "MMM d");
            case WEEK -> week(start, zone);
            case MONTH -> format(start, range, zone, "MMM yyyy");
            case YEAR -> format(start, range, zone, "yyyy");
        };
        long total = totals(parts(n, range, account))[i];
        return when + ": " + HistoryWords.compact(total) + " tokens";
    }

    /** "Jun 22–28", or "Jun 29 – Jul 5" for a week that crosses a month boundary. */
    private static String week(long start, ZoneId zone) {
        ZonedDateTime from = named(start, Range.WEEK, zone);
        // from is already noon of the first day, so six days on is noon of the seventh.
        ZonedDateTime to = from.plusDays(6);
        var day = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
        // Within one month the range reads with an unspaced en dash, e.g. "Jun 22–28". Across
        // months both dates are written out with a spaced dash.
        return from.getMonth() == to.getMonth()
                ? from.format(day) + "–" + to.getDayOfMonth()
                : from.format(day) + " – " + to.format(day);
    }

    /** The half-open span of time a bucket covers. The last bucket ends just after
     *  {@code nowMillis}. */
    public static long[] slotSpan(HistoryNumbers n, Range range, int i,
            long nowMillis) {
        long from = start(n, range, i);
        // The last bucket's end is one millisecond past now, so the half-open span still holds now
        // itself.
        long to = i + 1 < count(n, range) ? start(n, range, i + 1) : nowMillis + 1;
        return new long[]{from, to};
    }

    /** The span of the bucket before {@code i}, or none for the first bucket. */
    public static List<long[]> before(HistoryNumbers n, Range range, int i,
            long nowMillis) {
        return i <= 0 ? List.of() : List.of(slotSpan(n, range, i - 1, nowMillis));
    }

    /** The accounts a slot is composed of, busiest first, by name. */
    public static List<Share> slotAccounts(HistorySlot slot, List<Integer> shown,
            List<String> names) {
        var shares = new ArrayList<Share>();
        long total = slot.total();
        // slot.accounts() is read in the same order as shown. Pairs stop at whichever list is
        // shorter.
        for (int i = 0; i < slot.accounts().size() && i < shown.size(); i++) {
            long v = slot.accounts().get(i);
            int a = shown.get(i);
            if (v > 0) {
                // Accounts past the names list are labelled by their 1-based position.
                shares.add(new Share(a < names.size() ? names.get(a) : "Account " + (a + 1), v,
                        pct(v, total)));
            }
        }
        shares.sort((x, y) -> Long.compare(y.amount(), x.amount()));
        return shares;
    }

    /** The hour-long spans behind a week-map cell: that hour on each matching weekday among the
     *  last {@link #HEAT_DAYS} day starts, up to {@code nowMs}. */
    public static List<long[]> heatSpans(HistoryNumbers n, int hourOfWeek, ZoneId zone,
            long nowMs) {
        var spans = new ArrayList<long[]>();
        if (hourOfWeek < 0 || hourOfWeek >= DAYS.length * 24) return spans;
        // This walks the last HEAT_DAYS day starts. The index starts negative when fewer exist,
        // hence the clamp below.
        for (int i = n.dayStarts.size() - HEAT_DAYS; i < n.dayStarts.size(); i++) {
            LocalDate d = Instant.ofEpochMilli(n.dayStarts.get(Math.max(0, i)))
                    .atZone(zone).toLocalDate();
            // getValue is 1 for Monday, so subtracting 1 matches the Monday-first DAYS rows that
            // hourOfWeek / 24 picks.
            if (d.getDayOfWeek().getValue() - 1 != hourOfWeek / 24) continue;
            // The hour's start is resolved in zone. Spans are a flat 3,600,000 ms from there.
            long from = d.atTime(hourOfWeek % 24, 0).atZone(zone).toInstant().toEpochMilli();
            if (from > nowMs) continue; // never an hour of the future
            spans.add(new long[]{from, from + 3_600_000L});
        }
        return spans;
    }

    /** A window of the account's rate kind ("7d" or "5h") at the time of rate entry
     *  {@code col}. */
    public static HistoryNumbers.Win rateWindow(HistoryNumbers n, int account, int col) {
        // The window starts at the rate entry's time. Its end is left at 0.
        return new HistoryNumbers.Win(account,
                n.accounts.get(account).weekly ? "7d" : "5h",
                n.accounts.get(account).rate.get(col).at(), 0);
    }

    /** The latest window of the same account and kind that ended before this one began;
     *  {@code null} when there is none. */
    public static HistoryNumbers.Win windowBefore(HistoryNumbers n, HistoryNumbers.Win win) {
        HistoryNumbers.Win prior = null;
        for (HistoryNumbers.Win w : n.windows) {
            // A window ending exactly when this one starts counts as before it. Among equal ends,
            // the first one in n.windows is kept.
            if (w.account() == win.account() && w.kind().equals(win.kind())
                    && w.end() <= win.start() && (prior == null || w.end() > prior.end())) {
                prior = w;
            }
        }
        return prior;
    }

    /** The span the week heat map covers: from its first day to just after {@code nowMs}. */
    public static long[] heatSpan(HistoryNumbers n, long nowMs) {
        // With fewer than HEAT_DAYS day starts, the span begins at the first one held.
        return new long[]{n.dayStarts.get(Math.max(0, n.dayStarts.size() - HEAT_DAYS)),
                nowMs + 1};
    }

    /** The span a usage chart covers: from its first bucket to just after {@code nowMs}. */
    public static long[] chartSpan(HistoryNumbers n, Range range, long nowMs) {
        return new long[]{start(n, range, 0), nowMs + 1};
    }

    /** The detailed breakdown for a range, for all accounts ({@code account < 0}) or one;
     *  {@code null} when there are no detailed numbers. */
    public static HistoryMore.Breakdown spent(HistoryNumbers n, Range range, int account) {
        if (n.more == null) return null;
        // This relies on HistoryMore.Period having a constant spelled like each Range. valueOf
        // throws IllegalArgumentException otherwise.
        var period = HistoryMore.Period.valueOf(range.name());
        return account < 0 ? n.more.all().get(period)
                : n.more.accounts.get(account).brk().get(period);
    }

    /** Token shares by tool; the part of the total not attributed to a tool reads as a
     *  "Not split by tool" slice. */
    public static List<Share> toolShares(HistoryMore.Breakdown brk) {
        var t = brk.tokens();
        var shares = new ArrayList<Share>();
        long named = 0;
        for (var r : t.rows()) {
            shares.add(new Share(r.name(), r.tokens(), pct(r.tokens(), t.total())));
            named += r.tokens();
        }
        // Tool rows may not cover the whole total. Only a positive remainder becomes a slice.
        long unsplit = t.total() - named;
        if (unsplit > 0)
            shares.add(new Share("Not split by tool", unsplit, pct(unsplit, t.total())));
        return shares;
    }

    /** Tokens by account over one detailed period, busiest first, by name. */
    public static List<Share> accountShares(HistoryNumbers n, Range range,
            List<String> names) {
        var totals = new LinkedHashMap<String, Long>();
        if (n.more != null) {
            HistoryMore.Period p = HistoryMore.Period.valueOf(range.name());
            for (int a = 0; a < n.more.accounts.size(); a++) {
                var brk = n.more.accounts.get(a).brk().get(p);
                String name = a < names.size() ? names.get(a) : "Account " + (a + 1);
                // Accounts sharing a name are summed into one row.
                totals.merge(name, brk.tokens().total(), Long::sum);
            }
        }
        return nameShares(totals);
    }

    /** Ranks name→tokens rows busiest first, with {@code "Other"} last, and gives every row a
     *  share of the whole. There is no {@link #SLICES} cap. */
    public static List<Share> nameShares(Map<String, Long> byName) {
        var rows = new ArrayList<>(byName.entrySet());
        rows.removeIf(e -> e.getValue() <= 0);
        rows.sort((a, b) -> {
            boolean oa = "Other".equals(a.getKey()), ob = "Other".equals(b.getKey());
            return oa != ob ? (oa ? 1 : -1) : Long.compare(b.getValue(), a.getValue());
        });
        long total = 0;
        for (var e : rows) total += e.getValue();
        var shares = new ArrayList<Share>();
        for (var e : rows) shares.add(new Share(e.getKey(), e.getValue(), pct(e.getValue(), total)));
        return shares;
    }

    /** One readout tile: a small uppercase label above its value. */
    public record Tile(String label, String value) {
    }

    /** The readout tiles over the day range. */
    public static List<Tile> tiles(HistoryNumbers n, int account, ZoneId zone) {
        return tiles(n, Range.DAY, account, zone);
    }

    /**
     * The readout for one account (or {@code account = -1} for the whole widget) over the active
     * range. Four tiles: the total, its average, its peak, and this month's pace set against last
     * month's.
     */
    public static List<Tile> tiles(HistoryNumbers n, Range range, int account, ZoneId zone) {
        List<Integer> shown = shown(n, account);
        long[] per = totals(parts(n, range, account));
        // The hour range reads only its last 24 buckets.
        long[] fit = range == Range.HOUR && per.length > 24
                ? Arrays.copyOfRange(per, per.length - 24, per.length) : per;
        long total = 0, peak = 0;
        int firstActive = -1;
        for (int i = 0; i < fit.length; i++) {
            total += fit[i];
            peak = Math.max(peak, fit[i]);
            if (firstActive < 0 && fit[i] > 0) firstActive = i;
        }
        // Averaged over the buckets from the first with use on; the hour range counts them all.
        int buckets = range == Range.HOUR ? fit.length : fit.length - firstActive;
        long avg = firstActive < 0 || buckets <= 0 ? 0 : Math.round(total / (double) buckets);
        long mtd = 0, last = 0;
        for (int a : shown) {
            mtd += n.accounts.get(a).monthToDate;
            last += n.accounts.get(a).lastMonthSameDays;
        }
        String pace = HistoryWords.pace(mtd, last);
        var out = new ArrayList<Tile>();
        String[] headings = range == Range.HOUR
                ? new String[]{"LAST 24 HOURS", "HOURLY AVG", "PEAK HOUR"}
                : range == Range.MONTH
                        ? new String[]{"LAST 12 MONTHS", "MONTHLY AVG", "PEAK MONTH"}
                        : range == Range.WEEK
                        ? new String[]{"LAST 12 WEEKS", "WEEKLY AVG", "PEAK WEEK"}
                        : range == Range.YEAR
                        ? new String[]{"LAST 2 YEARS", "YEARLY AVG", "PEAK YEAR"}
                        : new String[]{"LAST 30 DAYS", "DAILY AVG", "PEAK DAY"};
        out.add(new Tile(headings[0], HistoryWords.compact(total)));
        out.add(new Tile(headings[1], HistoryWords.compact(avg)));
        out.add(new Tile(headings[2], HistoryWords.compact(peak)));
        out.add(new Tile(paceLabel(n, zone), pace == null ? "—" : pace));
        return out;
    }

    /** This month against last month, in capitals; the month still filling is the last of
     *  {@link HistoryNumbers#monthStarts}. */
    public static String paceLabel(HistoryNumbers n, ZoneId zone) {
        // This expects at least two month starts, with the month still filling last and the one
        // before it next to last.
        int months = n.monthStarts.size();
        return (month(n.monthStarts.get(months - 1), zone) + " VS "
                + month(n.monthStarts.get(months - 2), zone)).toUpperCase(Locale.ROOT);
    }

    /** The last three months with their tokens, starting no earlier than the first month with
     *  any use across all accounts. */
    public static List<Month> lastMonths(HistoryNumbers n, int account, ZoneId zone) {
        long[] per = totals(parts(n, Range.MONTH, account));
        // the first month any account used
        long[] scale = totals(parts(n, Range.MONTH, -1));
        // If no account used any month, first stays on the current month, so only that month is
        // listed.
        int first = scale.length - 1;
        for (int i = 0; i < scale.length; i++) {
            if (scale[i] > 0) {
                first = i;
                break;
            }
        }
        var out = new ArrayList<Month>();
        // This goes back at most three months but never before the first month any account used.
        // For example, first use at index 10 of 12 lists only months 10 and 11. The all-accounts
        // scale keeps a single-account view aligned with the whole widget.
        for (int i = Math.max(first, per.length - 3); i < per.length; i++) {
            String name = month(n.monthStarts.get(i), zone);
            // the month still under way is named "(to date)"
            boolean current = i == per.length - 1;
            out.add(new Month(current ? name + " (to date)" : name, per[i], current));
        }
        return out;
    }

    /** One month bar; {@code current} marks the month still under way. */
    public record Month(String name, long tokens, boolean current) {
    }

    /** This month's pace against last month's, or null when there is no pace to give. */
    public static String paceChip(HistoryNumbers n, int account, ZoneId zone) {
        long mtd = 0, last = 0;
        for (int a : shown(n, account)) {
            mtd += n.accounts.get(a).monthToDate;
            last += n.accounts.get(a).lastMonthSameDays;
        }
        String pace = HistoryWords.pace(mtd, last);
        // The month named here is the one before the current one, matching the label paceLabel
        // builds.
        return pace == null ? null
                : pace + " vs " + month(n.monthStarts.get(n.monthStarts.size() - 2), zone)
                + " pace";
    }

    /** One hour cell's answer when it is opened: which day, which hour, how much, and — for two
     *  or more shown accounts — who. */
    public record HeatHour(int day, int hour, long tokens, List<Share> byAccount) {
    }

    /** Whether any data exists for the grouping; the account grouping always has some. */
    public static boolean has(HistoryNumbers n, By by) {
        if (by == By.ACCOUNT) return true;
        for (var a : n.accounts) {
            if (!names(a, by).isEmpty()) return true;
        }
        return false;
    }

    /** Per-kind totals under the fixed names, skipping empty kinds. */
    private static Map<String, Long> kinds(HistoryNumbers.Account a) {
        var out = new LinkedHashMap<String, Long>();
        for (int k = 0; k < a.kinds.size(); k++) {
            // Index k names the kind in KIND_NAMES order. Kinds with zero or negative totals are
            // skipped.
            if (a.kinds.get(k) > 0) out.put(KIND_NAMES[k], a.kinds.get(k));
        }
        return out;
    }

    /** One account's name→tokens totals for a grouping. */
    static Map<String, Long> names(HistoryNumbers.Account a, By by) {
        return switch (by) {
            case MODEL -> a.models;
            case PROJECT -> a.projects;
            case SESSION -> a.sessions;
            case KIND -> kinds(a);
            case ACCOUNT -> Map.<String, Long>of();
        };
    }

    /** Groupings, in the order their buttons sit. */
    public enum By {
        MODEL("Model"), ACCOUNT("Account"), PROJECT("Project"), SESSION("Session"), KIND("Kind");

        /** The word pickers and captions speak. */
        public final String label;

        By(String label) {
            this.label = label;
        }
    }

    /** One named share: its tokens and its rounded percentage ({@code 0..100}) of the whole. */
    public record Share(String name, long amount, int pct) {
    }

    /** Whether a model slice in the all-accounts view opens into a split by account. */
    public static boolean opensByAccount(HistoryNumbers n, By by, int account, String name) {
        // "Other" pools several models, so it cannot be split by account.
        return by == By.MODEL && account < 0 && n.accounts.size() > 1 && !"Other".equals(name);
    }

    public static String byAccountTitle(String name) {
        return name + " by account";
    }

    /** One model's tokens split by account, busiest first, by name. */
    public static List<Share> modelByAccount(HistoryNumbers n, String model,
            List<String> names) {
        long total = 0;
        for (var a : n.accounts) total += a.models.getOrDefault(model, 0L);
        var shares = new ArrayList<Share>();
        for (int a = 0; a < n.accounts.size(); a++) {
            long v = n.accounts.get(a).models.getOrDefault(model, 0L);
            if (v > 0) {
                shares.add(new Share(a < names.size() ? names.get(a) : "Account " + (a + 1), v,
                        pct(v, total)));
            }
        }
        shares.sort((x, y) -> Long.compare(y.amount(), x.amount()));
        return shares;
    }

    /** What kind of figures a grouping shows: plain counts by account and kind, weighted
     *  otherwise. */
    public static String figuresLine(By by) {
        return by != By.ACCOUNT && by != By.KIND ? "Token figures weighted by model"
                : "Plain token counts, not weighted by model";
    }

    /** One share row as a spoken sentence, with the percentage in words. */
    public static String spokenRow(List<Share> shares, int i) {
        String pct = pctText(shares, i);
        // The symbol forms are turned into words so the sentence reads aloud naturally.
        String said = pct.equals("<1%") ? "less than 1 percent"
                : pct.equals(">99%") ? "more than 99 percent" : pct;
        return shares.get(i).name() + " " + said + ", "
                + HistoryWords.compact(shares.get(i).amount()) + ".";
    }

    /** One share row's figures: percentage and tokens. */
    public static String rowText(List<Share> shares, int i) {
        return pctText(shares, i) + " · " + HistoryWords.compact(shares.get(i).amount());
    }

    /** Tokens by name under {@code by}, at most {@link #SLICES} named slices heavy→light with the
     *  remainder in an "Other" slice (last). Empty when the grouping has nothing yet. */
    public static List<Share> breakdown(HistoryNumbers n, By by, int account,
            List<String> names) {
        var totals = new LinkedHashMap<String, Long>();
        // accounts with the same name merge, and an account beyond the names list still gets a
        // labeled slice
        for (int a : shown(n, account)) {
            var acc = n.accounts.get(a);
            if (by == By.ACCOUNT) {
                // one slice per account: the sum of its days
                long tokens = 0;
                // An account's slice is always the sum of its day series, whichever chart range is
                // active.
                for (long v : acc.days) tokens += v;
                String name = a < names.size() ? names.get(a) : "Account " + (a + 1);
                totals.merge(name, tokens, Long::sum);
            } else {
                names(acc, by).forEach((name, tokens) -> totals.merge(name, tokens, Long::sum));
            }
        }
        var rows = new ArrayList<>(totals.entrySet());
        // Zero and negative rows are dropped before the total, so percentages are shares of the
        // positive rows only.
        rows.removeIf(e -> e.getValue() <= 0);
        // "Other" always sorts last whatever its size. The rest go heaviest first.
        rows.sort((a, b) -> {
            boolean oa = "Other".equals(a.getKey()), ob = "Other".equals(b.getKey());
            return oa != ob ? (oa ? 1 : -1) : Long.compare(b.getValue(), a.getValue());
        });
        long total = 0;
        for (var e : rows) total += e.getValue();
        var slices = new ArrayList<Share>();
        // the rest, and any "Other" bucket, pooled into one tail slice
        long otherTokens = 0;
        for (var e : rows) {
            // Only the first SLICES names keep their own slice. For example, seven names plus an
            // "Other" row give five named slices and one "Other" holding the last two names and
            // the old "Other".
            if (slices.size() < SLICES && !"Other".equals(e.getKey())) {
                slices.add(new Share(e.getKey(), e.getValue(), pct(e.getValue(), total)));
            } else {
                otherTokens += e.getValue();
            }
        }
        // A pooled tail of zero is never shown.
        if (otherTokens > 0) {
            slices.add(new Share("Other", otherTokens, pct(otherTokens, total)));
        }
        return slices;
    }

    private static int pct(long part, long total) {
        // Multiplying by 100.0 first keeps the division in double. A zero or negative total gives
        // 0 rather than a division. Each slice rounds on its own, so the shown percentages can add
        // up to 99 or 101.
        return total <= 0 ? 0 : (int) Math.round(100.0 * part / total);
    }

    /** The line naming who leads, e.g. "Top model: opus-4-5 · 62% of 30 days"; null for Kind,
     *  where the four fixed names are all there is to say. */
    public static String topLine(List<Share> shares, By by) {
        if (by == By.KIND) return null;
        for (int i = 0; i < shares.size(); i++) {
            // "Other" is a pool, not a leader, so the first named share is reported.
            if (!"Other".equals(shares.get(i).name())) {
                return "Top " + by.label.toLowerCase(Locale.ROOT) + ": " + shares.get(i).name()
                        + " · " + pctText(shares, i) + " of 30 days";
            }
        }
        return null;
    }

    /** One slice's percentage as text: "<1%" for a non-empty slice that rounds to 0, ">99%" for
     *  one that rounds to 100 next to other non-empty slices. */
    public static String pctText(List<Share> shares, int i) {
        Share s = shares.get(i);
        // For example, 1 token of 300 is 0.33%, which rounds to 0 and reads "<1%".
        if (s.amount() > 0 && s.pct() <= 0) return "<1%";
        // This checks identity, not equals, so another share that merely looks the same still
        // counts as "other". A lone slice reads "100%". For example, 995 of 1000 rounds to 100 and
        // reads ">99%" when a second non-empty slice exists.
        if (s.pct() >= 100 && shares.stream().anyMatch(x -> x != s && x.amount() > 0))
            return ">99%";
        return s.pct() + "%";
    }

    /** The account whose rate limits to show: the given one, else the first with a current
     *  window, else the first; -1 without accounts. */
    public static int rateAccount(HistoryNumbers n, int account) {
        if (account >= 0) return account;
        for (int a = 0; a < n.accounts.size(); a++) {
            if (n.accounts.get(a).now != null) return a;
        }
        return n.accounts.isEmpty() ? -1 : 0;
    }

    /** The windows of one account (or all, for a negative {@code account}), latest end first. */
    public static List<HistoryNumbers.Win> windows(HistoryNumbers n, int account) {
        var out = new ArrayList<HistoryNumbers.Win>();
        for (var w : n.windows) {
            if (account < 0 || w.account() == account) out.add(w);
        }
        // List.sort is stable, so windows with equal ends keep their n.windows order.
        out.sort((x, y) -> Long.compare(y.end(), x.end()));
        return out;
    }

    /** The chart as one sentence: the span it covers, its total and, when there is any use, its
     *  biggest bucket. */
    public static String describe(HistoryNumbers n, Range range, int account,
            ZoneId zone, boolean hour24) {
        long[] per = totals(parts(n, range, account));
        long total = 0;
        int peakAt = 0;
        for (int i = 0; i < per.length; i++) {
            total += per[i];
            // Strict > keeps the earliest of equal peaks. With no use at all, peakAt stays 0 and
            // the "most" clause is left out.
            if (per[i] > per[peakAt]) peakAt = i;
        }
        String name = range.name().toLowerCase(Locale.ROOT);
        String peakWhen = when(n, range, peakAt, zone, hour24);
        String at = switch (range) {
            case HOUR -> " at ";
            case DAY -> " on ";
            case WEEK -> " in the week of ";
            case MONTH, YEAR -> " in ";
        };
        return "Tokens by " + name + ", " + when(n, range, 0, zone, hour24) + " to "
                + (range == Range.MONTH ? "this month" : "now") + ": " + HistoryWords.compact(total)
                + " in all"
                + (total > 0 ? ", most " + HistoryWords.compact(per[peakAt]) + at + peakWhen : "") + ".";
    }

    /** 168 hourly totals for the trailing {@link #HEAT_DAYS} days under one account-or-all filter,
     *  indexed {@code day*24 + hour}. */
    public static long[] heat(HistoryNumbers n, int account) {
        return totals(heatParts(n, account));
    }

    private static long[][] heatParts(HistoryNumbers n, int account) {
        var shown = shown(n, account);
        // Each account's row has 168 cells. A shorter heat series leaves zeros at the end.
        var parts = new long[shown.size()][DAYS.length * 24];
        for (int i = 0; i < shown.size(); i++) {
            var part = n.accounts.get(shown.get(i)).heat;
            for (int j = 0; j < part.size(); j++) parts[i][j] = part.get(j);
        }
        return parts;
    }

    /** The busiest weekday and hour of the heat map, or {@code null} when it holds no tokens. */
    public static String busiest(long[] heat, boolean hour24) {
        int best = most(heat);
        // most returns 0 for an empty array. Because of the short-circuit, the length check runs
        // before heat[best] is read.
        if (heat.length == 0 || heat[best] <= 0) return null;
        return "Busiest: " + DAYS[best / 24] + " " + hourName(best % 24, hour24)
                + " (last 4 weeks)";
    }

    private static int most(long[] values) {
        int best = 0;
        // Strict > keeps the earliest of equal values.
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        return best;
    }

    private static String hourName(int h, boolean hour24) {
        // "14:00" in 24-hour time, "2 PM" otherwise
        return hour24 ? h + ":00" : (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM");
    }

    /** One heat-map cell: its tokens and, when more than one account is shown, their split by
     *  account, busiest first. */
    public static HeatHour heatHour(HistoryNumbers n, int account, int cell,
            List<String> names) {
        var shown = shown(n, account);
        long[][] parts = heatParts(n, account);
        long tokens = 0;
        for (var part : parts) tokens += part[cell];
        var byAccount = new ArrayList<Share>();
        // The split is only worth showing with two or more accounts. Each share is a percentage of
        // the cell's own total.
        if (shown.size() > 1) {
            for (int i = 0; i < shown.size(); i++) {
                long v = parts[i][cell];
                int a = shown.get(i);
                if (v > 0) byAccount.add(new Share(a < names.size() ? names.get(a) : "Account "
                        + (a + 1), v, pct(v, tokens)));
            }
            byAccount.sort((x, y) -> Long.compare(y.amount(), x.amount()));
        }
        // A cell is day * 24 + hour. For example, cell 50 is Wednesday (day 2) at 02:00.
        return new HeatHour(cell / 24, cell % 24, tokens, byAccount);
    }

    /** The answer line one map cell keeps. */
    public static String heatHourLine(HeatHour h, boolean hour24) {
        return DAYS[h.day()] + " " + hourName(h.hour(), hour24) + " · "
                + HistoryWords.compact(h.tokens());
    }

    /** The 24 hours of one weekday out of a {@link #heat} series. */
    public static long[] dayHours(long[] heat, int day) {
        return Arrays.copyOfRange(heat, day * 24, day * 24 + 24);
    }

    /** One weekday's 24 hours per shown account, in {@link #shown} order. */
    public static long[][] heatDayParts(HistoryNumbers n, int account, int day) {
        long[][] parts = heatParts(n, account);
        long[][] out = new long[parts.length][];
        for (int i = 0; i < parts.length; i++) out[i] = dayHours(parts[i], day);
        return out;
    }

    /** The heat-map cell of the busiest hour on one weekday. */
    public static int busiestHour(long[] heat, int day) {
        return day * 24 + most(dayHours(heat, day));
    }

    /** The computer's UTC offset in minutes as the latest day start shows it, or
     *  {@code fallback} without day starts. */
    public static int pcOffsetMinutes(HistoryNumbers n, int fallback) {
        if (n.dayStarts.isEmpty()) return fallback;
        // The latest day start reflects the computer's current offset. fallback also serves as the
        // guess between the two candidate offsets.
        return offsetAt(n.dayStarts.get(n.dayStarts.size() - 1), fallback);
    }

    /** How the computer's zone relates to the phone's over the heat map's days: the whole-hour
     *  shift between them when it is steady, the computer's offset when that is steady, and
     *  whether the two zones match throughout. */
    private static Zones zones(HistoryNumbers n, LongToIntFunction phoneOffset) {
        Integer pc = null;
        Integer diff = null;
        boolean samePc = true;
        boolean sameDiff = true;
        for (int i = Math.max(0, n.dayStarts.size() - HEAT_DAYS); i < n.dayStarts.size(); i++) {
            long day = n.dayStarts.get(i);
            // The phone's offset is also the guess, so a day start that fits two offsets is read
            // as the one nearer the phone.
            int phone = phoneOffset.applyAsInt(day);
            int at = offsetAt(day, phone);
            // Both flags compare each day with the first day's values. pc and diff are unboxed
            // here, so the comparison is by number.
            samePc &= pc == null || pc == at;
            sameDiff &= diff == null || diff == phone - at;
            if (pc == null) pc = at;
            if (diff == null) diff = phone - at;
        }
        // With no day starts there is nothing to compare, so the zones count as the same and
        // nothing is shifted.
        if (diff == null) return new Zones(0, null, true);
        boolean same = sameDiff && diff == 0;
        // A shift exists only when the phone-minus-computer difference is the same every day and a
        // whole number of hours. For example, phone +120 and computer +60 give a shift of 1, while
        // a +330 vs +300 pair gives 0.
        int shift = sameDiff && diff % 60 == 0 ? diff / 60 : 0;
        return new Zones(shift, samePc ? pc : null, same);
    }

    /** The UTC offset, in minutes, at which {@code dayStart} is local midnight: of the two
     *  candidates within UTC−12 to UTC+14, the one closer to {@code guess}. */
    private static int offsetAt(long dayStart, int guess) {
        // Puts dayStart in minutes past UTC midnight, negated. For example, a day start at 22:00
        // UTC gives −1320, so the two candidate offsets are −1320 and +120, and only +120 lies in
        // range. The ms-to-minutes division drops any seconds.
        int west = -(int) (Math.floorMod(dayStart, 86_400_000L) / 60_000L);
        int best = west;
        for (int c : new int[]{west, west + DAY_MINUTES}) {
            // west lies in −1439..0 and west + 1440 in 1..1440, so at least one candidate always
            // falls in −720..840. The best < −720 test lets that in-range candidate replace an
            // out-of-range start. When both are in range, the one nearer guess wins, and a tie
            // keeps west. For example, 10:30 UTC gives −630 and +810, which are both valid.
            if (c >= -720 && c <= 840 && (best < -720 || Math.abs(c - guess) < Math.abs(best - guess))) {
                best = c;
            }
        }
        return best;
    }

    public static HistoryNumbers heatInPhoneTime(HistoryNumbers n, int phoneOffset) {
        // The same offset is used for every day, so the computer's offset alone decides whether
        // the days agree.
        return heatInPhoneTime(n, t -> phoneOffset);
    }

    /** The numbers with every heat series moved by the whole-hour shift from the computer's zone
     *  to the phone's; unchanged when there is no such shift. */
    public static HistoryNumbers heatInPhoneTime(HistoryNumbers n, LongToIntFunction phoneOffset) {
        int shift = zones(n, phoneOffset).shift();
        // With no shift the same instance is returned, not a copy.
        if (shift == 0) return n;
        var accounts = new ArrayList<HistoryNumbers.Account>();
        for (var a : n.accounts) {
            var heat = new Long[a.heat.size()];
            for (int i = 0; i < heat.length; i++) {
                // The shift moves hour-of-week i to i + shift, wrapping past Sunday 23:00 back to
                // Monday. For example, with shift 1, index 167 lands on 0. This is a permutation
                // of the indexes, so every slot is filled before List.of, which rejects nulls.
                heat[Math.floorMod(i + shift, heat.length)] = a.heat.get(i);
            }
            accounts.add(a.withHeat(List.of(heat)));
        }
        return new HistoryNumbers(n.hourStart, n.dayStarts, n.monthStarts, n.keepDays, accounts,
                n.windows);
    }

    public static String heatTimeNote(HistoryNumbers n, int phoneOffset) {
        return heatTimeNote(n, t -> phoneOffset);
    }

    /** A note that the heat map's hours are the computer's time, when they differ from the
     *  phone's and could not be shifted; null otherwise. */
    public static String heatTimeNote(HistoryNumbers n, LongToIntFunction phoneOffset) {
        Zones zones = zones(n, phoneOffset);
        // No note is shown when the zones match every day, or when the heat was already moved into
        // phone time.
        if (zones.same() || zones.shift() != 0) return null;
        // A null pc means the computer's offset changed across the heat map's days, so there is no
        // single offset to print.
        if (zones.pc() == null) return "Hours are your computer's local time.";
        int pc = zones.pc();
        // The offset prints as hours, plus minutes only when they are not whole. For example, −330
        // reads "UTC−5:30" with a true minus sign, and 0 reads plain "UTC".
        return "Hours are your computer's time (" + (pc == 0 ? "UTC"
                : "UTC" + (pc < 0 ? "\u2212" : "+") + Math.abs(pc) / 60 + (Math.abs(pc) % 60 == 0
                ? "" : String.format(Locale.ROOT, ":%02d", Math.abs(pc) % 60))) + ").";
    }

    /** The weekday holding the busiest hour of the heat map. */
    public static int busiestDay(long[] heat) {
        return most(heat) / 24;
    }

    /** The answer line one weekday row keeps: which day it is, how much it held over the last 4
     *  weeks, and its busiest hour. Days without use get a line too. */
    public static String dayLine(long[] heat, int day, boolean hour24) {
        long[] hours = dayHours(heat, day);
        long total = 0;
        for (long v : hours) total += v;
        if (total <= 0) return DAYS[day] + ": no use in the last 4 weeks.";
        int h = most(hours);
        return DAYS[day] + ", last 4 weeks: " + HistoryWords.compact(total) + " in all. Busiest hour: "
                + hourName(h, hour24) + " (" + HistoryWords.compact(hours[h]) + ").";
    }

    private record Zones(int shift, Integer pc, boolean same) {
    }

}
