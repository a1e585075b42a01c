package usagemonitor.desktop.model;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import usagemonitor.core.Light;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkSplit;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.Estimator;
import usagemonitor.desktop.estimate.TokenSeries;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.insights.AccountInsights;
import usagemonitor.desktop.statusline.Snapshot;
import usagemonitor.desktop.statusline.Spool;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.transcripts.TopUses;

/**
 * Combines one account's snapshot and transcripts into the view the window draws. A pure function of its inputs -
 * the caller passes "now" and the local zone in, so the same inputs produce the same answer and the builder is
 * testable. No I/O, no GUI, no running agent.
 *
 * <p>A session is shown when it was active today, or within the last thirty minutes.
 */
public final class ModelBuilder {

    /** A session quiet for longer than this is no longer alive, so it stops counting as active. */
    public static final long OPEN_MS = 30 * 60_000L;

    /** A window whose usage reaches this percentage is reported as high. */
    public static final double HIGH_PCT = 90.0;

    /**
     * 18,000,000 ms. This is used when the five-hour reset is unknown or long past.
     */
    static final long FIVE_HOURS = 5 * 60 * 60_000L;

    private ModelBuilder() {
    }

    /** Supplies a session's compact setting, or nothing. */
    @FunctionalInterface
    public interface CompactLookup {
        /** Reports the absolute token count that session compacts at, or nothing. */
        Long setting(String workingFolder, String model, long nowMillis);
    }

    /** A compact threshold the user typed, if any, and whether it should be used. */
    public record CompactChoice(Long typed, boolean use) {
        public static final CompactChoice NONE = new CompactChoice(null, false);
    }

    /** Everything read from outside the process that one account needs. */
    public static final class Inputs {
        /**
         * The shorter constructors fill in no history, no context windows, no compact lookup and
         * CompactChoice.NONE.
         */
        public Inputs(Map<String, Session> sessions, Map<String, Long> seen,
                      Snapshot limits, Snapshot alive, boolean transcriptsMissing, int badLines) {
            this(sessions, seen, limits, alive, transcriptsMissing, badLines, List.of());
        }

        public Inputs(Map<String, Session> sessions, Map<String, Long> seen,
                      Snapshot limits, Snapshot alive, boolean transcriptsMissing, int badLines,
                      List<Snapshot> history) {
            this(sessions, seen, limits, alive, transcriptsMissing, badLines, history, Map.of());
        }

        public Inputs(Map<String, Session> sessions, Map<String, Long> seen,
                      Snapshot limits, Snapshot alive, boolean transcriptsMissing, int badLines,
                      List<Snapshot> history, Map<String, Long> windows) {
            this(sessions, seen, limits, alive, transcriptsMissing, badLines, history, windows, null);
        }

        public Inputs(Map<String, Session> sessions, Map<String, Long> seen,
                      Snapshot limits, Snapshot alive, boolean transcriptsMissing, int badLines,
                      List<Snapshot> history, Map<String, Long> windows, CompactLookup compact) {
            this(sessions, seen, limits, alive, transcriptsMissing, badLines, history, windows, compact, CompactChoice.NONE);
        }

        public Inputs(Map<String, Session> sessions, Map<String, Long> seen,
                      Snapshot limits, Snapshot alive, boolean transcriptsMissing, int badLines,
                      List<Snapshot> history, Map<String, Long> windows, CompactLookup compact, CompactChoice choice) {
            // A null choice becomes NONE because SessionView.withCompactSetting calls choice.use()
            // without a null check.
            this.choice = choice == null ? CompactChoice.NONE : choice;
            // compact may stay null; build checks it before use. The maps are stored as given, and
            // build reads sessions, seen and windows without a null check.
            this.compact = compact;
            this.windows = windows;
            this.history = history;
            this.sessions = sessions;
            this.seen = seen;
            this.limits = limits;
            this.alive = alive;
            this.transcriptsMissing = transcriptsMissing;
            this.badLines = badLines;
        }

        final Map<String, Session> sessions;
        final Map<String, Long> seen;
        final Snapshot limits;
        final Snapshot alive;
        final boolean transcriptsMissing;
        final int badLines;
        final List<Snapshot> history;
        final Map<String, Long> windows;
        final CompactLookup compact;
        final CompactChoice choice;
    }

    /**
     * This uses the machine's zone, so "today" depends on where it runs. Tests should pass a zone
     * to the overload below.
     */
    public static AccountView build(String id, String label, Inputs inputs, Estimator estimator,
                                    TokenSeries series, long nowMillis) {
        return build(id, label, inputs, estimator, series, nowMillis, zone());
    }

    public static AccountView build(String id, String label, Inputs inputs, Estimator estimator,
                                    TokenSeries series, long nowMillis, ZoneId zone) {
        // h5's reset fixes the five-hour window start, and d7's reset fixes the week start.
        Estimate h5 = estimator.estimate(WindowKind.FIVE_HOUR, inputs.limits, series, nowMillis);
        Estimate d7 = estimator.estimate(WindowKind.SEVEN_DAY, inputs.limits, series, nowMillis);

        // The five-hour window: from the reset when it is known, otherwise the last five hours.
        long winStart = fiveHourWindowStart(h5.resetsAtMillis, nowMillis);
        Map<String, Double> perSession5h = series.bySession(winStart, nowMillis);

        // Which sessions are shown: active within OPEN_MS, or active since the start of the local day.
        Set<String> shown = listed(inputs, nowMillis,
                Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli());
        Map<String, TokenBreakdown> mix = series.tokensBySession(shown);
        Map<String, TopUses> uses = series.topUsesBySession(shown);

        List<SessionView> sessions = new ArrayList<>();
        List<SessionView> closed = new ArrayList<>();

        Set<String> matchedSeen = new HashSet<>();
        for (Session t : inputs.sessions.values()) {
            String tail = Spool.seenKey(t.id());
            Long seen = tail == null ? null : inputs.seen.get(tail);
            // This is recorded before the shown filter below. A status-line entry whose transcript
            // exists but is not shown is then still matched, so the second loop does not list it
            // again as transcript-less.
            if (seen != null) matchedSeen.add(tail);

            // This is the later of the transcript's activity and the status line's last sighting.
            long lastActivity = last(t, inputs);
            if (!shown.contains(t.id())) continue;

            // Since shown holds only sessions active today or within OPEN_MS, a closed row is one
            // that was active today but quiet for over thirty minutes.
            if (nowMillis - lastActivity > OPEN_MS) {
                // Quiet for too long: listed as closed, ended at its last activity.
                closed.add(new SessionView(t.id(), label(t), Light.GREEN,
                        "Closed: no activity for " + minutes(OPEN_MS) + " or more.",
                        perSession5h.getOrDefault(t.id(), 0.0),
                        lastActivity, false, false, t.details(), t.firstSeenMillis(), t.folderLabel(), t.title(), 0)
                        .closedAt(lastActivity)
                        .withTokens(mix.get(t.id()))
                        .withTopUses(uses.get(t.id()))
                        .withAvoidable(t.avoidable()));
                continue;
            }

            Light light = t.light(nowMillis);
            // A red light takes precedence, so a red session is never also marked waiting.
            boolean waiting = light != Light.RED && t.mayBeWaitingForYou(nowMillis);
            String reason = waiting
                    ? "A tool call has been pending for " + minutes(nowMillis - t.activityMillis())
                      + "; Claude Code may be waiting for you."
                    : t.reason(nowMillis);
            // withContext must run before withCompactSetting. withContext sets both context and
            // measured, and withCompactSetting builds its context from measured. Swapping the two
            // calls would drop the compact choice.
            sessions.add(new SessionView(t.id(), label(t), light, reason,
                    perSession5h.getOrDefault(t.id(), 0.0), lastActivity,
                    seen != null && nowMillis - seen <= OPEN_MS, waiting, t.details(), t.firstSeenMillis(), t.folderLabel(), t.title(), 0)
                    .quietSince(t.activityMillis())
                    .withContext(t.context(tail == null ? 0L : inputs.windows.getOrDefault(tail, 0L)))
                    // The user's compact threshold for this folder and model, when one can be looked up.
                    .withCompactSetting(inputs.compact == null ? null : inputs.compact.setting(t.workingFolder(), t.model(), nowMillis), inputs.choice)
                    .withTokens(mix.get(t.id()))
                    .withTopUses(uses.get(t.id()))
                    .withAvoidable(t.avoidable()));
        }

        // Sessions the status line has seen but that have no transcript: there is no project and no title to give.
        for (Map.Entry<String, Long> e : inputs.seen.entrySet()) {
            if (matchedSeen.contains(e.getKey())) continue;
            // Entries older than OPEN_MS are dropped. Those kept are always green, seen, and not
            // waiting, which puts them in the Idle group.
            if (nowMillis - e.getValue() > OPEN_MS) continue;
            sessions.add(new SessionView(e.getKey(), shortId(e.getKey()), Light.GREEN,
                    "Seen in the statusline; no transcript found for it.", 0.0, e.getValue(), true, false));
        }

        // Most five-hour tokens come first, then most recent activity. The id breaks ties so the
        // order is stable.
        sessions.sort(Comparator.<SessionView>comparingDouble(s -> -s.tokens5h)
                .thenComparing(s -> -s.lastActivityMillis)
                .thenComparing(s -> s.sessionId));

        // Each later check overwrites the headline, so the priority runs: transcripts missing,
        // then a red session, then high usage, then waiting or working, then idle.
        Light worst = Light.GREEN;
        String headline = "Idle.";
        int active = 0;
        int waiting = 0;
        for (SessionView s : sessions) {
            // Waiting sessions sit in NEEDS_ATTENTION, so the else branch counts them. A red
            // session that is not waiting is counted in neither tally.
            if (s.group == SessionGroup.WORKING) active++;
            else if (s.mayBeWaitingForYou) waiting++;
        }
        if (active > 0 || waiting > 0) {
            worst = Light.YELLOW;
            String a = active == 0 ? "" : active == 1 ? "1 session is working." : active + " sessions are working.";
            String t = waiting == 0 ? "" : waiting == 1 ? "1 session may be waiting for you."
                    : waiting + " sessions may be waiting for you.";
            // Example: 2 working and 1 waiting gives "1 session may be waiting for you. 2 sessions
            // are working."
            headline = t.isEmpty() ? a : a.isEmpty() ? t : t + " " + a;
        }
        String usageAttention = highUsage(h5, d7);
        if (usageAttention != null) {
            worst = Light.RED;
            headline = usageAttention;
        }
        // Sessions are already sorted, so the red session with the most five-hour tokens names the
        // headline. Closed rows are always green and are not checked.
        for (SessionView s : sessions) {
            if (s.light == Light.RED) {
                worst = Light.RED;
                headline = "A session has a problem: " + s.reason;
                break;
            }
        }
        if (inputs.transcriptsMissing) {
            worst = Light.RED;
            headline = "The transcripts folder was not found.";
        }

        // With no five-hour limit, each session carries its share of the week's tokens, or -1 when nothing was spent.
        if (h5.noLimit()) {
            long weekStart = weekStart(d7.resetsAtMillis, nowMillis);
            Map<String, Double> perSession7d = series.bySession(weekStart, nowMillis);
            double windowTotal = series.sum(weekStart, nowMillis);
            // Example: 300 tokens out of a week total of 1,200 gives 25.0.
            UnaryOperator<SessionView> share = s -> s.withWeekShare(windowTotal <= 0 ? -1
                    : 100.0 * perSession7d.getOrDefault(s.sessionId, 0.0) / windowTotal);
            sessions.replaceAll(share);
            closed.replaceAll(share);
        }

        double total5h = series.sum(winStart, nowMillis);
        AccountInsights insights = AccountInsights.of(h5, d7, estimator, series, inputs.history, nowMillis);
        return new AccountView(id, label, worst, headline, h5, d7, insights,
                sessions, total5h,
                inputs.alive == null ? -1 : inputs.alive.receivedAtMillis,
                inputs.transcriptsMissing, inputs.badLines,
                series.unknownModels(winStart, nowMillis),
                inputs.history, work(series, winStart, d7, nowMillis, zone),
                closed.stream().sorted(Comparator.comparingLong((SessionView s) -> -s.endedMillis)
                        .thenComparing(s -> s.sessionId)).toList());
    }

    /**
     * The sessions worth showing: active since the start of the day, or within thirty minutes. A session with no
     * recorded activity never appears.
     */
    static Set<String> listed(Inputs inputs, long nowMillis, long startOfDayMillis) {
        Set<String> ids = new HashSet<>();
        for (Session t : inputs.sessions.values()) {
            long lastActivity = last(t, inputs);
            // No transcript activity and no status-line sighting gives -1, so the session is
            // skipped.
            if (lastActivity < 0) continue;
            // Example with the day starting at 00:00: at 00:10, a session last active at 23:45 is
            // listed (25 minutes). At 09:10, one last active at 23:50 is not.
            if (nowMillis - lastActivity <= OPEN_MS || lastActivity >= startOfDayMillis) ids.add(t.id());
        }
        return ids;
    }

    private static long last(Session t, Inputs inputs) {
        String tail = Spool.seenKey(t.id());
        Long seen = tail == null ? null : inputs.seen.get(tail);
        // A missing sighting counts as -1, so it never beats a real activity time.
        return Math.max(t.activityMillis(), seen == null ? -1 : seen);
    }

    private static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /**
     * What kind of work this account has spent its tokens on, over the five-hour window, the week and the local
     * day. The local day starts at midnight in the given zone and ends now.
     */
    static WorkSplit work(TokenSeries series, long fiveHourStart, Estimate week, long nowMillis, ZoneId zone) {
        // Midnight in the given zone. atStartOfDay(zone) takes the first valid instant on days
        // when midnight is skipped.
        long day = java.time.Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
        return WorkSplit.of(series.work(fiveHourStart, nowMillis),
                series.work(weekStart(week.resetsAtMillis, nowMillis), nowMillis),
                series.work(day, nowMillis));
    }

    /** The start of the seven-day window. Known from the reset when there is one; otherwise the past week. */
    static long weekStart(long resetsAtMillis, long now) {
        long week = WindowKind.SEVEN_DAY.lengthMillis;
        // Example: a reset two days ahead means the window began five days ago.
        return resetsAtMillis > now ? resetsAtMillis - week : now - week;
    }

    /**
     * The start of the five-hour window. Known from the reset while it is still ahead; a reset already passed marks
     * the start of the current window, limited to the last five hours; with no reset, the last five hours.
     */
    static long fiveHourWindowStart(long resetsAtMillis, long nowMillis) {
        if (resetsAtMillis <= 0) return nowMillis - FIVE_HOURS;
        // Example with now at 14:00: a reset at 16:00 gives 11:00, a reset at 13:00 gives 13:00,
        // and a reset at 08:00 gives 09:00.
        if (resetsAtMillis > nowMillis) return resetsAtMillis - FIVE_HOURS;
        return Math.max(resetsAtMillis, nowMillis - FIVE_HOURS);
    }

    /**
     * A number close to its window's end is attention needed even when nothing is red. The first window at or above
     * {@link #HIGH_PCT} is named.
     */
    static String highUsage(Estimate h5, Estimate d7) {
        // h5 is checked first, so when both windows are high the five-hour one is named.
        for (Estimate e : new Estimate[]{h5, d7}) {
            if (e.hasNumber() && e.pct >= HIGH_PCT) return e.kind.label + " usage is high: " + e.text();
        }
        return null;
    }

    static String minutes(long ms) {
        // This floors to whole minutes with at least 1. For example, 30,000 ms gives "1 minute",
        // 150,000 ms gives "2 minutes", and OPEN_MS gives "30 minutes".
        long m = Math.max(1, ms / 60_000);
        return m == 1 ? "1 minute" : m + " minutes";
    }

    static String label(Session t) {
        // The session's title first; failing that the project folder; failing that a short id.
        if (t.title() != null) return t.title();
        // A title is used even when blank, but a blank folder falls through to the short id.
        String f = t.folderLabel();
        return f != null && !f.isBlank() ? f : shortId(t.id());
    }

    static String shortId(String id) {
        // Ids of eight characters or fewer are shown whole.
        return "session " + (id.length() > 8 ? id.substring(0, 8) : id);
    }

    /** Account with the biggest five-hour share for the fleet summary. */
    public static AccountView topAccount(List<AccountView> accounts) {
        AccountView top = null;
        for (AccountView a : accounts) {
            // Only accounts with tokens count, and ties keep the earlier account. Returns null for
            // an empty list or when no account has spent tokens.
            if (a.tokens5h > 0 && (top == null || a.tokens5h > top.tokens5h)) top = a;
        }
        return top;
    }
}
