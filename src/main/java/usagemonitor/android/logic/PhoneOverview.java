package usagemonitor.android.logic;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import usagemonitor.core.ContextFill;
import usagemonitor.core.Dismissals;
import usagemonitor.core.payload.SessionDetail;
import usagemonitor.core.text.AccountChip;

/**
 * Text and ordering for the phone's Overview screen, built from a read {@link PhoneView}:
 * account counts, the link chip, session rows (open sessions, then those closed today),
 * reset readings and run-out estimates. Everything is pure, so the screen itself stays thin.
 */
public final class PhoneOverview {

    /**
     * Window lengths in milliseconds: 18,000,000 for five hours and 604,800,000 for a week. The
     * window start is never stored; elapsedPct works it out as the reset instant minus one of
     * these.
     */
    public static final long FIVE_HOURS = 5L * 3_600_000L;
    public static final long WEEK = 7L * 86_400_000L;

    private PhoneOverview() {}

    /** The card's left head: how much is being watched. */
    public static String title(PhoneView view) {
        if (view.accounts.isEmpty()) return "No numbers yet";
        int sessions = sessions(view).size();
        return view.accounts.size() + (view.accounts.size() == 1 ? " account, " : " accounts, ")
                + sessions + (sessions == 1 ? " session" : " sessions");
    }

    /** The link line: the relationship, with how old a cached reading is. */
    public static String linkLine(PhoneView view) {
        String link = view.conn.text;
        String age = view.ageSaid();
        return age.isEmpty() ? link : link + ", " + age;
    }

    /** Read but no longer current, shown as such in place of the link state. */
    public static boolean staleChip(PhoneView view) {
        // Stale replaces only the Live and Relay words; every other link state keeps its own chip,
        // and a view with no accounts never reads as stale.
        return view.stale && !view.accounts.isEmpty()
                && (view.conn == PhoneView.Conn.CONNECTED || view.conn == PhoneView.Conn.RELAY);
    }

    /** The link chip. */
    public static String chip(PhoneView view) {
        return staleChip(view) ? "Stale" : connShort(view.conn);
    }

    /** The single-word card language; {@code Conn.text} stays the sentence. */
    public static String connShort(PhoneView.Conn conn) {
        return switch (conn) {
            case CONNECTED -> "Live";
            case CHECKED -> "Checked";
            case RELAY -> "Relay";
            case CONNECTING -> "Connecting";
            case PAUSED -> "Paused";
            case NOT_PAIRED -> "Not paired";
            case MISMATCH -> "Update apps";
            default -> "Offline";
        };
    }

    /**
     * The limit's pace carried to its reset: {@link #paceRatio} expressed as a percent.
     * Null when the ratio is null.
     */
    public static Double projectedAtReset(PhoneView.LimitLine line, long windowMillis, long nowMillis) {
        Double ratio = paceRatio(line, windowMillis, nowMillis);
        return ratio == null ? null : ratio * 100;
    }

    /** An account's short badge: account 0 is A1. */
    public static String badge(int index) {
        return "A" + (index + 1);
    }

    /** The page line counting what is shown. */
    public static String countLine(PhoneView view) {
        int accounts = view.accounts.size();
        int sessions = sessions(view).size();
        return accounts + (accounts == 1 ? " ACCOUNT \u00b7 " : " ACCOUNTS \u00b7 ")
                + sessions + (sessions == 1 ? " SESSION" : " SESSIONS");
    }

    /** The open-sessions head with its count. */
    public static String sessionsHead(int count) {
        return "OPEN SESSIONS \u00b7 " + count + " ACTIVE";
    }

    /** The closed-today head with its count. */
    public static String closedHead(int count) {
        return "CLOSED TODAY \u00b7 " + count;
    }

    /** The short label over an account's limit meter on Overview, e.g. "ACCOUNT 1". */
    public static String accountChip(int index) {
        return "ACCOUNT " + (index + 1);
    }

    /** The section chip for an account, as {@link AccountChip} builds it. */
    public static String accountChip(String dir, int index) {
        return AccountChip.of(dir, index);
    }

    /**
     * The session's estimated usage in percent of its account's 5-hour limit: the
     * account's five-hour percentage times the session's share of that use, or null
     * whenever either half is missing. Rows with only a weekly share use
     * {@link #weekUsage} instead.
     */
    public static Double usage(Row row, PhoneView view) {
        // A weekly-only row is one with a weekly share but no 5-hour share. It is sent on here,
        // before the 5-hour checks below would return null for it.
        if (row.pct == null && row.weekShare != null) return weekUsage(row, view);
        if (row.pct == null || row.account < 0 || row.account >= view.accounts.size()) return null;
        Double fiveHour = view.accounts.get(row.account).fiveHour.value;
        // Both halves are percentages, so the product is divided by 100: a 40% share of an account
        // at 50% gives 20.
        return fiveHour == null ? null : row.pct * fiveHour / 100;
    }

    /**
     * A weekly-only account's session usage: its share of the account's weekly use
     * times the weekly percentage. Null whenever either half is missing.
     */
    private static Double weekUsage(Row row, PhoneView view) {
        Double week = row.account >= 0 && row.account < view.accounts.size()
                ? view.accounts.get(row.account).weekly.value : null;
        return week == null ? null : row.weekShare * week / 100;
    }

    /**
     * How much of the window has elapsed, from the stored reset instant, as a 0-100
     * percent: clamped at 0, NaN when the reset is missing or not in the future.
     */
    static double elapsedPct(Long resetsAt, long windowMillis, long nowMillis) {
        if (resetsAt == null || resetsAt <= nowMillis) return Double.NaN;
        // Elapsed is one minus the remaining fraction of the window. With a five-hour window and
        // the reset two hours away, 1 - 2/5 gives 60. A reset more than one window away would go
        // negative, hence the floor at 0.
        return Math.max(0, 100 * (1 - (double) (resetsAt - nowMillis) / windowMillis));
    }

    /** Below this much of the window elapsed, the pace ratio is not shown. */
    static final double MIN_ELAPSED_PCT = 5.0;

    /**
     * The limit's intensity ratio: percent used per percent elapsed, 1.0 exactly on pace.
     * Null when there is no reading, the reset is missing or gone, or under
     * {@link #MIN_ELAPSED_PCT} of the window has elapsed.
     */
    public static Double paceRatio(PhoneView.LimitLine line, long windowMillis, long nowMillis) {
        double elapsed = elapsedPct(line.resetsAt, windowMillis, nowMillis);
        // Written as a negated >= so that NaN from elapsedPct also fails; a plain < comparison is
        // false for NaN and would let it through.
        if (line.value == null || !(elapsed >= MIN_ELAPSED_PCT)) return null;
        // 30% used with 60% of the window gone gives 0.5, half the pace that would just reach 100%
        // at the reset.
        return line.value / elapsed;
    }

    /** The label quoting the intensity number. */
    public static String paceChip(Double i) {
        if (i == null) return "";
        // Exactly on pace, 1.0, still reads as fine; only a ratio above it reads as over.
        return String.format(Locale.ROOT, "Pace %.1f\u00D7 \u00B7 %s", i, i > 1 ? "over" : "fine");
    }

    /**
     * Which limit runs out soonest at the current pace, and when. Null whenever it
     * cannot say. A limit already dismissed is no longer called the run-out.
     */
    public static RunOut soonest(PhoneView view, long nowMillis) {
        return soonest(view, nowMillis, Dismissals.NONE);
    }

    public static RunOut soonest(PhoneView view, long nowMillis, Dismissals dismissed) {
        if (view.stale) return null; // a stale reading says nothing about current use
        RunOut best = null;
        for (int account = 0; account < view.accounts.size(); account++) {
            PhoneView.AccountRow row = view.accounts.get(account);
            for (boolean fiveHour : new boolean[] {true, false}) {
                PhoneView.LimitLine line = fiveHour ? row.fiveHour : row.weekly;
                RunOut out = runOut(account, row.alias, fiveHour, line,
                        fiveHour ? FIVE_HOURS : WEEK, nowMillis);
                // The dismissal is checked before the comparison, so a dismissed limit steps aside
                // and the next soonest one can still be reported.
                if (out != null && dismissed.hides(out.alias, out.fiveHour, out.resetsAt, out.pct)) continue;
                // Strictly earlier wins, so on a tie the first found stays: the lower account
                // index, and the 5-hour limit before the weekly.
                if (out != null && (best == null || out.atMillis < best.atMillis)) best = out;
            }
        }
        return best;
    }

    /**
     * When one limit reaches 100%. An already-capped limit returns a reading at the
     * current time instead of disappearing, so an account whose limit is already full
     * cannot look healthier than one merely getting close.
     */
    static RunOut runOut(int account, String alias, boolean fiveHour, PhoneView.LimitLine line,
            long windowMillis, long nowMillis) {
        if (!line.current() || line.resetsAt == null || line.resetsAt <= nowMillis) return null;
        // A capped limit reports now as its moment, so it beats any future run-out in soonest.
        if (line.value >= 100) {
            return new RunOut(account, alias, fiveHour, nowMillis, line.resetsAt, true, line.value);
        }
        // Below the minimum elapsed share there is too little to extrapolate from. A zero reading
        // would give a zero rate, and the division below would be by zero.
        if (paceRatio(line, windowMillis, nowMillis) == null || line.value <= 0) return null;
        double elapsedMillis = elapsedPct(line.resetsAt, windowMillis, nowMillis) / 100 * windowMillis;
        double rate = line.value / elapsedMillis;
        // Linear extrapolation of the use so far. Take a five-hour window with the reset two hours
        // away, so three hours have elapsed. At 80% used, the remaining 20% takes 45 minutes, so
        // the run-out is now plus 45 minutes. At 30% used, the remaining 70% would take seven
        // hours.
        long at = nowMillis + (long) ((100 - line.value) / rate);
        // A run-out at or after the reset never happens, since the limit resets first; runsOut
        // reads null here as lasting to the reset.
        return at < line.resetsAt
                ? new RunOut(account, alias, fiveHour, at, line.resetsAt, false, line.value)
                : null;
    }

    /** The run-out moment: when one limit reaches 100% at the current pace. */
    public static final class RunOut {
        public final int account;
        public final String alias;
        public final boolean fiveHour;
        public final long atMillis;
        public final long resetsAt;
        public final boolean already;
        public final double pct;

        RunOut(int account, String alias, boolean fiveHour, long atMillis,
                long resetsAt, boolean already, double pct) {
            this.account = account; this.alias = alias; this.fiveHour = fiveHour;
            this.atMillis = atMillis; this.resetsAt = resetsAt;
            this.already = already; this.pct = pct;
        }

        /** The dismissals with this reading added. */
        public Dismissals dismiss(Dismissals current) {
            return current.dismiss(alias, fiveHour, resetsAt, pct);
        }

        /** Which limit, for both the card and its alert. */
        public String head() {
            return "Runs out first: " + alias + " \u00b7 " + (fiveHour ? "5-hour" : "weekly");
        }

        /** The predicted time and the reset. */
        public String body(long nowMillis, ZoneId zone, boolean h24) {
            String reset = clock(resetsAt, nowMillis, zone, h24);
            if (already) return "It is at 100% until the " + reset + " reset.";
            return "At this pace it hits 100% in about " + compact(atMillis - nowMillis)
                    + ", before the " + reset + " reset.";
        }
    }

    /**
     * The time to the next wall-clock minute edge, for the screen ticker: the card's
     * countdown says minutes, so nothing needs to fire between them. Floored at a second.
     */
    public static long untilNextMinute(long nowMillis) {
        // floorMod keeps the remainder non-negative for times before the epoch. In the last second
        // of a minute the floor moves the tick just past the edge: 59.5 s into a minute waits
        // 1,000 ms, not 500.
        return Math.max(1_000, 60_000 - Math.floorMod(nowMillis, 60_000));
    }

    /**
     * A duration in minutes, hours or days, e.g. "2h 14m" or "3d 5h"; under a minute
     * reads "under 1m".
     */
    public static String compact(long millis) {
        // Integer division truncates, so 119,999 ms is one minute; zero and negative durations
        // read as under 1m.
        long m = millis / 60_000;
        if (m < 1) return "under 1m";
        long h = m / 60;
        // From a day up, minutes are dropped: 1,500 minutes is 25 hours and reads "1d 1h".
        if (h >= 24) {
            long r = h % 24;
            return h / 24 + "d" + (r == 0 ? "" : " " + r + "h");
        }
        if (h > 0) {
            long rem = m % 60;
            return h + "h" + (rem == 0 ? "" : " " + rem + "m");
        }
        return m + "m";
    }

    /**
     * A wall-clock time: bare when it is today, with the weekday within six days, with
     * month and day beyond that. 24-hour or 12-hour by the user's choice.
     */
    public static String clock(long atMillis, long nowMillis, ZoneId zone, boolean h24) {
        ZonedDateTime at = Instant.ofEpochMilli(atMillis).atZone(zone);
        // A fixed English locale keeps AM/PM and the weekday and month names the same whatever the
        // device language.
        String time = at.format(DateTimeFormatter.ofPattern(h24 ? "HH:mm" : "h:mm a", Locale.ENGLISH));
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        if (at.toLocalDate().equals(today)) return time;
        // The distance is taken both ways, so a time up to six days in the past also reads with
        // its weekday. From seven days on a weekday would repeat, so month and day are used.
        long days = Math.abs(ChronoUnit.DAYS.between(today, at.toLocalDate()));
        return days > 6 ? at.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)) + " " + time
                : at.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)) + " " + time;
    }

    /** The word the past-due reset reads as. */
    private static final String DUE = "reset due now";

    /**
     * Where the dimmed part of a context line starts: at its first separator, else at
     * the end.
     */
    public static int contextDimFrom(String context) {
        int sep = context.indexOf(" \u00B7 ");
        return sep < 0 ? context.length() : sep;
    }

    /**
     * The reset reading, countdown and wall-clock together (e.g. "in 2h 14m · 16:41"),
     * or empty when no reset is held.
     */
    public static String resetsIn(Long resetsAt, long nowMillis, ZoneId zone, boolean h24) {
        if (resetsAt == null) return "";
        // Past-due returns the shared DUE constant; resetsLine recognises that reading by equality
        // with it, so the two must stay in step.
        if (resetsAt <= nowMillis) return DUE;
        return "in " + compact(resetsAt - nowMillis)
                + " \u00B7 " + clock(resetsAt, nowMillis, zone, h24);
    }

    /**
     * The line's full form from a {@link #resetsIn} reading, or the given fallback when
     * that reading is empty.
     */
    public static String resetsLine(String reset, String noLimitData) {
        if (reset.isEmpty()) return noLimitData;
        // Only the exact DUE text gets its own capitalised wording; every other non-empty reading
        // is a countdown and gets the Resets prefix.
        return reset.equals(DUE) ? "Reset due now" : "Resets " + reset;
    }

    /** The reset as a clock time: unknown, due now, or when it resets. */
    public static String resetsAt(Long resetsAt, long nowMillis, ZoneId zone, boolean h24) {
        if (resetsAt == null) return "Reset time unknown";
        if (resetsAt <= nowMillis) return "Reset due now";
        String time = clock(resetsAt, nowMillis, zone, h24);
        return "Resets " + time;
    }

    /** One session row, in the order the surface lists show it: open by need, then closed. */
    public static final class Row {
        public final int account;             // the account index, source of the badge
        public final int index;
        public final int label;
        public final SessionDetail detail;   // payload retained for details
        public final PhoneView.Light light;
        public final String status;           // the status word
        public final String code;             // the raw status code
        public final Long started;             // the start clock, or null
        public final Long ended;               // the finish clock for closed rows, else null
        public final Long tokens;
        public final Long quietFor;            // millis since last activity
        public final String where;             // the badge, plus the share when known
        public final Double weekShare;         // the weekly-only share, null where a 5-hour share applies
        public final Double pct;               // share of the account's 5-hour use, or null
        public final Double share;             // the 5-hour share, else the weekly share, null otherwise
        public final boolean top;              // the biggest 5-hour share across all accounts
        public final String spoken;            // the one utterance the card reads
        public final ContextFill ctx;           // window fill; null = no live reading
        public final String context;            // the same reading, "Context 27% · 212K / 898K"

        Row(int account, PhoneView.SessionRow r, boolean top, boolean fiveHour) {
            this(account, r, top, fiveHour, true);
        }

        /** {@code par}: whether a weekly-only account's row carries its weekly share. */
        Row(int account, PhoneView.SessionRow r, boolean top, boolean fiveHour,
                boolean par) {
            this.index = r.index;
            // The weekly share is kept only for accounts without a 5-hour limit, and only when par
            // is set; a 5-hour account's row never carries it.
            this.weekShare = fiveHour || !par ? null : r.weekShare;
            this.quietFor = r.quietFor;
            this.ctx = r.ctx;
            this.context = r.ctx == null ? null : "Context "
                    + Math.round(r.ctx.pct()) + "% · " + r.ctx.slash();
            this.account = account;
            this.detail = r.detail;
            this.label = r.label;
            this.light = r.light;
            this.status = status(r.status);
            this.code = r.status;
            // A row with no start of its own falls back to the start in its payload, when there is
            // one.
            this.started = r.started != null ? r.started : (r.detail != null ? r.detail.started : null);
            this.ended = r.ended;
            this.tokens = r.tokens;
            this.pct = r.pct;
            // The badge share follows the same choice: the 5-hour share for 5-hour accounts,
            // otherwise the weekly share, which is null when par is off.
            this.share = fiveHour ? r.pct : weekShare;
            this.where = badge(account) + (share == null ? "" : " \u00B7 " + share(share));
            this.top = top;

            StringBuilder spoken = new StringBuilder()
                    .append(PhoneView.name(r.label, r.detail)).append(", ").append(status);
            if (top) spoken.append(", top user");
            spoken.append(", account ").append(badge(account));
            // The 5-hour share is spoken only for 5-hour accounts; a weekly-only account's share
            // comes from the next line instead.
            if (r.pct != null) spoken.append(fiveHour ? ", " + share(r.pct) + " of its 5-hour use" : "");
            if (weekShare != null) spoken.append(", ").append(share(weekShare)).append(" of its weekly use");
            if (r.ctx != null) spoken.append(", context ").append(Math.round(r.ctx.pct())).append("%, ").append(r.ctx.of());
            this.spoken = spoken.toString();
        }

        public String name() {
            return PhoneView.name(label, detail);
        }

        /** Whether the session has closed. */
        public boolean closed() {
            // Closed is known only from the raw code, not from the ended time.
            return "o".equals(code);
        }
    }

    /** Every open session across all accounts, by need and then by share. */
    public static List<Row> sessions(PhoneView view) {
        return sessions(view, true);
    }

    /** {@code par}: see {@link Row}. */
    static List<Row> sessions(PhoneView view, boolean par) {
        PhoneView.SessionRow top = null;
        for (PhoneView.AccountRow row : view.accounts)
            for (PhoneView.Group g : row.groups)
                for (PhoneView.SessionRow r : g.sessions)
                    if (r.pct != null && r.pct > 0 && (top == null || r.pct > top.pct)) top = r;
        List<Row> out = new ArrayList<>();
        for (int a = 0; a < view.accounts.size(); a++)
            for (PhoneView.Group g : view.accounts.get(a).groups)
                for (PhoneView.SessionRow r : g.sessions)
                    out.add(new Row(a, r, r == top, !view.accounts.get(a).noFiveHour, par));
        // Attention codes sort first, then working, then the rest. Within a rank, larger shares
        // come first, and a missing share counts as -1 so it sorts after any known share.
        // List.sort is stable, so equal rows keep account and group order.
        out.sort(Comparator.<Row>comparingInt(x -> rank(x.code))
                .thenComparing((x, y) -> Double.compare(y.pct == null ? -1 : y.pct, x.pct == null ? -1 : x.pct)));
        return out;
    }

    /** The same ordered reading cut to one account (-1 = every account). */
    public static List<Row> only(List<Row> rows, int account) {
        // The full list itself is handed back, not a copy; the filtered one comes from
        // Stream.toList and cannot be modified.
        if (account < 0) return rows;
        return rows.stream().filter(r -> r.account == account).toList();
    }

    /** The status word for a light code. */
    static String status(String color) {
        return switch (color) {
            case "y" -> "Working";
            case "a" -> "Waiting";
            case "r" -> "Problem";
            case "o" -> "Closed";
            default -> "Idle";
        };
    }

    /** Sort rank: needing attention first, then working, then the rest. */
    private static int rank(String color) {
        return switch (color) {
            case "y" -> 1;
            case "a", "r" -> 0;
            default -> 2;
        };
    }

    /** A share as text: one decimal under 10%, whole percent from there. */
    static String share(double pct) {
        return pct < 10 ? String.format(Locale.ROOT, "%.1f%%", pct) : Math.round(pct) + "%";
    }

    /** Each account's closed sessions, newest first; rows without an end time sort last. */
    public static List<Row> closedToday(PhoneView view) {
        return closedToday(view, true);
    }

    /** {@code par}: see {@link Row}. */
    static List<Row> closedToday(PhoneView view, boolean par) {
        List<Row> out = new ArrayList<>();
        for (int a = 0; a < view.accounts.size(); a++)
            for (PhoneView.SessionRow r : view.accounts.get(a).closed)
                out.add(new Row(a, r, false, !view.accounts.get(a).noFiveHour, par));
        // Sorting by the negated end time puts the newest first. A missing end counts as 0, the
        // largest key for any end after the epoch, so those rows sort last.
        out.sort(Comparator.comparingLong(x -> -(x.ended == null ? 0 : x.ended)));
        return out;
    }

    /** Open sessions by need, then the closed by recency, as one list. */
    public static List<Row> listed(PhoneView view) {
        List<Row> out = new ArrayList<>(sessions(view));
        out.addAll(closedToday(view));
        return out;
    }

    /** The row's when line, in the user's clock style: a range plus its length for the closed,
     *  time-it-ran for the open, the bare phrase for rows without a start clock. */
    public static String when(Row r, String when, long nowMillis, ZoneId zone, boolean h24) {
        // A start of zero or below is treated as no start at all.
        if (r.started == null || r.started <= 0) return when;
        DateTimeFormatter f = DateTimeFormatter.ofPattern(h24 ? "HH:mm" : "h:mm a", Locale.ENGLISH);
        String start = Instant.ofEpochMilli(r.started).atZone(zone).format(f);
        if (r.ended != null)
            return when + " \u00B7 " + start + " \u2013 "
                    + Instant.ofEpochMilli(r.ended).atZone(zone).format(f)
                    + " \u00B7 " + ran(r.ended - r.started);
        return when + " \u00B7 " + start + " \u00B7 " + clock(nowMillis - r.started);
    }

    /** Drops trailing " · " parts until the text fits the width, or nothing more can go. */
    public static String whole(String text, ToIntFunction<String> width, int max) {
        String fitted = text;
        while (width.applyAsInt(fitted) > max) {
            int cut = fitted.lastIndexOf(" \u00B7 ");
            // When no separator is left, or only one at the very start, nothing more can be
            // dropped, so the text comes back still wider than max.
            if (cut <= 0) return fitted;
            fitted = fitted.substring(0, cut);
        }
        return fitted;
    }

    /** A session running: the duration since its start, as a colon clock. */
    public static String clock(long millis) {
        // Negative durations show as 0:00:00. From a day up the days lead: 90,061 seconds reads
        // "1d 1:01:01".
        long s = Math.max(0, millis) / 1000;
        String hms = String.format(Locale.ROOT, "%d:%02d:%02d",
                (s % 86400) / 3600, (s % 3600) / 60, s % 60);
        return s >= 86400 ? s / 86400 + "d " + hms : hms;
    }

    /** A session's length, e.g. "23m" or "2h 8m". */
    public static String ran(long millis) {
        long m = Math.max(0, millis) / 60_000;
        // Unlike compact, whole hours keep " 0m" and there is no days form: 128 minutes reads "2h
        // 8m", 120 reads "2h 0m".
        return m < 60 ? m + "m" : m / 60 + "h " + (m % 60) + "m";
    }

    /**
     * The usage lines the session detail shows, when known: started and running-for
     * (or finished and ran-for), tokens, this session's share of its account's 5-hour
     * use, and that account's projected run-out for each limit.
     */
    public static List<PhoneSessionDetail.Line> usageLines(Detail d, PhoneView view, long nowMillis, ZoneId zone, boolean h24) {
        List<PhoneSessionDetail.Line> lines = new ArrayList<>();
        Row row = d.row;
        if (row.started != null && row.started > 0) {
            lines.add(new PhoneSessionDetail.Line("Started", clock(row.started, nowMillis, zone, h24)));
            if (row.ended != null) {
                lines.add(new PhoneSessionDetail.Line("Finished", clock(row.ended, nowMillis, zone, h24)));
                lines.add(new PhoneSessionDetail.Line("Ran for", ran(row.ended - row.started)));
            } else {
                lines.add(new PhoneSessionDetail.Line("Running for", clock(nowMillis - row.started)));
            }
        }
        // Token count, 5-hour share and the 5-hour run-out are left out for accounts without
        // 5-hour data; the weekly line is always shown.
        if (row.tokens != null && !d.noFiveHour)
            lines.add(new PhoneSessionDetail.Line("Tokens this 5-hour window", "about " + String.format(Locale.US, "%,d", row.tokens)));
        if (row.pct != null && !d.noFiveHour)
            lines.add(new PhoneSessionDetail.Line("Share of " + d.alias + "'s 5-hour use", share(row.pct)));
        if (row.account >= 0 && row.account < view.accounts.size()) {
            PhoneView.AccountRow a = view.accounts.get(row.account);
            if (!d.noFiveHour)
                lines.add(new PhoneSessionDetail.Line(a.alias + ", 5-hour limit",
                        runsOut(row.account, a.alias, true, a.fiveHour, nowMillis, zone, h24)));
            lines.add(new PhoneSessionDetail.Line(a.alias + ", weekly limit",
                    runsOut(row.account, a.alias, false, a.weekly, nowMillis, zone, h24)));
        }
        return lines;
    }

    /**
     * One limit's projected run-out reading: when it is reached at the current pace,
     * that it lasts to the reset, or why it cannot say.
     */
    static String runsOut(int account, String alias, boolean fiveHour, PhoneView.LimitLine line,
            long nowMillis, ZoneId zone, boolean h24) {
        // runOut unboxes line.value, so a missing reading has to be caught here first.
        if (line.value == null || !line.current() || line.resetsAt == null || line.resetsAt <= nowMillis)
            return "No current reading";
        long window = fiveHour ? FIVE_HOURS : WEEK;
        RunOut out = runOut(account, alias, fiveHour, line, window, nowMillis);
        if (out != null)
            return out.already
                    ? "Reached \u00B7 resets " + clock(line.resetsAt, nowMillis, zone, h24)
                    : "Runs out about " + clock(out.atMillis, nowMillis, zone, h24) + " at this pace";
        // runOut gave nothing because too little of the window has passed, the use is zero, or the
        // projection lands after the reset.
        if (paceRatio(line, window, nowMillis) == null || line.value <= 0) return "Too early to tell";
        return "Lasts to the reset at " + clock(line.resetsAt, nowMillis, zone, h24);
    }

    /**
     * A session's detail page: the row, its account, the texts for its light, and the
     * session's rank by share within its account.
     */
    public static final class Detail {
        public final String alias;
        public final Row row;
        public final int rank;        // 1-based, 0 where the session has no share or is closed
        public final int of;          // open sessions sharing the account, the /N
        public final String kicker;   // "GREEN LIGHT · IDLE", the light's own vocabulary
        public final String headline; // "Idle"
        public final String hint;     // the one thing a red light asks

        Detail(Row r, PhoneView.AccountRow a, int rank, int of) {
            this.noFiveHour = a.noFiveHour;
            this.alias = a.alias;
            this.row = r;
            this.rank = rank;
            this.of = of;
            // Every arm assigns all three final texts, so the default must stay to cover any other
            // code.
            switch (r.code) {
                case "a" -> { kicker = "RED LIGHT \u00B7 NEEDS YOU"; headline = "May be waiting for you";
                    hint = "Answer it on your computer."; }
                case "r" -> { kicker = "RED LIGHT \u00B7 PROBLEM"; headline = "Something went wrong";
                    hint = "Look at it on your computer."; }
                case "y" -> { kicker = "YELLOW LIGHT \u00B7 WORKING"; headline = "Working"; hint = ""; }
                case "o" -> { kicker = "GREY \u00B7 CLOSED"; headline = "Closed"; hint = ""; }
                default -> { kicker = "GREEN LIGHT \u00B7 IDLE"; headline = "Idle"; hint = ""; }
            }
        }

        /** Section heading without duplicating the adjacent light headline. */
        public String heading() {
            // This takes the part of the kicker after its first separator, e.g. "NEEDS YOU". Every
            // kicker set in the constructor contains one. Without it, indexOf gives -1 and the cut
            // would start at the third character.
            return "SESSION \u00B7 " + alias.toUpperCase(Locale.ROOT) + " \u00B7 " + kicker.substring(kicker.indexOf(" \u00B7 ") + 3);
        }

        public String account() {
            return alias + " (" + badge(row.account) + ")";
        }

        public String rankText() {
            return rank == 0 ? "\u2013" : rank + " of " + of;
        }

        /** Set when the account has no 5-hour data. */
        public final boolean noFiveHour;
    }

    /**
     * The detail from the open sessions, else from the closed list; null when that
     * session is gone entirely. Both are found by account and label.
     */
    public static Detail detail(PhoneView view, int account, int label) {
        if (account < 0 || account >= view.accounts.size()) return null;
        List<Row> open = sessions(view);
        int total = 0;
        Row row = null;
        // The total counts every open row of the account, including rows without a share, and
        // becomes the "of N".
        for (Row candidate : open) if (candidate.account == account) {
            total++;
            if (candidate.label == label) row = candidate;
        }
        if (row == null) {
            for (Row closed : closedToday(view))
                if (closed.account == account && closed.label == label)
                    return new Detail(closed, view.accounts.get(account), 0, 0);
            return null;
        }
        int rank = 0;
        // The rank is one plus the number of open rows in the account with a strictly larger
        // share, so equal shares get the same rank: shares 40, 40 and 20 rank 1, 1 and 3.
        if (row.pct != null) {
            rank = 1;
            for (Row candidate : open)
                if (candidate.account == account && candidate != row && candidate.pct != null && candidate.pct > row.pct)
                    rank++;
        }
        return new Detail(row, view.accounts.get(account), rank, total);
    }

}
