package usagemonitor.desktop.link;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import usagemonitor.core.MeterPrefs;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.OtherUsage;
import usagemonitor.core.SessionOrder;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkSplit;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.NumberedOrder;
import usagemonitor.core.payload.PayloadException;
import usagemonitor.core.payload.SessionDetail;
import usagemonitor.core.text.Redact;
import usagemonitor.desktop.estimate.Estimate;
import usagemonitor.desktop.estimate.WindowKind;
import usagemonitor.desktop.insights.ActivePace;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.other.OtherTiles;
import usagemonitor.desktop.statusline.Snapshot;
import usagemonitor.desktop.transcripts.Session;
import usagemonitor.desktop.view.DisplayState;

/**
 * Turns a {@link DisplayState} into the payload sent over the link.
 *
 * <p>The {@code accountNames} map gives the display name per account id;
 * accounts without one are named by their position.
 */
public final class PayloadBuilder {

    /** At most this many accounts, and this many sessions with details, per payload. */
    public static final int MAX_DETAILED = 16;

    /** The size a payload with details is fit to. */
    public static final int DETAILS_BUDGET = 40000;

    /** Stands in for the "working on" text when there is none. */
    public static final String UNAVAILABLE = "Details unavailable";

    /** What the payload may carry beyond the counters. */
    public enum Details {
        /** No session details. */
        OFF,
        /** Session details with their text, files and project name. */
        ON,
        /** Session details with their text, never a name. */
        ON_WITHOUT_NAMES
    }

    /** Numbers the sessions that have no number yet. */
    private final SessionNames names = new SessionNames();

    /**
     * With the defaults this means default notify and meter prefs, no details, no history and no
     * quiet times. Every overload is synchronized because the session numbering kept in names is
     * shared state.
     */
    public synchronized LinkPayload build(DisplayState state, Map<String, String> accountNames) {
        return build(state, accountNames, NotifyPrefs.DEFAULT, MeterPrefs.DEFAULT);
    }

    public synchronized LinkPayload build(DisplayState state, Map<String, String> accountNames, NotifyPrefs prefs, MeterPrefs meterPrefs) {
        return build(state, accountNames, prefs, meterPrefs, Details.OFF);
    }

    public synchronized LinkPayload build(DisplayState state, Map<String, String> accountNames,
                                          NotifyPrefs prefs, MeterPrefs meterPrefs, Details details) {
        return build(state, accountNames, prefs, meterPrefs, details, null);
    }

    public synchronized LinkPayload build(DisplayState state, Map<String, String> accountNames,
                                          NotifyPrefs prefs, MeterPrefs meterPrefs, Details details,
                                          HistoryNumbers history) {
        return build(state, accountNames, prefs, meterPrefs, details, history, false);
    }

    /**
     * The payload; with {@code quietPaths}, active and recent sessions also
     * carry the time they went quiet.
     */
    public synchronized LinkPayload build(DisplayState state, Map<String, String> accountNames,
                                          NotifyPrefs prefs, MeterPrefs meterPrefs, Details details,
                                          HistoryNumbers history, boolean quietPaths) {
        // Callers get null for demo state and must handle it.
        if (state.demo) {
            // Demo data is never sent.
            return null;
        }
        List<LinkPayload.Account> accounts = new ArrayList<>();
        List<LinkPayload.Session> sessions = new ArrayList<>();
        List<WorkSplit> accountWork = new ArrayList<>();
        List<Listed> listed = new ArrayList<>();
        List<Listed> closedRows = new ArrayList<>();
        // Numbering runs only when some open or closed session still has a number of 0 or less.
        // When every session is numbered, the state's list is used as it is.
        List<AccountView> projected =
                state.accounts.stream().allMatch(a -> a.sessions.stream().allMatch(s -> s.number > 0)
                        && a.closed.stream().allMatch(s -> s.number > 0))
                        ? state.accounts
                        : names.apply(state.accounts);
        for (AccountView account : projected) {
            if (accounts.size() == MAX_DETAILED) {
                break; // the rest are excluded outright: their sessions don't slip in under a wrong index
            }
            // The account's position in the payload, which every session row below refers to.
            int accountIndex = accounts.size();
            String accountName = accountNames.get(account.accountId);
            // The fallback label counts from 1, so the third account becomes "Account 3".
            String label = accountName != null ? accountName : "Account " + (accountIndex + 1);
            LinkPayload.Limit sevenDay = active(limit(account.sevenDay, account.history),
                    account.insights == null ? null : account.insights.active7d, true);
            // An account with no five-hour limit carries only its seven-day limit.
            accounts.add(account.fiveHour.noLimit()
                    ? LinkPayload.Account.withoutFiveHour(label, account.light.code, sevenDay,
                            LinkPayload.Work.of(account.work))
                    : new LinkPayload.Account(label, account.light.code,
                            active(limit(account.fiveHour, account.history),
                                    account.insights == null ? null : account.insights.active5h, true),
                            sevenDay, LinkPayload.Work.of(account.work)));
            accountWork.add(account.work);
            for (SessionView session : account.sessions) {
                listed.add(new Listed(accountIndex, account, session));
            }
            // Closed sessions go after all open ones.
            for (SessionView closed : account.closed) {
                closedRows.add(new Listed(accountIndex, account, closed));
            }
        }
        // Whatever fills the 64 rows goes to open sessions first.
        listed.addAll(closedRows);
        // Each account names its context meter session at most once.
        Set<Integer> metered = new HashSet<>();
        for (Listed row : listed) {
            AccountView account = row.account;
            SessionView view = row.session;
            int accountIndex = row.index;
            SessionView meterBearer = account.contextMeter();
            if (sessions.size() == LinkPayload.MAX_SESSIONS) {
                break;
            }
            // Such sessions are skipped without using up one of the MAX_SESSIONS places.
            if (view.number < 1 || view.number > LinkPayload.MAX_LABEL) {
                continue; // beyond the labels that can be sent
            }
            double sharePct = view.sharePct(account.tokens5h);
            // Only the first MAX_DETAILED sessions sent carry details. Since open rows come first,
            // these are open sessions whenever there are enough of them.
            SessionDetail detail = details != Details.OFF && sessions.size() < MAX_DETAILED
                    ? detail(view, details == Details.ON_WITHOUT_NAMES) : null;
            String status = view.statusCode();
            // A negative share means unknown and is sent as null; otherwise it is capped at 100
            // and rounded, so 37.46 becomes 37.5. Token counts under 0.5 are sent as null, so a
            // sent count is at least 1. Token counts are capped at 10^12. A quiet time is sent
            // only for status "a" or "r". A week share is sent only when the account has no
            // five-hour limit.
            sessions.add(new LinkPayload.Session(accountIndex, view.number,
                    status, sharePct < 0 ? null : round1(Math.min(100, sharePct)), detail,
                    view.startedMillis > 0 ? view.startedMillis : null,
                    view.closed() ? view.endedMillis : null,
                    view.tokens5h >= 0.5 ? Math.min(1_000_000_000_000L, Math.round(view.tokens5h)) : null,
                    quietPaths && view.quietSince > 0
                            && (status.equals("a") || status.equals("r")) ? view.quietSince : null)
                    .withContext(view.measured)
                    .withWeekShare(account.fiveHour.noLimit() && view.weekShare >= 0
                            ? round1(Math.min(100, view.weekShare)) : null));
            // Only the account's context-meter session with a measurement marks the account, and
            // metered.add makes that happen at most once per account.
            if (view == meterBearer && view.measured != null && metered.add(accountIndex)) {
                accounts.set(accountIndex, accounts.get(accountIndex).withContextMeter(meterBearer.number));
            }
        }
        // History that does not line up with our accounts is left out.
        HistoryNumbers numbers = null;
        // The check uses the state's account count, not the payload's, which may be capped at
        // MAX_DETAILED; the history is then cut to the payload's accounts.
        if (history != null && history.accounts.size() == state.accounts.size()) {
            numbers = history(history, accounts.size(), details, false);
        }
        LinkPayload payload = new LinkPayload(
                state.atMillis, accounts, sessions, prefs, meterPrefs,
                LinkPayload.Work.of(WorkSplit.sum(accountWork)), others(state), numbers)
                .withDetailsShared(details != Details.OFF);
        // Only payloads with details are fitted to the budget.
        return details == Details.OFF ? payload : fit(payload, DETAILS_BUDGET);
    }

    /**
     * The history sent for the first {@code accountCount} accounts, with names
     * dropped as {@code details} requires; the extra page stays only when
     * {@code bundled}.
     */
    public static HistoryNumbers history(HistoryNumbers history, int accountCount, Details details, boolean bundled) {
        // Keeps account indexes 0 through accountCount - 1.
        HistoryNumbers row = history.only(IntStream.range(0, accountCount).boxed().toList());
        if (!bundled) {
            row = row.withMore(null);
        }
        // OFF drops names, ON_WITHOUT_NAMES drops only projects, and ON keeps everything.
        return details == Details.OFF ? row.withoutNames()
                : details == Details.ON_WITHOUT_NAMES ? row.withoutProjects()
                : row;
    }

    /** Sheds drill, brief and details until the payload fits {@code budget}. */
    static LinkPayload fit(LinkPayload payload, int budget) {
        return fit(payload, budget, ZoneId.systemDefault());
    }

    /**
     * Each step repeats until it returns the same instance, so the steps must return the identical
     * object once there is nothing left to shed. The size is checked before each shrink. A
     * PayloadException from size gives the payload without details. If nothing fits, the smallest
     * payload is returned, possibly still over budget and never passed through checked.
     */
    static LinkPayload fit(LinkPayload payload, int budget, ZoneId zone) {
        // Each step is tried only while the one before still changes the payload.
        LinkPayload smaller = payload.withLastDrillByDay(zone);
        while (smaller != payload) {
            try {
                if (payload.size() <= budget) {
                    return checked(payload);
                }
            } catch (PayloadException e) {
                return payload.withoutDetails();
            }
            payload = smaller;
            smaller = payload.withLastDrillByDay(zone);
        }
        smaller = payload.withoutLastDrill();
        while (smaller != payload) {
            try {
                if (payload.size() <= budget) {
                    return checked(payload);
                }
            } catch (PayloadException e) {
                return payload.withoutDetails();
            }
            payload = smaller;
            smaller = payload.withoutLastDrill();
        }
        smaller = payload.withLastBrief();
        while (smaller != payload) {
            try {
                if (payload.size() <= budget) {
                    return checked(payload);
                }
            } catch (PayloadException e) {
                return payload.withoutDetails();
            }
            payload = smaller;
            smaller = payload.withLastBrief();
        }
        while (payload.hasDetails()) {
            try {
                if (payload.size() <= budget) {
                    return checked(payload);
                }
            } catch (PayloadException e) {
                return payload.withoutDetails();
            }
            payload = payload.withoutLastDetail();
        }
        return payload;
    }

    private static LinkPayload checked(LinkPayload payload) {
        try {
            // A payload that does not encode goes without details.
            payload.encode();
            return payload;
        } catch (PayloadException e) {
            return payload.withoutDetails();
        }
    }

    static SessionDetail detail(SessionView view, boolean withoutNames) {
        Session.Details details = view.details;
        // The project name, also stripped out of the texts when names are withheld.
        String project = view.project != null
                && Redact.line(view.project, 80).equals(view.project)
                ? view.project : null;
        String workingOn = text(details.workingOn(), project, withoutNames);
        String nextUp = text(details.todo(), project, withoutNames);
        String summary = text(details.summary(), project, withoutNames);
        List<String> files = new ArrayList<>();
        if (!withoutNames) {
            for (String file : details.files()) {
                // At most 8 files, each unchanged by redaction and accepted as a name. No files
                // are sent when names are withheld.
                if (files.size() < 8 && Redact.line(file, 80).equals(file) && LinkPayload.isName(file, 80)) {
                    files.add(file);
                }
            }
        }
        // Checked rather than trusted: a project that fails the payload's own
        // test must not take the detail body down with it.
        if (project != null && (withoutNames || !LinkPayload.isName(project, 80))) {
            project = null;
        }
        // The total is capped at 500 and the done count at that total, so 620 done of 900 is sent
        // as 500 of 500.
        int total = Math.min(details.todoTotal(), 500);
        return new SessionDetail(workingOn == null ? UNAVAILABLE : workingOn,
                nextUp, summary,
                Math.min(details.todoDone(), total), total, files,
                withoutNames ? null : project,
                view.startedMillis > 0 ? view.startedMillis : null,
                view.lastActivityMillis > 0 ? view.lastActivityMillis : null,
                view.tokens5h > 0 ? Math.min(1_000_000_000_000L, Math.round(view.tokens5h)) : null,
                withoutNames ? null : name(view))
                .withSpent(spent(view, withoutNames));
    }

    /**
     * What this session has spent, shaped to travel; {@code null} when there
     * is none or it cannot be carried.
     */
    static TokenBreakdown spent(SessionView view, boolean withoutNames) {
        TokenBreakdown travelling = withoutNames ? view.tokens.withoutNames() : view.tokens;
        // Null when nothing was spent or when the detail cannot carry the breakdown.
        return travelling.total() > 0 && SessionDetail.carries(travelling)
                ? travelling : null;
    }

    /** The phone's display name for a session; see {@link PhoneNames}. */
    static String name(SessionView view) {
        return PhoneNames.of(view);
    }

    /** The text as one redacted line, or {@code null} when nothing is left. */
    private static String text(String raw, String project, boolean withoutNames) {
        // The project is stripped before redaction when names are withheld. Redaction cuts the
        // text to 200 characters, and an empty result becomes null.
        String r = Redact.line(
                withoutNames ? Redact.withoutNames(raw, project) : raw,
                200);
        return r.isEmpty() ? null : r;
    }

    /**
     * Attaches the session order, keeping prior labels only for sessions the
     * payload still carries.
     */
    public static LinkPayload withOrder(LinkPayload payload, SessionOrder order, long applied,
                                        Map<String, Integer> priorLabels) {
        // A null payload, or an order applied at 0 or earlier, is returned untouched.
        if (payload == null || applied <= 0) {
            return payload;
        }
        Set<Integer> present = new HashSet<>();
        payload.sessions.forEach(s -> present.add(s.label));
        Map<String, Integer> priors = new HashMap<>();
        // A prior label whose session is not in this payload is dropped.
        priorLabels.forEach((id, label) -> {
            if (present.contains(label)) {
                priors.put(id, label);
            }
        });
        return payload.withOrder(NumberedOrder.of(order, applied, priors));
    }

    /** Up to four of the other usage tiles, in the order shown. */
    static List<LinkPayload.Other> others(DisplayState state) {
        List<LinkPayload.Other> out = new ArrayList<>();
        for (OtherTiles.Shown shown : state.otherShown()) {
            // Stops at OtherUsage.MAX_TILES, in the order the tiles are shown.
            if (out.size() == OtherUsage.MAX_TILES) {
                break;
            }
            OtherUsage.Reading r = shown.reading();
            out.add(new LinkPayload.Other(
                    shown.name(),
                    r.pct() == null ? null : round1(r.pct()),
                    r.tokens(),
                    r.resetsAt() == null || r.resetsAt() < 0 ? null : r.resetsAt(),
                    Math.max(0, r.updatedAt())));
        }
        return out;
    }

    /** The limit with the active pace attached, when asked for and known. */
    static LinkPayload.Limit active(LinkPayload.Limit base, ActivePace active, boolean withDetails) {
        return withDetails && active != null ? base.withActive(active.wire()) : base;
    }

    static LinkPayload.Limit limit(Estimate estimate) {
        if (!estimate.hasNumber()) {
            return LinkPayload.Limit.NO_DATA;
        }
        // Clamped to 0..MAX_PCT before rounding.
        double pct = round1(Math.max(0, Math.min(LinkPayload.MAX_PCT, estimate.pct)));
        return new LinkPayload.Limit(pct, estimate.isEstimate(),
                estimate.resetsAtMillis > 0 ? estimate.resetsAtMillis : null,
                estimate.asOfMillis > 0 ? estimate.asOfMillis : null);
    }

    /**
     * As {@link #limit(Estimate)}, plus a trail of the readings inside this
     * window, thinned to at most 48 points.
     */
    static LinkPayload.Limit limit(Estimate estimate, List<Snapshot> samples) {
        LinkPayload.Limit base = limit(estimate);
        if (base.pct == null || samples == null) {
            return base;
        }
        // The window ends at the estimate's reading (or its reset, when there
        // is no reading) and starts one window length before its reset.
        long latest = base.asOf != null ? base.asOf : estimate.resetsAtMillis > 0 ? Long.MAX_VALUE : 0;
        long resets = estimate.resetsAtMillis > 0 ? estimate.resetsAtMillis : latest;
        // For example, a five-hour window resetting at 10:00 starts taking samples at 05:00.
        long start = resets - estimate.kind.lengthMillis;
        List<LinkPayload.Reading> trail = new ArrayList<>();
        for (Snapshot sample : samples) {
            Snapshot.Window w = estimate.kind == WindowKind.FIVE_HOUR
                    ? sample.fiveHour : sample.sevenDay;
            long receivedAt = sample.receivedAtMillis;
            // Only readings newer than the last one kept.
            boolean news = trail.isEmpty() || receivedAt > trail.get(trail.size() - 1).at();
            if (w != null && receivedAt >= start && receivedAt < latest && news) {
                trail.add(new LinkPayload.Reading(receivedAt, round1(Math.max(0, Math.min(LinkPayload.MAX_PCT, w.pct)))));
            }
        }
        if (trail.size() > LinkPayload.MAX_TRAIL) {
            // Evenly spaced samples, keeping the first and the last.
            List<LinkPayload.Reading> kept = new ArrayList<>();
            for (int index = 0; index < LinkPayload.MAX_TRAIL; index++) {
                // With a limit of 48 and 95 readings, index i takes round(i * 94 / 47) = 2i, which
                // is every second reading, ending at the last one.
                kept.add(trail.get((int) Math.round(
                        index * (double) (trail.size() - 1) / (LinkPayload.MAX_TRAIL - 1))));
            }
            trail = kept;
        }
        return base.withTrail(trail);
    }

    static double round1(double value) {
        // Rounds to one decimal, so 37.46 becomes 37.5.
        return Math.round(value * 10) / 10.0;
    }

    /** A session with the index of its account in the payload. */
    private record Listed(int index, AccountView account, SessionView session) {
    }
}
