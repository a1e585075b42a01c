package usagemonitor.desktop.history;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.payload.HistoryMore;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.LinkPayload;

/**
 * Pure assembly of one /history snapshot from hour buckets and the local window records: the hour
 * slots, 30 daily and 12 monthly totals, a weekday &#215; hour heat map, month-to-date vs last month's
 * same span, the spend-per-% rate and its shift detector, the top models/projects/sessions, and the
 * window log. No side effects, no IO.
 *
 * <p><b>Rate shift.</b> A trailing run of windows whose spend per % of quota ({@code weighted
 * / peakPct}) differs by at least &#177;15% from the median before it, all in the same direction, reads
 * as a shift with before/after values. Otherwise the result falls back to the recent median
 * (<em>current speed</em>).</p>
 */
public final class HistoryReport {

    /**
     * One hour in milliseconds. Hour columns and the 24-hour age check in shift are multiples of
     * it.
     */
    static final long H = 3_600_000L;
    /** minimum peak % a window must reach for its spend to read as &quot;one % of quota&quot;. */
    static final double MIN_RATE_PCT = 10;
    /** fewer pre-shift windows than this is not a baseline worth judging. */
    static final int MIN_BASELINE = 5;
    /** fewer trailing windows than this is not a shift, just the newest sample. */
    static final int MIN_SHIFTED = 3;
    /** week columns kept on the secondary payload. */
    static final int WEEKS_BACK = 12;
    /** shift thresholds on the weekly rate: week samples need less history for a baseline and a
     *  shorter trailing run. */
    static final int MIN_BASELINE_WEEKS = 2;
    static final int MIN_SHIFTED_WEEKS = 2;
    /** the &quot;current speed&quot; tail on a weekly rate is just its latest sample(s). */
    static final int LATELY_WEEKS = 3;
    /** days in the weekday &#215; hour heat map: four week columns. */
    static final int HEAT_DAYS = 28;

    private HistoryReport() {}

    public static HistoryNumbers of(List<String> accounts, List<HourBucket> hours,
            List<WindowRecord> wins, int keepDays, long now, ZoneId zone) {
        return of(accounts, hours, wins, keepDays, now, zone, null);
    }

    /** @param sessionName raw session id &#8594; display name; non-null populates the top sessions. */
    public static HistoryNumbers of(List<String> accounts, List<HourBucket> hours,
            List<WindowRecord> wins, int keepDays, long now, ZoneId zone,
            Function<String, String> sessionName) {
        return of(accounts, hours, wins, keepDays, now, zone, sessionName, Set.of());
    }

    /** @param weekly accounts rated on their weekly windows only: their rate curve comes from the
     *  weekly windows, their account numbers are marked weekly, and their 5-hour windows that never
     *  rose above 0% are left out of the window log. */
    public static HistoryNumbers of(List<String> accounts, List<HourBucket> hours,
            List<WindowRecord> wins, int keepDays, long now, ZoneId zone,
            Function<String, String> sessionName,
            Set<String> weekly) {
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        long nowHour = Math.floorDiv(now, H) * H;                                  // current hour column
        LocalDate dayStart = today.minusDays(1);                                   // oldest: since yesterday's start
        // The number of hour columns runs from the start of yesterday through the current hour,
        // clamped to 24..48. At 14:30 local time, yesterday's midnight is 38 hours before 14:00,
        // so there are 39 slots. At 00:30 there are 25.
        int slots = (int) Math.max(24L,
                Math.min(48L, (nowHour - Math.floorDiv(start(dayStart, zone), H) * H) / H + 1));
        // This is the oldest column, so index slots-1 is always the current hour.
        long slot0 = nowHour - (slots - 1) * H;

        LocalDate end = today;                                                     // newest: today, partial
        // The 30 days include today, so the first one is 29 days back.
        LocalDate start = end.minusDays(29);
        List<Long> dayStarts = new ArrayList<>();
        for (int d = 0; d < 30; d++) dayStarts.add(start(start.plusDays(d), zone));

        LocalDate firstMonth = today.withDayOfMonth(1).minusMonths(11);
        List<Long> months = new ArrayList<>();
        for (int m = 0; m < 12; m++) months.add(start(firstMonth.plusMonths(m), zone));
        /* month-to-date vs last month's same span (clamped: it never runs past last month's end) */
        long monthStart = start(today.withDayOfMonth(1), zone);
        long prevStart = start(today.withDayOfMonth(1).minusMonths(1), zone);
        // Last month's comparison span is as long as the time elapsed this month, capped at this
        // month's start. On March 31 at noon, 30.5 days have elapsed, and February plus 30.5 days
        // passes March 1, so all of February counts.
        long prevEnd = Math.min(monthStart, prevStart + (now - monthStart));

        long heatStart = start(today.minusDays(HEAT_DAYS - 1), zone);             // the trailing 4 weeks
        long dayOf0 = dayStarts.get(0);
        // getValue runs Monday=1 to Sunday=7, so subtracting value-1 days lands on this week's
        // Monday. Going 11 weeks further back gives 12 columns that end with the current week.
        LocalDate firstWeek = today.minusDays(today.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue())
                                   .minusWeeks(WEEKS_BACK - 1);                    // this Monday, 11 earlier
        List<Long> weeks = new ArrayList<>();
        for (int w = 0; w < WEEKS_BACK; w++) weeks.add(start(firstWeek.plusWeeks(w), zone));
        int yearFirst = today.getYear() - 1;                                       // this + last year
        List<Long> years = new ArrayList<>();
        for (int y = 0; y < 2; y++) years.add(start(LocalDate.of(yearFirst + y, 1, 1), zone));

        /* Nested breakdown ranges, shortest first: a bucket counts toward every range that starts
         * at or before it. */
        long[] slotMs = {slot0, dayOf0, weeks.get(0), months.get(0), years.get(0)};
        Tally[] tally = Tally.each();                                // all accounts combined
        List<HistoryMore.Account> moreAccounts = new ArrayList<>();
        List<HistoryNumbers.Account> accountNumbers = new ArrayList<>();
        for (String name : accounts) {
            long[] slotTokens = new long[slots], byDay = new long[30];
            long[] byMonth = new long[12];
            long[] hourTokens = new long[7 * 24];
            long[] byKind = new long[4]; // input, cache-write, cache-read, output — over the 30 days
            long monthTokens = 0, lastMonthTokens = 0;
            Map<String, Double> models = new HashMap<>(), projects = new HashMap<>(), sessions = new HashMap<>();
            long[] byWeek = new long[WEEKS_BACK], byYear = new long[2];
            Tally[] own = Tally.each();              // this account alone

            for (HourBucket b : hours) {
                if (!b.account.equals(name) || b.hour > now) continue;               // defend future-clock samples
                long tokens = b.rawTotal();
                // floorDiv, not plain division, so a bucket up to an hour before slot0 gets -1 and
                // is dropped instead of being folded into slot 0.
                int slot = (int) Math.floorDiv(b.hour - slot0, H);
                if (slot >= 0 && slot < slotTokens.length) slotTokens[slot] += tokens;
                ZonedDateTime local = ZonedDateTime.ofInstant(Instant.ofEpochMilli(b.hour), zone);
                // Days are counted by local calendar date, so a 23- or 25-hour DST day still maps
                // to one index. byKind covers only these 30 days.
                long day = ChronoUnit.DAYS.between(start, local.toLocalDate());
                if (day >= 0 && day < byDay.length) {
                    byDay[(int) day] += tokens;
                    byKind[0] += b.input; byKind[1] += b.cacheWrite;
                    byKind[2] += b.cacheRead; byKind[3] += b.output;
                }
                long month = ChronoUnit.MONTHS.between(firstMonth, local.toLocalDate().withDayOfMonth(1));
                if (month >= 0 && month < byMonth.length) byMonth[(int) month] += tokens;
                // floorDiv keeps the days just before firstWeek at -1. Plain division would round
                // them into week 0.
                long week = Math.floorDiv(ChronoUnit.DAYS.between(firstWeek, local.toLocalDate()), 7);   // week column
                if (week >= 0 && week < byWeek.length) byWeek[(int) week] += tokens;
                int year = local.getYear() - yearFirst;
                if (year >= 0 && year < byYear.length) byYear[year] += tokens;
                for (int r = 0; r < slotMs.length; r++) {            // nested ranges
                    if (b.hour >= slotMs[r]) {
                        own[r].add(b); tally[r].add(b);
                    }
                }
                if (b.hour >= heatStart) {
                    // Rows run Monday=0 to Sunday=6, with 24 hours each. Wednesday 15:00 lands at
                    // 2*24+15 = 63 of 168.
                    hourTokens[(local.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()) * 24 + local.getHour()] += tokens;
                }
                // The else keeps buckets from this month out of last month's sum, even though
                // prevEnd never passes monthStart.
                if (b.hour >= monthStart) monthTokens += tokens;
                else if (b.hour >= prevStart && b.hour < prevEnd) lastMonthTokens += tokens;
                if (b.hour >= dayOf0) {                              // same range as the line
                    b.byModel.forEach((m, t) -> models.merge(model(m), t, Double::sum));
                    b.byProject.forEach((p, t) -> projects.merge(project(p), t, Double::sum));
                    if (sessionName != null) b.bySession.forEach((s, t) -> sessions.merge(session(s, sessionName), t, Double::sum));
                }
            }

            boolean thisWeekly = weekly.contains(name);
            // Weekly accounts look back WEEKS_BACK weekly windows from now. Other accounts use the
            // 30-day range.
            List<HistoryNumbers.RatePoint> rate = thisWeekly
                ? weeklyRate(name, wins, now - WEEKS_BACK * WindowRecord.WEEKLY_MS, now)
                : rate(name, wins, dayOf0, now);
            // The result is always three entries: before, after/lately, since. Any of them may be
            // null.
            Long[] shift = thisWeekly ? weeklyShift(rate, now) : shift(rate, now);
            HistoryNumbers.Account accountData = new HistoryNumbers.Account(
                            list(slotTokens), list(byDay), list(byMonth), list(hourTokens),
                            monthTokens, lastMonthTokens,
                            rate, shift[0], shift[1], shift[2],
                            rounded(models), rounded(projects), rounded(sessions));
            // Kinds are attached only when some token was counted in the 30 days.
            if (byKind[0] + byKind[1] + byKind[2] + byKind[3] > 0) accountData = accountData.withKinds(list(byKind));
            accountNumbers.add(thisWeekly ? accountData.asWeekly() : accountData);
            moreAccounts.add(new HistoryMore.Account(list(byWeek), list(byYear), Tally.breakdowns(own)));
        }

        // This copy lets removeIf and sort leave the caller's list untouched.
        List<WindowRecord> relevant = new ArrayList<>(wins);
        /* Weekly-only accounts: 5-hour windows that stayed at 0% are left out of the log. */
        relevant.removeIf(w -> !accounts.contains(w.account) || w.start() > now);
        // "0%" means the peak rounds to 0, so anything under 0.5% is dropped.
        relevant.removeIf(w -> weekly.contains(w.account) && "5h".equals(w.kind) && Math.round(w.peakPct) == 0);
        // Newest reset comes first, so the cap below keeps the 12 most recent windows.
        relevant.sort((a, b) -> Long.compare(b.resetsAt, a.resetsAt));
        List<HistoryNumbers.Win> winNumbers = new ArrayList<>();
        for (WindowRecord win : relevant) {
            if (winNumbers.size() == 12) break;
            // The peak is capped at 100 for display. The account is sent as its position in
            // accounts.
            winNumbers.add(new HistoryNumbers.Win(accounts.indexOf(win.account), win.kind, win.resetsAt,
                (int) Math.min(100, Math.round(win.peakPct))));
        }

        return new HistoryNumbers(slot0, dayStarts, months, keepDays, accountNumbers, winNumbers)
            .withMore(new HistoryMore(weeks, years, moreAccounts, Tally.breakdowns(tally)));
    }

    private static long start(LocalDate day, ZoneId zone) {
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    private static List<Long> list(long[] values) {
        List<Long> out = new ArrayList<>(values.length);
        for (long v : values) out.add(v);
        return out;
    }

    /** Rounds each key's sum and drops what rounds to zero. */
    static Map<String, Long> rounded(Map<String, Double> sums) {
        Map<String, Long> out = new HashMap<>();
        sums.forEach((k, v) -> {
            long r = Math.round(v);
            if (r > 0) out.merge(k, r, Long::sum);
        });
        return out;
    }

    /** Display name &#8594; display-safe text &#8594; wire rule ({@code LinkPayload.isName}); a name that
     *  is unknown or does not pass becomes &quot;Other&quot;. */
    static String session(String id, Function<String, String> sessionName) {
        // An id that is literally "Other" is never looked up, so it always stays in the catch-all.
        String name = "Other".equals(id) ? null : sessionName.apply(id);
        if (name == null) return "Other";
        /* Characters that are unsafe to display are replaced by a space. */
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean unsafe = Character.isISOControl(c)
                || c == '/' || c == '\\'                                         // path piece
                || Character.getType(c) == Character.FORMAT                        // bidi + ZWSP + ZWJ + BOM
                || Character.isSpaceChar(c) && c != ' '                              // NBSP, LS, PS
                /* an '@' is kept only as a standalone word between two spaces; attached to text it
                 * could form a mail address */
                || c == '@' && !(i > 0 && i + 1 < name.length()
                    && name.charAt(i - 1) == ' ' && name.charAt(i + 1) == ' ');
            safe.append(unsafe ? ' ' : c);
        }
        name = safe.toString()
            .replaceAll(" {2,}", " ").strip();             // collapse runs of spaces, trim the edges
        /* at most 40 code points, cut with an ellipsis */
        if (name.codePointCount(0, name.length()) > 40)
            name = name.substring(0, name.offsetByCodePoints(0, 39))
                .strip() + "\u2026";
        // A name that is emptied by stripping, reads "Other" after cleaning, or fails the wire
        // rule joins the catch-all.
        return name.isEmpty() || "Other".equals(name)
            || !LinkPayload.isName(name, 40) ? "Other" : name;
    }

    /** Known model names pass; anything else becomes &quot;Other&quot;. */
    static String model(String id) {
        return HistoryNumbers.MODEL_NAMES.contains(id) ? id : "Other";
    }

    /** Project labels pass the wire rule ({@code LinkPayload.isName}) or become &quot;Other&quot;. */
    static String project(String label) {
        return LinkPayload.isName(label, 40) ? label : "Other";
    }

    /** 5-hour windows: one spend figure per % of quota, at the moment each window reset. Windows
     *  under the peak floor are excluded. */
    static List<HistoryNumbers.RatePoint> rate(String account, List<WindowRecord> wins, long from, long now) {
        List<HistoryNumbers.RatePoint> out = new ArrayList<>();
        for (WindowRecord win : wins) {
            // Only closed 5-hour windows that reset in from..now count. The peak floor keeps a
            // tiny peak from inflating the ratio. A spend of 4,200 at a 35% peak rounds to 120 per
            // %.
            if (win.account.equals(account) && "5h".equals(win.kind) && win.resetsAt <= now
                    && win.resetsAt >= from && win.peakPct >= MIN_RATE_PCT && win.weighted > 0)
                out.add(new HistoryNumbers.RatePoint(win.resetsAt, Math.round(win.weighted / win.peakPct)));
        }
        out.sort(Comparator.comparingLong(HistoryNumbers.RatePoint::at));
        return out;
    }

    /** The weekly rate: one spend figure per % of quota per 7-day window that overlaps
     *  {@code from..now}, with the same peak floor. Each sample is stamped at its reset, clamped to
     *  {@code now} for a window still open. */
    static List<HistoryNumbers.RatePoint> weeklyRate(String account, List<WindowRecord> wins, long from, long now) {
        List<HistoryNumbers.RatePoint> out = new ArrayList<>();
        for (WindowRecord win : wins) {
            // The window spans resetsAt-WEEKLY_MS..resetsAt. It is kept if it resets after from
            // and began by now. An open window is stamped at now, which weeklyShift filters out
            // when it judges a shift.
            if (win.account.equals(account) && "7d".equals(win.kind)
                    && win.resetsAt >= from && win.resetsAt - WindowRecord.WEEKLY_MS <= now
                    && win.peakPct >= MIN_RATE_PCT && win.weighted > 0)
                out.add(new HistoryNumbers.RatePoint(Math.min(win.resetsAt, now),
                    Math.round(win.weighted / win.peakPct)));
        }
        out.sort(Comparator.comparingLong(HistoryNumbers.RatePoint::at));
        return out;
    }

    /**
     * {@code {before, after, since}} when a shift is found: the medians before and from the shift,
     * and the time of its first point. Otherwise {@code {null, lately, null}} with the median of the
     * newest points, or all null when there are no points.
     */
    static Long[] shift(List<HistoryNumbers.RatePoint> rate, long now) {
        return shift(rate, now, MIN_BASELINE, MIN_SHIFTED, 5);
    }

    /** The weekly curve's own calibration — see the thresholds on {@link #LATELY_WEEKS}. */
    static Long[] weeklyShift(List<HistoryNumbers.RatePoint> rate, long now) {
        /* shifts are judged on samples before now only; without a shift the tail comes from all
         * samples */
        Long[] s = shift(rate.stream().filter(p -> p.at() < now).toList(), now,
            MIN_BASELINE_WEEKS, MIN_SHIFTED_WEEKS, LATELY_WEEKS);
        if (s[2] == null && !rate.isEmpty()) {
            // With no shift, the tail median includes the still-open window's sample.
            long lately = Math.round(median(rate.subList(Math.max(0, rate.size() - LATELY_WEEKS), rate.size())));
            return new Long[] { null, lately, null };
        }
        return s;
    }

    private static Long[] shift(List<HistoryNumbers.RatePoint> rate, long now,
            int minBaseline, int minShifted, int latelyWeeks) {
        int n = rate.size(), split = -1;
        // The trailing run rate[s..n) starts as the newest point alone and grows one point older
        // per step. Each step compares the run against the median of everything before it. The
        // first failure stops the loop, and split keeps the widest run that passed. With s >=
        // minBaseline, the 5-hour curve needs at least 5 + 3 = 8 points to report a shift.
        for (int s = n - 1; s >= minBaseline; s--) {  // widen the trailing run back as long as it holds
            double baseline = median(rate.subList(0, s));
            // A non-positive baseline would make the ratio below meaningless.
            if (baseline <= 0) break;
            boolean ok = true; int dir = 0;
            for (HistoryNumbers.RatePoint p : rate.subList(s, n)) {
                double change = p.perPct() / baseline - 1.0;
                // With a baseline of 100, a point at 116 reads as up, a point at 84 reads as down,
                // and a point at 110 is no change and ends the run.
                int d = change >= 0.15 ? 1 : change <= -0.15 ? -1 : 0;
                // Every point in the run must move past the threshold in the same direction.
                if (d == 0 || (dir != 0 && d != dir)) { ok = false; break; }
                dir = d;
            }
            if (!ok) break;
            split = s;
        }
        // A shift is reported only for a long enough run whose first point is at least 24 hours
        // old. Anything newer falls back to the recent median.
        if (split >= 0 && n - split >= minShifted && now - rate.get(split).at() >= 24 * H)
            return new Long[] { Math.round(median(rate.subList(0, split))),
                Math.round(median(rate.subList(split, n))), rate.get(split).at() };
        if (n == 0) return new Long[] { null, null, null };               // nothing known, say nothing
        // latelyWeeks is simply the tail length. The 5-hour curve passes 5.
        long lately = Math.round(median(rate.subList(Math.max(0, n - latelyWeeks), n)));
        return new Long[] { null, lately, null };
    }

    static double median(List<HistoryNumbers.RatePoint> rate) {
        double[] v = rate.stream().mapToDouble(HistoryNumbers.RatePoint::perPct).sorted().toArray();
        // An empty list gives 0. An even count averages the two middle values, so 80, 100, 120,
        // 200 gives 110.
        return v.length == 0 ? 0 : v.length%2 == 1 ? v[v.length/2] : (v[v.length/2-1] + v[v.length/2])/2;
    }

    /**
     * One row's mix per nested period range: tools, models, projects and token kinds of every
     * bucket in that range.
     */
    private static final class Tally {
        final Map<String, Double> tools = new HashMap<>(), models = new HashMap<>(),
            projects = new HashMap<>();
        final long[] kinds = new long[4];

        /**
         * There is one Tally per Period, indexed by ordinal.
         */
        static Tally[] each() {
            Tally[] out = new Tally[HistoryMore.Period.values().length];
            for (int i = 0; i < out.length; i++) out[i] = new Tally();
            return out;
        }

        void add(HourBucket b) {
            b.byTool.forEach((k, v) -> tools.merge(k, v, Double::sum));
            b.byModel.forEach((m, v) -> models.merge(HistoryReport.model(m), v, Double::sum));
            b.byProject.forEach((p, v) -> projects.merge(HistoryReport.project(p), v, Double::sum));
            kinds[0] += b.input; kinds[1] += b.cacheWrite;
            kinds[2] += b.cacheRead; kinds[3] += b.output;
        }

        static Map<HistoryMore.Period, HistoryMore.Breakdown> breakdowns(Tally[] tally) {
            Map<HistoryMore.Period, HistoryMore.Breakdown> out = new EnumMap<>(HistoryMore.Period.class);
            for (HistoryMore.Period p : HistoryMore.Period.values()) {
                Tally t = tally[p.ordinal()];
                out.put(p, new HistoryMore.Breakdown(TokenBreakdown.ofRows(rounded(t.tools),
                    t.kinds[0], t.kinds[1], t.kinds[2], t.kinds[3]),
                    rounded(t.models), rounded(t.projects)));
            }
            return out;
        }
    }
}
