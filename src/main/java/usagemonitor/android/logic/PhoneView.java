package usagemonitor.android.logic;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import usagemonitor.core.ApiResult;
import usagemonitor.core.ContextFill;
import usagemonitor.core.MeterPrefs;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.SessionDetail;

/**
 * What the phone screen shows, built from the last [LinkPayload] the
 * computer sent: the connection line, how old the numbers are, and one
 * row per account with its limits and sessions.
 */
public final class PhoneView {
    /** Where the computer is, as shown in the connection line. */
    public enum Conn {
        NOT_PAIRED("Not paired. Pair with Stintmon on your computer."),
        CONNECTING("Connecting..."),
        CONNECTED("Connected"),
        RELAY("Through your relay"),
        CHECKED("Checked when the app was opened"),
        PAUSED("Paused on the computer (demo mode is on there)"),
        MISMATCH("The computer's numbers can't be read: the app on the computer and this one are different versions. Update both to the same version."),
        OFFLINE("Computer not reachable");

        public final String text;

        Conn(String text) {
            this.text = text;
        }
    }

    /** Traffic light of an account, from the payload's one-letter code. */
    public enum Light {
        GREEN,
        YELLOW,
        RED,
        NONE;

        static Light of(String s) {
            // Any letter but g, y or r, including "a", maps to NONE. A null code throws.
            return switch (s) {
                case "g" -> GREEN;
                case "y" -> YELLOW;
                case "r" -> RED;
                default -> NONE;
            };
        }
    }

    /** Snapshot further than this from the local clock is shown as stale. */
    public static final long STALE_MS = 3 * 60_000L;

    /** A reading from Claude older than this shows its own age. */
    public static final long OLD_READING_MS = 30 * 60_000L;


    public final Conn conn;
    /**
     * The numbers are old or the computer is paused. The rows stay as they
     * were; only the account lights are switched off.
     */
    public final boolean stale;
    /**
     * The payload's time is ahead of the local clock, so no age can be
     * given; [#age] is empty then.
     */
    public final boolean timeUnknown;
    /** Text next to the connection row: how old the computer's numbers are. */
    public final String age;
    public final List<AccountRow> accounts;

    /** Work split over all accounts, or null when the computer sent none. */
    public final LinkPayload.Work workAll;

    /** Other meters as the computer sent them. */
    public final List<LinkPayload.Other> others;

    public final HistoryNumbers history;

    public final List<ApiResult> api;

    public static final String OLD_TIME_UNKNOWN = "Old numbers, update time not known";

    private PhoneView(Conn conn, boolean stale, String age, List<AccountRow> accounts) {
        this(conn, stale, false, age, accounts, null, List.of(), null, List.of());
    }

    private PhoneView(Conn conn, boolean stale, boolean timeUnknown, String age,
                      List<AccountRow> accounts, LinkPayload.Work workAll,
                      List<LinkPayload.Other> others,
                      HistoryNumbers history, List<ApiResult> api) {
        // List.copyOf rejects null lists and null elements, so the payload's others and api lists
        // and every row list must be free of nulls.
        this.api = List.copyOf(api);
        this.history = history;
        this.others = List.copyOf(others);
        this.workAll = workAll;
        this.conn = conn;
        this.stale = stale;
        this.timeUnknown = timeUnknown;
        this.age = age;
        this.accounts = List.copyOf(accounts);
    }

    /**
     * Build the rendered view from the last received payload. The clock
     * is passed in, so the same payload and time give the same screen.
     */
    public static PhoneView of(Conn conn, LinkPayload p, long payloadAt, long now) {
        // No payload or no pairing gives an empty view that is not stale and has no age text,
        // whatever the clock says.
        if (p == null || conn == Conn.NOT_PAIRED) {
            return new PhoneView(conn, false, "", List.of());
        }
        // The difference is taken both ways, so a payload more than three minutes ahead of the
        // local clock is stale as well. A paused computer is stale at any age.
        boolean stale = Math.abs(now - payloadAt) > STALE_MS
                || conn == Conn.PAUSED;

        // Other meters with a value, shown beside every account's limits.
        List<LimitLine> others = p.others.stream().filter(o -> o.pct != null)
                .map(o -> new LimitLine(o, stale, now)).toList();

        List<AccountRow> accounts = new ArrayList<>();
        for (int a = 0; a < p.accounts.size(); a++) {
            LinkPayload.Account acc = p.accounts.get(a);
            List<SessionRow> attention = new ArrayList<>();
            List<SessionRow> working = new ArrayList<>();
            List<SessionRow> idle = new ArrayList<>();
            List<SessionRow> closed = new ArrayList<>();
            for (int s = 0; s < p.sessions.size(); s++) {
                LinkPayload.Session ses = p.sessions.get(s);
                if (ses.acct != a) continue;
                // Quiet time is the time idle when the snapshot was taken plus the snapshot's own
                // age. Example: waiting since 2 min before the snapshot, received 1 min ago, gives
                // 3 min. Each part is floored at 0, so clock skew can't make it negative.
                Long quiet = ses.wait == null ? null
                        // idle since the snapshot was taken, plus how stale
                        // the snapshot itself is
                        : Math.max(0L, p.atMillis - ses.wait)
                        + Math.max(0L, now - payloadAt);
                // The session's share is of the 5-hour use, so it is left out of the text when the
                // account has no 5-hour limit.
                boolean share = !acc.noH5;
                // A null status throws here. "r" and "a" need attention, "y" is working, "o" is
                // closed, and any other letter counts as idle.
                switch (ses.status) {
                    // The index is the position in the payload's whole session list, not within
                    // this account.
                    case "r", "a" -> attention.add(new SessionRow(ses, quiet, share, s));
                    case "y" -> working.add(new SessionRow(ses, quiet, share, s));
                    case "o" -> closed.add(new SessionRow(ses, quiet, share, s));
                    default -> idle.add(new SessionRow(ses, quiet, share, s));
                }
            }
            // Groups keep this fixed order, and empty groups are left out. Closed sessions go to
            // their own list, not into a group.
            List<Group> groups = new ArrayList<>();
            // What needs you, what is busy, what is waiting.
            if (!attention.isEmpty()) groups.add(new Group("Needs attention", attention));
            if (!working.isEmpty()) groups.add(new Group("Working", working));
            if (!idle.isEmpty()) groups.add(new Group("Idle", idle));
            // The context line for the session this account points at.
            LimitLine ctx = null;
            // If several sessions match, the last one in the payload wins. With no match, the
            // account has no context line.
            for (LinkPayload.Session ses : p.sessions)
                if (ses.acct == a && acc.ctx != null && ses.label == acc.ctx && ses.ctx != null)
                    ctx = new LimitLine(name(ses.label, ses.detail), ses.ctx);
            // While stale, the account's light is switched off, but its rows keep their values.
            accounts.add(new AccountRow(
                    acc.alias,
                    stale ? Light.NONE : Light.of(acc.light),
                    new LimitLine("5-hour", acc.h5, now, acc.noH5),
                    new LimitLine("Weekly", acc.d7, now),
                    groups, acc.work,
                    closed.stream()
                            .sorted(Comparator.comparingLong(r -> -(r.ended == null ? 0L : r.ended)))
                            .toList(),
                    ctx, others));
        }
        // A payload time ahead of the local clock gives no age.
        boolean timeUnknown = ahead(payloadAt, now);
        // A payload at most STALE_MS ahead still gets an age text; only beyond that is the age
        // empty.
        return new PhoneView(conn, stale, timeUnknown,
                timeUnknown ? "" : PhoneFormat.age(payloadAt, now),
                accounts, p.workAll, p.others, p.history, p.api);
    }

    /** True when the payload's time is more than [#STALE_MS] ahead of the local clock. */
    static boolean ahead(long payloadAt, long now) {
        // Skew of up to STALE_MS ahead is tolerated. Example: 2 minutes ahead is false, 4 minutes
        // ahead is true.
        return payloadAt - now > STALE_MS;
    }

    /** The age text, or the lower-case "time not known" note when no age can be given. */
    public String ageSaid() {
        return timeUnknown ? OLD_TIME_UNKNOWN.toLowerCase(Locale.ROOT) : age;
    }

    /** The worst light over all accounts; green counts only while nothing is yellow. */
    public Light worst() {
        Light worst = Light.NONE;
        for (AccountRow a : accounts) {
            // Red ends the search at once. Yellow always overrides green, and green only replaces
            // NONE. Example: green, yellow, green gives yellow.
            if (a.light == Light.RED) return Light.RED;
            if (a.light == Light.YELLOW || (a.light == Light.GREEN && worst == Light.NONE)) worst = a.light;
        }
        return worst;
    }

    /** The three [Glance] counts summed over all accounts. */
    public int[] counts() {
        // Glance.counts must give at least three entries per account. They are summed position by
        // position.
        int[] t = new int[3];
        for (AccountRow a : accounts) {
            int[] c = Glance.counts(a);
            for (int i = 0; i < 3; i++) t[i] += c[i];
        }
        return t;
    }

    public static final class Group {
        /** "Needs attention", "Working" or "Idle". */
        public final String title;
        public final List<SessionRow> sessions;

        Group(String title, List<SessionRow> sessions) {
            this.title = title;
            this.sessions = List.copyOf(sessions);
        }

        /** The heading with its count: "Working (3)". */
        public String heading() {
            return title + " (" + sessions.size() + ")";
        }
    }

    /** One session as a row, with its text already composed. */
    public static final class SessionRow {
        public final int label;
        public final Light light;
        public final String text;
        /** The raw status letter; "a" and "r" both show as red. */
        public final String status;
        /** Share of this account's 5-hour use, or null. */
        public final Double pct;
        public final Long started;
        public final Long ended;
        public final Long tokens;
        public final SessionDetail detail;
        /** How long the session has been quiet, or null. */
        public final Long quietFor;
        public final ContextFill ctx;
        public final Double weekShare;
        /** Position in the payload's session list; -1 when built without one. */
        public final int index;

        SessionRow(LinkPayload.Session s) {
            this(s, null);
        }

        SessionRow(LinkPayload.Session s, Long quietFor) {
            this(s, quietFor, true);
        }

        SessionRow(LinkPayload.Session s, Long quietFor, boolean showWeekShare) {
            this(s, quietFor, showWeekShare, -1);
        }

        SessionRow(LinkPayload.Session s, Long quietFor, boolean showWeekShare,
                   int index) {
            this.index = index;
            this.ctx = s.ctx;
            this.weekShare = s.weekShare;
            this.quietFor = quietFor;
            this.label = s.label;
            this.detail = s.detail;
            this.status = s.status;
            this.pct = s.pct;
            this.started = s.started;
            this.ended = s.ended;
            // Tokens come from the detail only when the session itself carries none.
            this.tokens = s.tokens != null ? s.tokens
                    : (s.detail != null ? s.detail.tokens : null);
            // Light.of would give NONE for "a", so it is mapped to red explicitly.
            this.light = s.status.equals("a") ? Light.RED : Light.of(s.status);
            // The text is built in a fixed order: name, waiting note, closed note, then the 5-hour
            // share when it exists and is shown.
            this.text = name(s.label, s.detail)
                    + (s.status.equals("a") ? " (may be waiting for you)" : "")
                    + (closed() ? " (closed)" : "")
                    + (s.pct == null || !showWeekShare
                    ? ""
                    : ", "
                    + PhoneFormat.pct(s.pct)
                    + " of this account's 5-hour use");
        }

        /** The status letter "o" marks a closed session. */
        public boolean closed() {
            return "o".equals(status);
        }

    }

    /** The session's own name, or "Session N" when it has none. */
    public static String name(int label, SessionDetail d) {
        // A detail without a name falls back to the numbered label, just as a missing detail does.
        return d != null && d.name != null ? d.name : "Session " + label;
    }

    /** One account: its light, limits, session groups and closed sessions. */
    public static final class AccountRow {
        public final String alias;
        public final Light light;
        public final LimitLine fiveHour;
        public final LimitLine weekly;
        public final List<Group> groups;
        /** Closed sessions, newest first; not part of [#groups]. */
        public final List<SessionRow> closed;
        /** This account's work split, or null. */
        public final LinkPayload.Work work;
        /** The context line, or null when there is none for this account. */
        public final LimitLine context;
        /** Other meters shown beside the limits. */
        public final List<LimitLine> tiles;

        AccountRow(String alias, Light light, LimitLine fiveHour, LimitLine weekly,
                   List<Group> groups) {
            this(alias, light, fiveHour, weekly, groups, null);
        }

        AccountRow(String alias, Light light, LimitLine fiveHour, LimitLine weekly,
                   List<Group> groups, LinkPayload.Work work) {
            this(alias, light, fiveHour, weekly, groups, work, List.of());
        }

        AccountRow(String alias, Light light, LimitLine fiveHour, LimitLine weekly,
                   List<Group> groups, LinkPayload.Work work, List<SessionRow> closed) {
            this(alias, light, fiveHour, weekly, groups, work, closed, null);
        }

        AccountRow(String alias, Light light, LimitLine fiveHour, LimitLine weekly,
                   List<Group> groups, LinkPayload.Work work, List<SessionRow> closed,
                   LimitLine context) {
            this(alias, light, fiveHour, weekly, groups, work, closed, context, List.of());
        }

        AccountRow(String alias, Light light, LimitLine fiveHour, LimitLine weekly,
                   List<Group> groups, LinkPayload.Work work, List<SessionRow> closed,
                   LimitLine context, List<LimitLine> tiles) {
            this.tiles = List.copyOf(tiles);
            this.context = context;
            this.closed = List.copyOf(closed);
            this.work = work;
            this.alias = alias;
            this.light = light;
            this.fiveHour = fiveHour;
            this.weekly = weekly;
            // "No 5-hour limit" is read off the 5-hour line, so the two can't disagree.
            this.noFiveHour = fiveHour.noLimit;
            this.groups = List.copyOf(groups);
        }

        /** The account has no 5-hour limit. */
        public final boolean noFiveHour;

        /** The meter the user chose to see big for this account. */
        public LimitLine big(MeterPrefs prefs) {
            // Any choice other than CONTEXT or WEEKLY falls back to the 5-hour meter.
            return switch (prefs.shownFor(alias, !noFiveHour, context != null)) {
                case CONTEXT -> context;
                case WEEKLY -> weekly;
                default -> fiveHour;
            };
        }

        /** The meter shown beside the big one. */
        public LimitLine small(MeterPrefs prefs) {
            LimitLine big = big(prefs);
            // Comparison is by identity. With context big, the small meter is weekly when there is
            // no 5-hour limit, otherwise 5-hour. With weekly big it is 5-hour, and otherwise it is
            // weekly.
            return big == context
                    ? (noFiveHour ? weekly : fiveHour)
                    : (big == weekly ? fiveHour : weekly);
        }

        /** The small meter on the card: a chosen tile if there is one, else the chosen meter. */
        public LimitLine cardSmall(MeterPrefs prefs) {
            // A chosen tile that matches no current tile falls through to the chosen meter.
            String tile = prefs.smallTileFor(alias, tileNames());
            for (LimitLine t : tiles)
                if (t.tile.equals(tile)) return t;
            var s = prefs.smallFor(alias, !noFiveHour, context != null);
            return s == MeterPrefs.Meter.CONTEXT ? context
                    : (s == MeterPrefs.Meter.WEEKLY ? weekly : fiveHour);
        }

        /** True when there is more than one meter to pick for the small place. */
        public boolean smallPicks() {
            return offered().size() > 1 || !tiles.isEmpty();
        }

        public List<String> tileNames() {
            return tiles.stream().map(t -> t.tile).toList();
        }

        /** The big meter, unless that is the context line; then the small one. */
        public LimitLine lead(MeterPrefs prefs) {
            LimitLine big = big(prefs);
            return big == context ? small(prefs) : big;
        }

        /** The meter behind a line. */
        public MeterPrefs.Meter meter(LimitLine line) {
            // Matching is by identity; any line that is neither context nor weekly, tiles
            // included, maps to FIVE_HOUR.
            return line == context ? MeterPrefs.Meter.CONTEXT
                    : line == weekly ? MeterPrefs.Meter.WEEKLY
                    : MeterPrefs.Meter.FIVE_HOUR;
        }

        public List<MeterPrefs.Meter> offered() {
            return MeterPrefs.offered(!noFiveHour, context != null);
        }

        public Double dialValue() {
            LimitLine l = dialLine();
            return l == null ? null : l.value;
        }

        /** The fuller of 5-hour and weekly; 5-hour on a tie, null when neither has a value. */
        public LimitLine dialLine() {
            // Example: 5-hour 40 and weekly 70 gives weekly; 50 and 50 gives 5-hour; a null 5-hour
            // with weekly 20 gives weekly.
            return fiveHour.value == null ? (weekly.value == null ? null : weekly)
                    : (weekly.value != null && weekly.value > fiveHour.value
                    ? weekly : fiveHour);
        }
    }

    /**
     * One meter line: a limit, the context line or another meter, with
     * its wording kept apart from the number.
     */
    public static final class LimitLine {
        public final String name;
        /** How full; null when there is no value. */
        public final Double value;
        public final String pct;   // "41%" or ""
        public final String kind;  // "from Claude" / "estimated" / ""
        public final String resets;
        /** When the window resets (epoch millis), or null. */
        public final Long resetsAt;
        /** The value is an estimate. */
        public final boolean estimate;
        public final Long active;
        /** When the reading was taken, or null. */
        public final Long asOf;
        /** A reading from Claude older than [#OLD_READING_MS], or a stale other meter. */
        public final boolean old;
        /** The reading's age, shown only when it is old. */
        public final String asOfText;
        /** The account has no such limit. */
        public final boolean noLimit;
        /** The context fill when this is the context line. */
        public final ContextFill context;
        /** The session the context line belongs to. */
        public final String session;
        /** The other meter's name when this line is one. */
        public final String tile;
        final Double tilePct;
        /** The other meter's spoken sentence. */
        private final String said;

        LimitLine(String name, LinkPayload.Limit l, long now) {
            this(name, l, now, false);
        }

        LimitLine(String name, LinkPayload.Limit l, long now, boolean noLimit) {
            // Without a limit, the payload's numbers are replaced by NO_DATA, so value, kind,
            // resets and old all stay empty.
            if (noLimit) l = LinkPayload.Limit.NO_DATA; // everything below inert
            this.context = null;
            this.session = null;
            this.tile = null;
            this.tilePct = null;
            this.said = null;
            this.noLimit = noLimit;
            this.name = name;
            this.value = l.pct;
            this.resetsAt = l.resetsAt;
            this.estimate = l.est;
            this.active = l.active;
            this.asOf = l.asOf;
            this.pct = noLimit ? "" : PhoneFormat.pct(l.pct);
            this.kind = l.pct == null ? "" : (l.est ? "estimated" : "from Claude");
            this.resets = l.pct == null ? "" : PhoneFormat.resets(l.resetsAt, now);
            // Only readings from Claude with a known time can be old, never estimates. Example:
            // taken 31 minutes ago is old; exactly 30 minutes is not.
            this.old = l.pct != null && !l.est
                    && l.asOf != null && now - l.asOf > OLD_READING_MS;
            this.asOfText = old ? PhoneFormat.asOf(l.asOf, now) : "";
        }

        /** The context line: its resets text names the session and how much is used. */
        LimitLine(String session, ContextFill ctx) {
            this.context = ctx;
            this.session = session;
            this.tile = null;
            this.tilePct = null;
            this.said = null;
            this.noLimit = false;
            this.name = "Context";
            this.value = ctx.pct();
            this.resetsAt = null;
            this.estimate = false;
            this.active = null;
            this.asOf = null;
            this.pct = PhoneFormat.pct(ctx.pct());
            this.kind = "";
            this.resets = session + ": " + ctx.of();
            this.old = false;
            this.asOfText = "";
        }

        /**
         * Another meter as a line: its name, its percent ("-" when stale)
         * and the last of its [PhoneOther] lines as the resets text.
         */
        LimitLine(LinkPayload.Other o, boolean stale, long now) {
            // An old meter loses its number: value null, percent "-", and the spoken sentence is
            // built from a copy without the percent.
            boolean old = PhoneOther.stale(o, stale, now);
            var lines = PhoneOther.lines(o, stale, now,
                    ZoneId.systemDefault(), false);
            this.context = null;
            this.session = null;
            this.tile = o.name;
            this.tilePct = o.pct;
            this.said = PhoneOther.spoken(
                    old ? new LinkPayload.Other(o.name, null, o.tokens, o.resetsAt, o.asOf) : o,
                    stale, now, ZoneId.systemDefault(), false);
            this.noLimit = false;
            this.name = o.name;
            this.value = old ? null : o.pct;
            this.resetsAt = null;
            this.estimate = false;
            this.active = null;
            this.asOf = null;
            this.pct = old ? "-" : PhoneFormat.pct(o.pct);
            this.kind = "";
            // PhoneOther.lines must return at least one line, or this throws.
            this.resets = lines.get(lines.size() - 1);
            this.old = old;
            this.asOfText = "";
        }

        /** "{name} {pct}", or "{pct} {name}, {kind}" when there is a kind. */
        public String labelled() {
            // Example: "Weekly 41%" without a kind; "41% weekly, from Claude" with one.
            return kind.isEmpty() ? name + " " + pct
                    : pct + " " + name.toLowerCase(Locale.ROOT) + ", " + kind;
        }

        public String nameAndKind() {
            return kind.isEmpty() ? name : name.toLowerCase(Locale.ROOT) + ", " + kind;
        }

        public boolean fiveHour() {
            // The 5-hour test rests on the exact name, so window and short name follow it.
            return name.equals("5-hour");
        }

        /** Short label when room is tight. */
        public String shortName() {
            return context != null ? "Ctx" : (fiveHour() ? "5h" : "Wk");
        }

        /** Length of the limit's window: five hours or a week. */
        public long windowMillis() {
            return fiveHour() ? PhoneOverview.FIVE_HOURS : PhoneOverview.WEEK;
        }

        /** A limit line with a value that is not old. */
        public boolean current() {
            return value != null && !old && context == null && tile == null;
        }

        /** The whole line as one spoken sentence. */
        public String sentence() {
            // Other meters speak their own prepared sentence; a missing limit is stated before
            // anything else.
            if (tile != null) return said;
            if (noLimit) return "No " + name + " limit";
            var b = new StringBuilder(labelled());
            if (!asOfText.isEmpty()) b.append(", ").append(asOfText);
            if (!resets.isEmpty()) b.append(", ").append(resets);
            return b.toString();
        }
    }
}
