/*
 * Builds an immutable snapshot of metered accounts with their two limits, sessions, and display
 * and notification preferences. It writes the snapshot as UTF-8 JSON and reads such bytes back
 * with strict validation. Changes go through with-style methods that return a new payload, or this
 * when nothing differs, and every constructor ends in one private constructor. That constructor
 * copies the lists, rejects a history of the wrong size and duplicate API providers, and trims
 * preferences to the accounts present. forPeer chains those methods to strip each part that a
 * peer's flag bits leave unset. encode runs decode on its own output, so written and decode must
 * accept the same shapes.
 */
package usagemonitor.core.payload;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import usagemonitor.core.ApiResult;
import usagemonitor.core.ContextFill;
import usagemonitor.core.MeterPrefs;
import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.OtherUsage;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.WorkKinds;
import usagemonitor.core.WorkSplit;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;

/**
 * The snapshot the PC sends to a linked phone, taken at {@link #atMillis}, written
 * as JSON and checked by {@link #decode} on both sides.
 */
public final class LinkPayload {

    /**
     * The only format number decode accepts; any other "v" is rejected with a version message.
     */
    public static final int VERSION = 1;
    /**
     * Caps the accounts list and each alias-keyed map in the view and notify blocks ("small",
     * "smallTile", "cards", "custom").
     */
    public static final int MAX_ACCOUNTS = 16;
    /**
     * The most entries decode takes in the sessions list.
     */
    public static final int MAX_SESSIONS = 64;
    /**
     * An alias may have at most this many code points, as counted by nameProblem.
     */
    public static final int MAX_ALIAS = 24;
    /** The highest session label. */
    public static final int MAX_LABEL = 999;
    /** The highest percent a limit reading may carry. */
    public static final double MAX_PCT = 1000;

    /** Eight days: the longest active time a limit may carry. */
    static final long MAX_ACTIVE = 8L * 24 * 60 * 60 * 1000;
    /**
     * The most earlier readings one limit's trail may carry on decode.
     */
    public static final int MAX_TRAIL = 48;

    /**
     * Every one of these root keys must be present; keys() rejects any root key that is neither
     * here nor in the optional set.
     */
    static final Set<String> ROOT_KEYS = Set.of(
            "v", "t", "accounts", "sessions", "notify", "view");
    /**
     * Root keys that may be absent; written only emits them when the matching field is set or
     * non-empty.
     */
    static final Set<String> OPTIONAL_ROOT_KEYS = Set.of("work", "other", "hist", "inUse", "order", "api", "det");
    static final Set<String> OTHER_KEYS = Set.of("name", "pct", "tokens", "resets", "asof");
    static final Set<String> API_FIELDS = Set.of("p", "k", "cents", "asof");
    /**
     * Optional account keys; "no5h" is only ever written as true and "ctx" holds a session label.
     */
    static final Set<String> OPTIONAL_ACCOUNT_KEYS = Set.of("work", "no5h", "ctx");
    static final Set<String> WORK_KEYS = Set.of("h5", "wk", "day");
    static final Set<String> VIEW_KEYS = Set.of("main", "cards", "changedAt");
    static final Set<String> OPTIONAL_VIEW_KEYS = Set.of("small", "smallTile");
    static final Set<String> WAIT_KEYS = Set.of("wait", "errorWait", "longerWait");
    /**
     * Required notify keys; the wait keys are passed to keys() as the optional set.
     */
    static final Set<String> NOTIFY_KEYS = Set.of(
            "on", "types", "levels", "custom", "limitPct", "quiet", "quietFrom", "quietTo",
            "changedAt");
    /**
     * Required on every account; a limit object's own keys are checked separately by limit().
     */
    static final Set<String> ACCOUNT_KEYS = Set.of("alias", "light", "h5", "d7");
    /** "trail" and "active" are optional beside these. */
    static final Set<String> LIMIT_KEYS = Set.of("pct", "est", "resets", "asof");
    /**
     * Required on every session; the optional ones follow in OPTIONAL_SESSION_KEYS.
     */
    static final Set<String> SESSION_KEYS = Set.of("acct", "label", "status", "pct");
    /**
     * Traffic-light codes allowed for an account's "light".
     */
    static final Set<String> LIGHTS = Set.of("g", "y", "r");
    /**
     * Session status codes; code() reports them sorted in its error message.
     */
    static final Set<String> STATUSES = Set.of("g", "y", "r", "a", "o");
    /**
     * Session keys that may be absent; "d" carries the detail, "tok" the tokens and "wk" the week
     * share.
     */
    static final Set<String> OPTIONAL_SESSION_KEYS = Set.of("d", "start", "end", "tok", "wait", "ctx", "wk");
    /**
     * All three keys are required in a session's context block.
     */
    static final Set<String> CTX_KEYS = Set.of("used", "win", "approx");
    /** The largest context window a session may report. */
    static final long MAX_WINDOW = 100_000_000L;

    /**
     * The snapshot time written as "t"; decode requires it to be at least 0.
     */
    public final long atMillis;
    /**
     * Unmodifiable; session "acct" values index into this list.
     */
    public final List<Account> accounts;
    /**
     * Unmodifiable and kept in the given order; the with-last methods treat the final entry as the
     * newest.
     */
    public final List<Session> sessions;
    /**
     * Always non-null: a null argument becomes the default, trimmed to this payload's aliases.
     */
    public final NotifyPrefs notify;
    public final MeterPrefs view;
    /** The split of work across all accounts; null = none sent. */
    public final Work workAll;
    /** Usage of other services the PC meters. */
    public final List<Other> others;

    /** The history numbers, one entry per account; null = none sent. */
    public final HistoryNumbers history;

    /** Whether the PC is in use; null = not said. */
    public final Boolean pcInUse;

    /** The fixed-number order; null = none sent. */
    public final NumberedOrder order;

    /** The latest API results, at most one per provider. */
    public final List<ApiResult> api;
    /** Whether the PC shares session details; null = not said. */
    public final Boolean detailsShared;

    /**
     * Each public constructor fills the next parameter with its default (NotifyPrefs.DEFAULT,
     * MeterPrefs.DEFAULT, null, an empty list) and ends in the private full constructor.
     */
    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions) {
        this(atMillis, accounts, sessions, NotifyPrefs.DEFAULT);
    }

    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                       NotifyPrefs notify) {
        this(atMillis, accounts, sessions, notify, MeterPrefs.DEFAULT);
    }

    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                       NotifyPrefs notify, MeterPrefs view) {
        this(atMillis, accounts, sessions, notify, view, null);
    }

    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                       NotifyPrefs notify, MeterPrefs view, Work workAll) {
        this(atMillis, accounts, sessions, notify, view, workAll, List.of());
    }

    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                       NotifyPrefs notify, MeterPrefs view, Work workAll,
                       List<Other> others) {
        this(atMillis, accounts, sessions, notify, view, workAll, others, null);
    }

    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                       NotifyPrefs notify, MeterPrefs view, Work workAll,
                       List<Other> others, HistoryNumbers history) {
        this(atMillis, accounts, sessions, notify, view, workAll, others, history, null);
    }

    public LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                       NotifyPrefs notify, MeterPrefs view, Work workAll,
                       List<Other> others, HistoryNumbers history, Boolean pcInUse) {
        this(atMillis, accounts, sessions, notify, view, workAll, others, history, pcInUse,
                null, List.of(), null);
    }

    /**
     * The constructor behind every public constructor, with-method and decode. Invalid API results
     * or a history of the wrong length throw IllegalArgumentException here, not PayloadException.
     */
    private LinkPayload(long atMillis, List<Account> accounts, List<Session> sessions,
                        NotifyPrefs notify, MeterPrefs view, Work workAll,
                        List<Other> others, HistoryNumbers history, Boolean pcInUse,
                        NumberedOrder order, List<ApiResult> api, Boolean detailsShared) {
        this.detailsShared = detailsShared;
        this.api = checked(api);
        this.order = order;
        this.pcInUse = pcInUse;
        // The history must hold exactly one entry per account: with three accounts, a history of
        // two entries throws.
        if (history != null && history.accounts.size() != accounts.size())
            throw new IllegalArgumentException("history for each account");
        this.history = history;
        this.others = List.copyOf(others);
        this.workAll = workAll;
        this.atMillis = atMillis;
        // The lists are copied before wrapping, so a caller's later changes to its own list do not
        // show in the payload.
        this.accounts = Collections.unmodifiableList(new ArrayList<>(accounts));
        this.sessions = Collections.unmodifiableList(new ArrayList<>(sessions));

        // The aliases are collected from the copied accounts, so the preferences are trimmed
        // against exactly the accounts this payload holds.
        List<String> keep = new ArrayList<>();
        for (Account account : this.accounts) keep.add(account.alias);
        /* Preferences are kept only for the accounts in this payload. */
        this.notify = (notify == null ? NotifyPrefs.DEFAULT : notify).onlyFor(keep);
        this.view = (view == null ? MeterPrefs.DEFAULT : view).onlyFor(keep);
    }

    /**
     * True as soon as one session carries a detail; withoutDetails uses this to decide whether it
     * can return this.
     */
    public boolean hasDetails() {
        return sessions.stream().anyMatch(session -> session.detail != null);
    }

    /** The same payload with another time. */
    public LinkPayload at(long atMillis) {
        return new LinkPayload(atMillis, accounts, sessions, notify, view, workAll,
                others, history, pcInUse, order, api, detailsShared);
    }

    /** The newest session whose spend can be drilled by day gets those drills;
     *  returns this when no session changes. */
    public LinkPayload withLastDrillByDay(ZoneId zone) {
        // The scan runs from the end of the list, so the last session that changes is the one
        // replaced, and only that one.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session target = sessions.get(i);
            Session drilled = target.withDrillByDay(zone);
            // Session.withDrillByDay returns the same instance when it has nothing to add, so a
            // reference comparison detects a change.
            if (drilled != target) {
                List<Session> swapped = new ArrayList<>(sessions);
                swapped.set(i, drilled);
                return new LinkPayload(atMillis, accounts, swapped, notify, view,
                        workAll, others, history, pcInUse, order, api, detailsShared);
            }
        }
        return this;
    }

    /** The newest session with drills in its spend loses them; returns this when
     *  there are none. */
    public LinkPayload withoutLastDrill() {
        // withoutDrill returns the same session when there are no drills, so the identity test
        // finds the last session that has any.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session target = sessions.get(i);
            if (target.withoutDrill() != target) {
                List<Session> swapped = new ArrayList<>(sessions);
                swapped.set(i, target.withoutDrill());
                return new LinkPayload(atMillis, accounts, swapped, notify, view,
                        workAll, others, history, pcInUse, order, api, detailsShared);
            }
        }
        return this;
    }

    /** The newest session whose detail has a task, words or files gets the brief
     *  detail instead; returns this when there is none. */
    public LinkPayload withLastBrief() {
        // A detail with no task, no "said" text and no files is passed over, as are sessions
        // without a detail.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            SessionDetail detail = sessions.get(i).detail;
            if (detail == null || detail.task == null && detail.said == null && detail.files.isEmpty()) continue;
            List<Session> swapped = new ArrayList<>(sessions);
            swapped.set(i, sessions.get(i).withBriefDetail());
            return new LinkPayload(atMillis, accounts, swapped, notify, view, workAll,
                    others, history, pcInUse, order, api, detailsShared);
        }
        return this;
    }

    /** The newest session with a detail loses it; returns this when there is none. */
    public LinkPayload withoutLastDetail() {
        // The last session with a non-null detail loses it. Earlier sessions keep theirs, so
        // callers may call this repeatedly to shed details one at a time.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (sessions.get(i).detail == null) continue;
            List<Session> swapped = new ArrayList<>(sessions);
            swapped.set(i, sessions.get(i).withoutDetail());
            return new LinkPayload(atMillis, accounts, swapped, notify, view, workAll,
                    others, history, pcInUse, order, api, detailsShared);
        }
        return this;
    }

    /**
     * The payload as a peer asked for it: each bit of flags asks for one part, and
     * a part not asked for is stripped.
     */
    public LinkPayload forPeer(int flags) {
        // Each step starts from the result of the steps before it, so stripping accumulates. Each
        // step rebuilds only when something would change, so a peer that asks for everything gets
        // this back. For example, flags 0x1 | 0x2 keep session waits and the in-use flag while
        // every other optional part is removed.
        LinkPayload payload = this;
        // 0x1: session waits
        if ((flags & 0x1) == 0) {
            // At this point payload is still this, so reading this instance's fields directly
            // matches reading payload's.
            boolean stripped = false;
            List<Session> kept = new ArrayList<>();
            for (Session session : sessions) {
                kept.add(session.withoutWait());
                // Records whether any session actually had a wait; without one, no new payload is
                // built.
                stripped |= session.wait != null;
            }
            if (stripped) payload = new LinkPayload(atMillis, accounts, kept, notify, view,
                    workAll, others, history, pcInUse, order, api, detailsShared);
        }
        // 0x8000: week shares
        if ((flags & 0x8000) == 0
                && payload.sessions.stream().anyMatch(session -> session.weekShare != null)) {
            // Every session's week share is cleared at once, rather than only the sessions that
            // had one.
            payload = new LinkPayload(payload.atMillis, payload.accounts,
                    payload.sessions.stream().map(session -> session.withWeekShare(null)).toList(),
                    payload.notify, payload.view, payload.workAll, payload.others,
                    payload.history, payload.pcInUse, payload.order, payload.api,
                    payload.detailsShared);
        }
        // 0x2: whether the PC is in use
        if ((flags & 0x2) == 0 && pcInUse != null)
            payload = payload.withPcInUse(null);
        // 0x80: whether details are shared
        if ((flags & 0x80) == 0)
            payload = payload.withDetailsShared(null);
        // 0x4: the no-5-hour mark
        if ((flags & 0x4) == 0
                && payload.accounts.stream().anyMatch(account -> account.noH5)) {
            // plain keeps the account's 5-hour limit, which is NO_DATA for a marked account. The
            // peer then sees an ordinary account whose 5-hour limit has no data.
            payload = new LinkPayload(payload.atMillis,
                    payload.accounts.stream().map(LinkPayload.Account::plain).toList(),
                    payload.sessions, payload.notify, payload.view, payload.workAll,
                    payload.others, payload.history, payload.pcInUse, payload.order,
                    payload.api, payload.detailsShared);
        }
        // 0x200: small meters
        if ((flags & 0x200) == 0
                && payload.view.withoutSmall() != payload.view) {
            // withoutSmall returns the same MeterPrefs when there is nothing to drop, so the
            // identity test avoids a needless rebuild.
            payload = new LinkPayload(payload.atMillis, payload.accounts, payload.sessions,
                    payload.notify, payload.view.withoutSmall(), payload.workAll,
                    payload.others, payload.history, payload.pcInUse, payload.order,
                    payload.api, payload.detailsShared);
        }
        // 0x10000: tiles
        if ((flags & 0x10000) == 0
                && payload.view.withoutTiles() != payload.view) {
            payload = new LinkPayload(payload.atMillis, payload.accounts, payload.sessions,
                    payload.notify, payload.view.withoutTiles(), payload.workAll,
                    payload.others, payload.history, payload.pcInUse, payload.order,
                    payload.api, payload.detailsShared);
        }
        // 0x8: context fills, in the view and on accounts and sessions
        if ((flags & 0x8) == 0) {
            // withoutTiles and withoutContext are compared the same way, by identity, before the
            // view is replaced.
            if (payload.view.withoutContext() != payload.view) {
                payload = new LinkPayload(payload.atMillis, payload.accounts, payload.sessions,
                        payload.notify, payload.view.withoutContext(), payload.workAll,
                        payload.others, payload.history, payload.pcInUse, payload.order,
                        payload.api, payload.detailsShared);
            }
            // Account labels and session fills are cleared together. decode rejects an account
            // "ctx" that points at a session without a fill, so clearing only the session fills
            // would produce bytes that fail encode.
            if (payload.accounts.stream().anyMatch(account -> account.ctx != null)
                    || payload.sessions.stream().anyMatch(session -> session.ctx != null)) {
                payload = new LinkPayload(payload.atMillis,
                        payload.accounts.stream().map(account -> account.withContextMeter(null)).toList(),
                        payload.sessions.stream().map(session -> session.withContext(null)).toList(),
                        payload.notify, payload.view, payload.workAll, payload.others,
                        payload.history, payload.pcInUse, payload.order, payload.api,
                        payload.detailsShared);
            }
        }
        // 0x10: spend in session details
        if ((flags & 0x10) == 0
                && payload.sessions.stream().anyMatch(session ->
                session.detail != null && session.detail.spent != null)) {
            // The spend is removed from each detail; sessions without a spend are returned
            // unchanged by withoutSpent.
            payload = new LinkPayload(payload.atMillis, payload.accounts,
                    payload.sessions.stream().map(Session::withoutSpent).toList(),
                    payload.notify, payload.view, payload.workAll, payload.others,
                    payload.history, payload.pcInUse, payload.order, payload.api,
                    payload.detailsShared);
        }
        // 0x100: drills in the spend
        if ((flags & 0x100) == 0
                && payload.sessions.stream().anyMatch(session ->
                session.detail != null && session.detail.spent != null
                        && session.detail.spent.hasDrills())) {
            // Only the drills are removed; the spend itself stays when bit 0x10 asked for it.
            payload = new LinkPayload(payload.atMillis, payload.accounts,
                    payload.sessions.stream().map(Session::withoutDrill).toList(),
                    payload.notify, payload.view, payload.workAll, payload.others,
                    payload.history, payload.pcInUse, payload.order, payload.api,
                    payload.detailsShared);
        }
        // 0x20: the order
        if ((flags & 0x20) == 0 && payload.order != null)
            payload = payload.withOrder(null);
        // 0x40: trails
        if ((flags & 0x40) == 0)
            payload = payload.withoutTrail();
        // 0x400: API results
        if ((flags & 0x400) == 0)
            payload = payload.withApi(List.of());
        // 0x1000: the extra history
        if ((flags & 0x1000) == 0 && payload.history != null
                && payload.history.more != null) {
            // Only the history's extra part is dropped; the per-account numbers stay.
            payload = new LinkPayload(payload.atMillis, payload.accounts, payload.sessions,
                    payload.notify, payload.view, payload.workAll, payload.others,
                    payload.history.withMore(null), payload.pcInUse, payload.order,
                    payload.api, payload.detailsShared);
        }
        // 0x4000: active times
        if ((flags & 0x4000) == 0)
            payload = payload.withoutActive();
        // 0x20000: notification wait settings
        if ((flags & 0x20000) == 0 && !payload.notify.waits.equals(NotifyPrefs.Waits.DEFAULT)) {
            // The wait keys are removed only when the waits differ from NotifyPrefs.Waits.DEFAULT,
            // so a payload with default waits is not rebuilt.
            payload = new LinkPayload(payload.atMillis, payload.accounts, payload.sessions,
                    payload.notify.withoutWaitKeys(), payload.view, payload.workAll,
                    payload.others, payload.history, payload.pcInUse, payload.order,
                    payload.api, payload.detailsShared);
        }
        // 0x2000: the reset-soon notification
        if ((flags & 0x2000) == 0 && payload.notify.typeOn(NotifyPrefs.Type.RESET_SOON)) {
            // Applied only when the reset-soon type is on; decode accepts a types map without the
            // reset-soon code.
            payload = new LinkPayload(payload.atMillis, payload.accounts, payload.sessions,
                    payload.notify.withoutResetSoonKey(), payload.view, payload.workAll,
                    payload.others, payload.history, payload.pcInUse, payload.order,
                    payload.api, payload.detailsShared);
        }
        // May be this instance when no bit led to stripping.
        return payload;
    }

    /** The same payload without trails; returns this when there are none. */
    public LinkPayload withoutTrail() {
        // The identity test uses Account.withoutTrail returning the same account when both limits
        // have empty trails.
        if (accounts.stream().allMatch(account -> account.withoutTrail() == account)) return this;
        return new LinkPayload(atMillis,
                accounts.stream().map(Account::withoutTrail).toList(), sessions,
                notify, view, workAll, others, history, pcInUse, order, api, detailsShared);
    }

    /** The same payload without active times; returns this when there are none. */
    public LinkPayload withoutActive() {
        if (accounts.stream().allMatch(account -> account.withoutActive() == account)) return this;
        return new LinkPayload(atMillis,
                accounts.stream().map(Account::withoutActive).toList(), sessions,
                notify, view, workAll, others, history, pcInUse, order, api, detailsShared);
    }

    /** The same payload with these API results, one per provider. */
    public LinkPayload withApi(List<ApiResult> entries) {
        // An equal list keeps this instance. Otherwise the private constructor checks for
        // duplicate providers and throws IllegalArgumentException.
        return entries.equals(api) ? this : new LinkPayload(atMillis, accounts, sessions,
                notify, view, workAll, others, history, pcInUse, order, entries, detailsShared);
    }

    /** An unmodifiable copy; a provider named twice is rejected. */
    private static List<ApiResult> checked(List<ApiResult> entries) {
        // List.copyOf rejects null entries and returns an unmodifiable list.
        List<ApiResult> copy = List.copyOf(entries);
        // Providers are compared by name only: two results for the same provider with different
        // kinds still throw.
        if (copy.stream().map(ApiResult::name).distinct().count() != copy.size())
            throw new IllegalArgumentException("one result per provider");
        return copy;
    }

    /** The same payload with this order; null = no order. */
    public LinkPayload withOrder(NumberedOrder newOrder) {
        // Objects.equals makes null to null a no-op, so withOrder(null) on a payload without an
        // order returns this.
        return Objects.equals(newOrder, order) ? this : new LinkPayload(atMillis, accounts,
                sessions, notify, view, workAll, others, history, pcInUse, newOrder, api, detailsShared);
    }

    /** The same payload with this details-shared value; null = not said. */
    public LinkPayload withDetailsShared(Boolean shared) {
        return Objects.equals(shared, detailsShared) ? this : new LinkPayload(atMillis, accounts,
                sessions, notify, view, workAll, others, history, pcInUse, order, api, shared);
    }

    /** The same payload with this in-use value; null = not said. */
    public LinkPayload withPcInUse(Boolean inUse) {
        return Objects.equals(inUse, pcInUse) ? this : new LinkPayload(atMillis, accounts, sessions,
                notify, view, workAll, others, history, inUse, order, api, detailsShared);
    }

    /** The same payload without history. */
    public LinkPayload withoutHistory() {
        // The history is dropped whole, including any names and the extra part.
        return history == null ? this
                : new LinkPayload(atMillis, accounts, sessions, notify, view, workAll, others,
                null, pcInUse, order, api, detailsShared);
    }

    /** Every session's detail made brief. */
    public LinkPayload withBriefDetails() {
        // Always builds a new payload, even when no session has a detail, unlike most with-methods
        // here.
        List<Session> trimmed = new ArrayList<>();
        for (Session session : sessions) trimmed.add(session.withBriefDetail());
        return new LinkPayload(atMillis, accounts, trimmed, notify, view, workAll, others,
                history, pcInUse, order, api, detailsShared);
    }

    /** The payload without session details and without names in the history;
     *  returns this when there is nothing to strip. */
    public LinkPayload withoutDetails() {
        // Names count as present when stripping them changes the history, judged by equals rather
        // than by looking for names directly.
        boolean namesPresent = history != null && !history.equals(history.withoutNames());
        if (!hasDetails() && !namesPresent) return this;
        List<Session> bare = new ArrayList<>();
        for (Session session : sessions) bare.add(session.withoutDetail());
        return new LinkPayload(atMillis, accounts, bare, notify, view, workAll, others,
                history == null ? null : history.withoutNames(), pcInUse, order, api, detailsShared);
    }

    /** The payload as bytes, checked by decoding them. */
    public byte[] encode() throws PayloadException {
        // The bytes are decoded once as a check; a failure surfaces as the PayloadException from
        // decode and nothing is returned.
        byte[] bytes = written();
        /* What cannot be decoded is not sent. */
        decode(bytes);
        return bytes;
    }

    /** The encoded size. */
    public int size() throws PayloadException {
        // Measures the written JSON without running the decode check that encode does.
        return written().length;
    }

    private byte[] written() throws PayloadException {
        // A LinkedHashMap keeps keys in insertion order, so the JSON always lists "v", "t",
        // accounts and sessions first.
        Map<String, Object> root = new LinkedHashMap<>();
        // Integer values are widened to long before being handed to the JSON writer; acct, label
        // and ctx below follow the same rule.
        root.put("v", (long) VERSION);
        root.put("t", atMillis);
        List<Object> accountsOut = new ArrayList<>();
        for (Account account : accounts) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("alias", account.alias);
            entry.put("light", account.light);
            entry.put("h5", account.h5.toMap());
            entry.put("d7", account.d7.toMap());
            /* Optional fields are written only when present. */
            if (account.work != null) entry.put("work", account.work.toMap());
            // Written only when true, matching decode, which rejects "no5h": false.
            if (account.noH5) entry.put("no5h", true);
            // The account's context meter is written as a bare session label; decode checks that a
            // session with that label and a fill exists.
            if (account.ctx != null) entry.put("ctx", (long) account.ctx);
            accountsOut.add(entry);
        }
        root.put("accounts", accountsOut);
        List<Object> sessionsOut = new ArrayList<>();
        for (Session session : sessions) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // The account index and label are written as the numbers decode bounds to 0 to
            // accounts-1 and 1 to MAX_LABEL.
            entry.put("acct", (long) session.acct);
            entry.put("label", (long) session.label);
            entry.put("status", session.status);
            entry.put("pct", session.pct);
            /* Optional fields are written only when present. */
            if (session.started != null) entry.put("start", session.started);
            if (session.ended != null) entry.put("end", session.ended);
            if (session.tokens != null) entry.put("tok", session.tokens);
            if (session.wait != null) entry.put("wait", session.wait);
            if (session.weekShare != null) entry.put("wk", session.weekShare);
            // All three keys are always written, since context() requires "used", "win" and
            // "approx".
            if (session.ctx != null) {
                Map<String, Object> fill = new LinkedHashMap<>();
                fill.put("used", session.ctx.used());
                fill.put("win", session.ctx.window());
                fill.put("approx", session.ctx.approx());
                entry.put("ctx", fill);
            }
            if (session.detail != null) entry.put("d", session.detail.toMap());
            sessionsOut.add(entry);
        }
        root.put("sessions", sessionsOut);
        root.put("notify", notify.toJson());
        root.put("view", view.toJson());
        if (workAll != null) root.put("work", workAll.toMap());
        // An empty list is left out; decode turns a missing "other" into an empty list, so both
        // read back the same.
        if (!others.isEmpty()) {
            List<Object> out = new ArrayList<>();
            for (Other entry : others) out.add(entry.toMap());
            root.put("other", out);
        }
        if (history != null) root.put("hist", history.toMap());
        if (pcInUse != null) root.put("inUse", pcInUse);
        if (detailsShared != null) root.put("det", detailsShared);
        if (order != null) root.put("order", order.toMap());
        // "cents" is written even when null. decode requires the key and accepts null except on a
        // cost report.
        if (!api.isEmpty()) {
            List<Object> out = new ArrayList<>();
            for (ApiResult entry : api) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("p", entry.name().code());
                item.put("k", entry.kind().code());
                item.put("cents", entry.cents());
                item.put("asof", entry.asOf());
                out.add(item);
            }
            root.put("api", out);
        }

        String json;
        try {
            // A JsonException becomes a PayloadException that keeps its message, so callers handle
            // a single exception type.
            json = Json.write(root);
        } catch (JsonException e) {
            throw new PayloadException("payload: " + e.getMessage());
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses the bytes as UTF-8 JSON and rejects anything outside the shapes written produces:
     * unknown or missing keys, wrong types, out-of-range numbers and broken cross-references. The
     * error message names the path, such as "sessions[2].acct".
     */
    public static LinkPayload decode(byte[] bytes) throws PayloadException {
        Map<?, ?> root;
        try {
            // Any parse failure becomes the same "not JSON" message; the parser's own message is
            // not passed on.
            root = Json.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JsonException e) {
            throw new PayloadException("payload: not JSON");
        }
        // Root keys are checked before any value is read, so an unknown field fails before a bad
        // version does.
        keys(root, ROOT_KEYS, OPTIONAL_ROOT_KEYS, "payload");

        // The range check runs first; for example, "v": 2 passes it and then fails with "version 2
        // is not supported".
        long version = integer(root.get("v"), "v", 0, Integer.MAX_VALUE);
        if (version != VERSION)
            throw new PayloadException("payload: version " + version + " is not supported");

        // A negative or fractional time is rejected by integer().
        long atMillis = integer(root.get("t"), "t", 0, Long.MAX_VALUE);

        // More than MAX_ACCOUNTS entries fail before any account is read.
        List<?> accountList = list(root.get("accounts"), "accounts", MAX_ACCOUNTS);
        List<Account> accounts = new ArrayList<>();
        List<Integer> reportedContext = new ArrayList<>(); // each account's ctx label, checked once the sessions are read
        for (int i = 0; i < accountList.size(); i++) {
            String at = "accounts[" + i + "]";
            Map<?, ?> entry = map(accountList.get(i), at);
            keys(entry, ACCOUNT_KEYS, OPTIONAL_ACCOUNT_KEYS, at);
            /* "no5h" is absent or true; such an account has no 5-hour number. */
            boolean noH5 = false;
            // The key may be absent. When present it must be boolean, and it must be true.
            if (entry.containsKey("no5h")) {
                flag(entry.get("no5h"), at + ".no5h");
                noH5 = (Boolean) entry.get("no5h");
                if (!noH5) throw new PayloadException(at + ".no5h: must be true when sent");
            }
            // The 5-hour limit is read even for a marked account; only its percent is tested, and
            // it must be null.
            Limit h5 = limit(entry.get("h5"), at + ".h5");
            // A marked account with a 5-hour percent is rejected rather than silently emptied.
            if (noH5 && h5.pct != null)
                throw new PayloadException(at + ".h5: no number for an account without a 5-hour limit");
            // Field order matches the constructor: alias, light, then both limits, then the
            // optional work block.
            Account account = new Account(
                    alias(entry.get("alias"), at + ".alias"),
                    code(entry.get("light"), LIGHTS, at + ".light"),
                    h5, limit(entry.get("d7"), at + ".d7"),
                    entry.containsKey("work") ? work(entry.get("work"), at + ".work") : null);
            // Rebuilds a marked account through withoutFiveHour, which stores NO_DATA. Any
            // "resets" in the decoded 5-hour block is therefore not kept.
            if (noH5) account = Account.withoutFiveHour(account.alias, account.light, account.d7, account.work);
            accounts.add(account);
            // The label is only range-checked here. Whether it names a real session can only be
            // checked after the sessions are read.
            reportedContext.add(entry.containsKey("ctx")
                    ? (int) integer(entry.get("ctx"), at + ".ctx", 1, MAX_LABEL) : null);
        }

        List<?> sessionList = list(root.get("sessions"), "sessions", MAX_SESSIONS);
        List<Session> sessions = new ArrayList<>();
        for (int i = 0; i < sessionList.size(); i++) {
            String at = "sessions[" + i + "]";
            Map<?, ?> entry = map(sessionList.get(i), at);
            keys(entry, SESSION_KEYS, OPTIONAL_SESSION_KEYS, at);

            // The upper bound is the last account index. With no accounts it is -1, so any session
            // then fails as out of range.
            int acct = (int) integer(entry.get("acct"), at + ".acct", 0, accounts.size() - 1);
            // Labels run from 1 to MAX_LABEL, matching the range allowed for an account's "ctx".
            int label = (int) integer(entry.get("label"), at + ".label", 1, MAX_LABEL);
            // For "start", "end", "tok" and "wait", an explicit null is treated like an absent key
            // because get() returns null for both. "d" and "ctx" are read whenever their keys are
            // present.
            sessions.add(new Session(acct, label,
                    code(entry.get("status"), STATUSES, at + ".status"),
                    pct(entry.get("pct"), at + ".pct", 100),
                    entry.containsKey("d") ? SessionDetail.decode(entry.get("d"), at + ".d") : null,
                    entry.get("start") == null ? null
                            : integer(entry.get("start"), at + ".start", 0, Long.MAX_VALUE),
                    entry.get("end") == null ? null
                            : integer(entry.get("end"), at + ".end", 0, Long.MAX_VALUE),
                    entry.get("tok") == null ? null
                            : integer(entry.get("tok"), at + ".tok", 0, SessionDetail.MAX_TOKENS),
                    entry.get("wait") == null ? null
                            : integer(entry.get("wait"), at + ".wait", 0, Long.MAX_VALUE)
            ).withContext(entry.containsKey("ctx")
                    ? context(entry.get("ctx"), at + ".ctx") : null
            ).withWeekShare(weekShare(entry, at)));
        }
        // An account's ctx must name one of its own sessions that has a context fill.
        for (int index = 0; index < accounts.size(); index++) {
            // Accounts without a "ctx" key have null here and are skipped.
            Integer claimed = reportedContext.get(index);
            if (claimed == null) continue;
            // The loop index is copied into an effectively final variable so the lambda below can
            // capture it.
            int candidate = index;
            boolean visible = sessions.stream().anyMatch(session ->
                    session.acct == candidate && session.label == claimed && session.ctx != null);
            if (!visible)
                throw new PayloadException("accounts[" + index + "].ctx: no session of this account with a context fill");
            accounts.set(index, accounts.get(index).withContextMeter(claimed));
        }

        // Notify and view entries keyed by alias are checked against this set.
        Set<String> aliases = new HashSet<>();
        for (Account account : accounts) aliases.add(account.alias);
        Boolean pcInUse = null;
        // The flag must be boolean when present; absence leaves it null, meaning not said.
        if (root.containsKey("inUse")) {
            flag(root.get("inUse"), "inUse");
            pcInUse = (Boolean) root.get("inUse");
        }
        Boolean detailsShared = null;
        if (root.containsKey("det")) {
            flag(root.get("det"), "det");
            detailsShared = (Boolean) root.get("det");
        }
        // The history is read against the account count, which the constructor also requires. The
        // order is checked against the set of session labels.
        return new LinkPayload(atMillis, accounts, sessions,
                notify(root.get("notify"), aliases),
                view(root.get("view"), aliases),
                root.containsKey("work") ? work(root.get("work"), "work") : null,
                root.containsKey("other") ? others(root.get("other")) : List.of(),
                root.containsKey("hist")
                        ? HistoryNumbers.fromMap(root.get("hist"), accounts.size()) : null,
                pcInUse,
                root.containsKey("order")
                        ? NumberedOrder.fromMap(root.get("order"), labels(sessions), "order") : null,
                root.containsKey("api") ? api(root.get("api")) : List.of(),
                detailsShared);
    }

    /** A session's context fill: tokens used, the window and whether it is approximate. */
    private static ContextFill context(Object value, String at) throws PayloadException {
        // Every key in CTX_KEYS is required; any other key is rejected.
        Map<?, ?> entry = map(value, at);
        keys(entry, CTX_KEYS, at);
        long window = integer(entry.get("win"), at + ".win", 1, MAX_WINDOW);
        // "used" must be at least 1 and at most one trillion. The window runs from 1 to
        // MAX_WINDOW.
        long used = integer(entry.get("used"), at + ".used", 1, 1_000_000_000_000L);
        flag(entry.get("approx"), at + ".approx");
        return new ContextFill(used, window, (Boolean) entry.get("approx"));
    }

    /** The API results: one per provider, cents only and always with a cost report. */
    private static List<ApiResult> api(Object value) throws PayloadException {
        List<ApiResult> out = new ArrayList<>();
        // The list can hold at most one entry per provider, so an extra entry fails on length
        // before the duplicate check.
        List<?> entries = list(value, "api", ApiResult.Name.values().length);
        for (int i = 0; i < entries.size(); i++) {
            String at = "api[" + i + "]";
            Map<?, ?> entry = map(entries.get(i), at);
            keys(entry, API_FIELDS, at);
            // The text is looked up with Name.of; a null result means an unknown provider code.
            ApiResult.Name name = ApiResult.Name.of(code(entry.get("p"), at + ".p"));
            if (name == null) throw new PayloadException(at + ".p: not a provider");
            ApiResult.Kind kind = ApiResult.Kind.of(code(entry.get("k"), at + ".k"));
            if (kind == null) throw new PayloadException(at + ".k: not a result");
            Object cents = entry.get("cents");
            // Cents must appear exactly with a USAGE result: a USAGE entry with null cents fails,
            // and any other kind with cents fails.
            if (kind == ApiResult.Kind.USAGE && cents == null)
                throw new PayloadException(at + ": a cost report needs its cents");
            if (kind != ApiResult.Kind.USAGE && cents != null)
                throw new PayloadException(at + ": cents only with a cost report");
            Long amount = cents == null ? null
                    : integer(cents, at + ".cents", 0, ApiResult.MAX_CENTS);
            long asOf = integer(entry.get("asof"), at + ".asof", 0, Long.MAX_VALUE);
            // A provider seen earlier in this list is rejected. The constructor would also reject
            // it, but with an IllegalArgumentException rather than a PayloadException.
            for (ApiResult taken : out)
                if (taken.name() == name) throw new PayloadException(at + ": " + name.code() + " twice");
            out.add(new ApiResult(name, kind, amount, asOf));
        }
        return out;
    }

    /** A code as text, before it is looked up. */
    private static String code(Object value, String at) throws PayloadException {
        // Only checks that the value is text; the caller decides whether the code is known.
        if (!(value instanceof String text)) throw new PayloadException(at + ": must be text");
        return text;
    }

    /** The other services' usage; each entry needs a percent or a token count. */
    private static List<Other> others(Object value) throws PayloadException {
        List<Other> result = new ArrayList<>();
        // The list is capped at OtherUsage.MAX_TILES entries.
        List<?> entries = list(value, "other", OtherUsage.MAX_TILES);
        for (int i = 0; i < entries.size(); i++) {
            String at = "other[" + i + "]";
            Map<?, ?> entry = map(entries.get(i), at);
            keys(entry, OTHER_KEYS, at);
            // The name must pass nameProblem with OtherUsage.MAX_NAME as its limit, the same rule
            // aliases follow.
            String name = name(entry.get("name"), at + ".name", OtherUsage.MAX_NAME);
            Double pct = pct(entry.get("pct"), at + ".pct", OtherUsage.MAX_PCT);
            Object tokens = entry.get("tokens");
            Long tokensValue = tokens == null ? null
                    : integer(tokens, at + ".tokens", 0, OtherUsage.MAX_TOKENS);
            // Either number is enough. An entry with a null "pct" and a null "tokens" is rejected
            // even though both keys are required.
            if (pct == null && tokensValue == null)
                throw new PayloadException(at + ": has no number");
            Object resets = entry.get("resets");
            Long resetsValue = resets == null ? null
                    : integer(resets, at + ".resets", 0, Long.MAX_VALUE);
            // Unlike "resets", "asof" may not be null.
            long asOf = integer(entry.get("asof"), at + ".asof", 0, Long.MAX_VALUE);
            result.add(new Other(name, pct, tokensValue, resetsValue, asOf));
        }
        return result;
    }

    /** A work block: for each window, one whole percent per kind of work, adding up
     *  to 100 or all zero. */
    private static Work work(Object value, String at) throws PayloadException {
        Map<?, ?> entry = map(value, at);
        keys(entry, WORK_KEYS, at);
        // Every window needs one number per work kind, so n comes from the WorkKinds enum size.
        int n = WorkKinds.Kind.values().length;
        int[][] out = new int[3][];
        String[] fields = {"h5", "wk", "day"};
        for (int window = 0; window < fields.length; window++) {
            String inner = at + "." + fields[window];
            List<?> list = list(entry.get(fields[window]), inner, n);
            // list() already caps the length at n; this check also rejects lists that are too
            // short.
            if (list.size() != n)
                throw new PayloadException(inner + ": must have one number per kind of work");
            out[window] = new int[n];
            int sum = 0;
            for (int kind = 0; kind < n; kind++) {
                out[window][kind] = (int) integer(list.get(kind), inner, 0, 100);
                sum += out[window][kind];
            }
            // With three kinds, [50, 30, 20] and [0, 0, 0] pass, while [50, 30, 10] fails with a
            // sum of 90.
            if (sum != 100 && sum != 0)
                throw new PayloadException(inner + ": must add up to 100 (or be all zero)");
        }
        return new Work(out[0], out[1], out[2]);
    }

    /** The meter preferences, checked against this payload's aliases. */
    private static MeterPrefs view(Object value, Set<String> aliases) throws PayloadException {
        String at = "view";
        Map<?, ?> entry = map(value, at);
        keys(entry, VIEW_KEYS, OPTIONAL_VIEW_KEYS, at);
        // "small" and "smallTile" may be absent or null; either way they are skipped.
        if (entry.get("small") != null) {
            Map<?, ?> smalls = map(entry.get("small"), at + ".small");
            if (smalls.size() > MAX_ACCOUNTS) throw new PayloadException(at + ".small: too many");
            // Each key must be an alias and each value a meter code accepted by MeterPrefs.isCode.
            for (Map.Entry<?, ?> small : smalls.entrySet())
                if (!aliases.contains(small.getKey()) || !MeterPrefs.isCode(small.getValue()))
                    throw new PayloadException(at + ".small: a meter for one of the accounts");
        }
        if (entry.get("smallTile") != null) {
            Map<?, ?> names = map(entry.get("smallTile"), at + ".smallTile");
            if (names.size() > MAX_ACCOUNTS) throw new PayloadException(at + ".smallTile: too many");
            // A tile name must be text that OtherUsage.nameProblem accepts.
            for (Map.Entry<?, ?> name : names.entrySet())
                if (!aliases.contains(name.getKey()) || !(name.getValue() instanceof String text)
                        || OtherUsage.nameProblem(text) != null)
                    throw new PayloadException(at + ".smallTile: a tile's name for one of the accounts");
        }
        // The main meter must be a valid code; cards are then checked against it.
        if (!MeterPrefs.isCode(entry.get("main")))
            throw new PayloadException(at + ".main: must be h5 or d7");
        Map<?, ?> cards = map(entry.get("cards"), at + ".cards");
        if (cards.size() > MAX_ACCOUNTS) throw new PayloadException(at + ".cards: too many");
        // A card entry may only name the meter that is not the main one; an override equal to main
        // is rejected.
        for (Map.Entry<?, ?> override : cards.entrySet()) {
            if (!aliases.contains(override.getKey()))
                throw new PayloadException(at + ".cards: not one of the accounts");
            if (!MeterPrefs.isCode(override.getValue())
                    || override.getValue().equals(entry.get("main")))
                throw new PayloadException(at + ".cards: must be the other meter");
        }
        // Only the range is checked here; the value itself is read by MeterPrefs.fromJson.
        integer(entry.get("changedAt"), at + ".changedAt", 0, Long.MAX_VALUE);
        return MeterPrefs.fromJson(entry);
    }

    /** The notification preferences, checked against this payload's aliases. */
    private static NotifyPrefs notify(Object value, Set<String> aliases) throws PayloadException {
        String at = "notify";
        Map<?, ?> entry = map(value, at);
        // Every notify key is required, and the three wait keys are optional.
        keys(entry, NOTIFY_KEYS, WAIT_KEYS, at);
        flag(entry.get("on"), at + ".on");
        Map<?, ?> types = map(entry.get("types"), at + ".types");
        /* Every type is required except reset-soon, which is optional. */
        Set<String> registered = new HashSet<>();
        // The required type set is built from the enum, so a new type becomes required in decoded
        // payloads unless it is removed here as well.
        for (NotifyPrefs.Type type : NotifyPrefs.Type.values()) registered.add(type.code());
        registered.remove(NotifyPrefs.Type.RESET_SOON.code());
        keys(types, registered, Set.of(NotifyPrefs.Type.RESET_SOON.code()), at + ".types");
        // Every type value, including reset-soon when present, must be boolean.
        for (Object enabled : types.values()) flag(enabled, at + ".types");
        levels(entry.get("levels"), at + ".levels");
        Map<?, ?> custom = map(entry.get("custom"), at + ".custom");
        // Size is capped before the keys are checked, so more than MAX_ACCOUNTS entries fail even
        // when every key is an alias.
        if (custom.size() > MAX_ACCOUNTS) throw new PayloadException(at + ".custom: too many");
        for (Map.Entry<?, ?> member : custom.entrySet()) {
            if (!aliases.contains(member.getKey()))
                throw new PayloadException(at + ".custom: not one of the accounts");
            Map<?, ?> meters = map(member.getValue(), at + ".custom");
            // An alias entry with no meters is rejected, and every meter key must be "h5" or "d7".
            if (meters.isEmpty()) throw new PayloadException(at + ".custom: no meter");
            for (Map.Entry<?, ?> meter : meters.entrySet()) {
                if (!"h5".equals(meter.getKey()) && !"d7".equals(meter.getKey()))
                    throw new PayloadException(at + ".custom: has a field that is not allowed");
                levels(meter.getValue(), at + ".custom");
            }
        }
        // The value must be a whole number from 1 to 100 and also one of LIMIT_CHOICES.
        long limitPct = integer(entry.get("limitPct"), at + ".limitPct", 1, 100);
        if (!NotifyPrefs.LIMIT_CHOICES.contains((int) limitPct))
            throw new PayloadException(at + ".limitPct: not one of the choices");
        flag(entry.get("quiet"), at + ".quiet");
        /* Minutes of a day. */
        integer(entry.get("quietFrom"), at + ".quietFrom", 0, 1439);
        integer(entry.get("quietTo"), at + ".quietTo", 0, 1439);
        integer(entry.get("changedAt"), at + ".changedAt", 0, Long.MAX_VALUE);
        // Checked only when present, within the MIN_WAITING_MS to MAX_WAITING_MS bounds.
        if (entry.containsKey("wait"))
            integer(entry.get("wait"), at + ".wait", NotifyPrefs.Waits.MIN_WAITING_MS, NotifyPrefs.Waits.MAX_WAITING_MS);
        // The value must be a whole number from 0 to 3,600,000 and a member of ERROR_CHOICES; the
        // set holds longs, so the contains call takes the long result directly.
        if (entry.containsKey("errorWait")
                && !NotifyPrefs.Waits.ERROR_CHOICES.contains(integer(entry.get("errorWait"),
                at + ".errorWait", 0, 3_600_000L)))
            throw new PayloadException(at + ".errorWait: not one of the choices");
        if (entry.containsKey("longerWait")) flag(entry.get("longerWait"), at + ".longerWait");
        return NotifyPrefs.fromJson(entry);
    }

    /**
     * Checks the type only; callers cast the value afterwards.
     */
    private static void flag(Object value, String at) throws PayloadException {
        if (!(value instanceof Boolean)) throw new PayloadException(at + ": must be true or false");
    }

    private static void levels(Object value, String at) throws PayloadException {
        // An empty list passes; otherwise there are at most NotifyPrefs.MAX_LEVELS entries, each
        // from 1 to 100.
        List<?> levels = list(value, at, NotifyPrefs.MAX_LEVELS);
        long previous = 0;
        for (Object level : levels) {
            // Starting from 0, the first level must be at least 1: [20, 50, 80] passes, while [20,
            // 20] and [50, 20] fail.
            long n = integer(level, at, 1, 100);
            /* Levels must rise; they are rejected, not sorted. */
            if (n <= previous) throw new PayloadException(at + ": must rise");
            previous = n;
        }
    }

    private static Limit limit(Object value, String at) throws PayloadException {
        Map<?, ?> entry = map(value, at);
        // pct, est, resets and asof are required, although all but est may be null; trail and
        // active may be absent.
        keys(entry, LIMIT_KEYS, Set.of("trail", "active"), at);
        Double pct = pct(entry.get("pct"), at + ".pct", MAX_PCT);
        Object est = entry.get("est");
        // "est" may not be null.
        if (!(est instanceof Boolean))
            throw new PayloadException(at + ".est: must be true or false");
        // An estimate without a percent is rejected, not normalized.
        if (pct == null && (Boolean) est)
            throw new PayloadException(at + ".est: no number to be an estimate");
        Object resets = entry.get("resets");
        Long resetsAt = resets == null ? null
                : Long.valueOf(integer(resets, at + ".resets", 0, Long.MAX_VALUE));
        Object asOf = entry.get("asof");
        Long asOfMillis = asOf == null ? null
                : Long.valueOf(integer(asOf, at + ".asof", 0, Long.MAX_VALUE));
        // A reading time without a percent is rejected. The Limit constructor would otherwise drop
        // it silently.
        if (pct == null && asOfMillis != null)
            throw new PayloadException(at + ".asof: no number to be a reading of");
        Long active = null;
        if (entry.containsKey("active")) {
            if (pct == null) throw new PayloadException(at + ".active: no number to have an active time");
            // The range runs from -1 to MAX_ACTIVE, which is 691,200,000 ms (8 × 24 × 3600 ×
            // 1000).
            active = integer(entry.get("active"), at + ".active", -1, MAX_ACTIVE);
        }
        // The trail is checked against this limit's own percent and reading time, so every point
        // must come before "asof".
        return new Limit(pct, (Boolean) est, resetsAt, asOfMillis,
                trail(entry.get("trail"), at + ".trail", pct, asOfMillis)).withActive(active);
    }

    /** Earlier readings, oldest first and before the current reading's time. */
    private static List<LinkPayload.Reading> trail(Object value, String at,
                                                   Double pct, Long asOfMillis) throws PayloadException {
        // A missing trail reads as empty, which is also how written omits an empty trail.
        if (value == null) return List.of();
        if (pct == null) throw new PayloadException(at + ": no number to have earlier readings");
        List<LinkPayload.Reading> points = new ArrayList<>();
        // Starting at -1 lets the first point sit at time 0 while later points must be strictly
        // later.
        long previous = -1;
        for (Object point : list(value, at, MAX_TRAIL)) {
            // Each point is a two-entry list; the cap of 2 plus the size check accepts exactly
            // [time, percent].
            List<?> pair = list(point, at + "[]", 2);
            if (pair.size() != 2) throw new PayloadException(at + "[]: must be a time and a percent");
            // With "asof" at 5000, a point at 5000 fails and one at 4999 passes. Without "asof"
            // only the lower bound of 0 applies.
            long timeMillis = integer(pair.get(0), at + "[].at",
                    0, asOfMillis == null ? Long.MAX_VALUE : asOfMillis - 1);
            // Equal times count as out of order, as do falling ones.
            if (timeMillis <= previous) throw new PayloadException(at + ": must be oldest first");
            previous = timeMillis;
            Double percent = pct(pair.get(1), at + "[].pct", MAX_PCT);
            if (percent == null) throw new PayloadException(at + "[].pct: must be a number");
            points.add(new LinkPayload.Reading(timeMillis, percent));
        }
        return points;
    }

    static void keys(Map<?, ?> entry, Set<String> allowed, String at) throws PayloadException {
        keys(entry, allowed, Set.of(), at);
    }

    /** Every key must be allowed or optional, and every allowed key must be present. */
    static void keys(Map<?, ?> entry, Set<String> allowed, Set<String> optional, String at) throws PayloadException {
        // The first pass rejects unknown keys and the second rejects missing required ones. An
        // unknown key is therefore reported ahead of a missing one.
        for (Object key : entry.keySet())
            if (!allowed.contains(key) && !optional.contains(key)) throw new PayloadException(at + ": has a field that is not allowed");
        // Only presence is tested: a required key mapped to null passes here and is judged by the
        // reader of that field.
        for (String key : allowed)
            if (!entry.containsKey(key)) throw new PayloadException(at + ": field \"" + key + "\" is missing");
    }

    /**
     * Duplicate labels collapse into one entry; NumberedOrder.fromMap receives only the distinct
     * labels.
     */
    private static Set<Integer> labels(List<Session> sessions) {
        Set<Integer> labels = new HashSet<>();
        for (Session session : sessions) labels.add(session.label);
        return labels;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value, String at) throws PayloadException {
        // The cast is unchecked. Keys are compared as strings by keys() and by the alias lookups.
        if (!(value instanceof Map)) throw new PayloadException(at + ": must be an object");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value, String at, int max) throws PayloadException {
        if (!(value instanceof List)) throw new PayloadException(at + ": must be a list");
        List<Object> list = (List<Object>) value;
        // The length is checked before any entry is read, so a long list fails without its entries
        // being looked at.
        if (list.size() > max) throw new PayloadException(at + ": more than " + max + " entries");
        return list;
    }

    /**
     * Accepts any Number within [min, max]; a Double is also held to the whole-and-exact rule
     * below.
     */
    static long integer(Object value, String at, long min, long max) throws PayloadException {
        if (!(value instanceof Number)) throw new PayloadException(at + ": must be a number");
        double raw = ((Number) value).doubleValue();
        /* A double must be whole and small enough to be exact. */
        if (value instanceof Double && (raw != Math.rint(raw) || Math.abs(raw) >= 1L << 53))
            throw new PayloadException(at + ": must be a whole number");
        // For a non-Double number, longValue is taken as is. For a Double that passed the check
        // above, the conversion is exact: 1000.0 becomes 1000.
        long result = ((Number) value).longValue();
        if (result < min || result > max) throw new PayloadException(at + ": out of range");
        return result;
    }

    /** Absent = null; when present it must be a number. */
    private static Double weekShare(Map<?, ?> entry, String at) throws PayloadException {
        // Absent means no share; a present "wk" mapped to null is an error, unlike "start" and the
        // other nullable session keys.
        if (!entry.containsKey("wk")) return null;
        if (entry.get("wk") == null) throw new PayloadException(at + ".wk: must be a number");
        return pct(entry.get("wk"), at + ".wk", 100);
    }

    /**
     * A null value returns null, so the caller must decide whether a missing percent is allowed.
     */
    private static Double pct(Object value, String at, double maxBound) throws PayloadException {
        if (value == null) return null;
        if (!(value instanceof Number)) throw new PayloadException(at + ": must be a number or null");
        double result = ((Number) value).doubleValue();
        // NaN and infinities are rejected. With a bound of 100, 100.5 fails; with MAX_PCT, a limit
        // reading of 150 passes.
        if (!Double.isFinite(result) || result < 0 || result > maxBound)
            throw new PayloadException(at + ": out of range");
        return result;
    }

    /** A code that must be one of the given set. */
    private static String code(Object value, Set<String> codes, String at) throws PayloadException {
        // The allowed codes are listed sorted through a TreeSet, so the error text is the same on
        // every run.
        if (!(value instanceof String) || !codes.contains(value))
            throw new PayloadException(at + ": must be one of " + new TreeSet<>(codes));
        return (String) value;
    }

    /**
     * Applies the decode rule for aliases and turns the exception into false; null is not text, so
     * it gives false.
     */
    public static boolean isAlias(String alias) {
        try {
            alias(alias, "alias");
            return true;
        } catch (PayloadException e) {
            return false;
        }
    }

    static String alias(Object value, String at) throws PayloadException {
        return name(value, at, MAX_ALIAS);
    }

    /** Text that passes {@link #nameProblem} with this cap. */
    static String name(Object value, String at, int max) throws PayloadException {
        if (!(value instanceof String)) throw new PayloadException(at + ": must be text");
        String problem = nameProblem((String) value, max);
        if (problem != null) throw new PayloadException(at + ": " + problem);
        return (String) value;
    }

    /** null when {@code value} is a legal name of at most {@code max} characters;
     *  the reason otherwise. */
    public static String nameProblem(String value, int max) {
        // Counts code points, so a character outside the Basic Multilingual Plane takes two chars
        // but counts once toward max.
        int letters = value.codePointCount(0, value.length());
        // strip() removes leading and trailing whitespace, so " a" and "a " fail the length
        // message even though their length is fine.
        if (letters < 1 || letters > max || !value.strip().equals(value))
            return "must be 1-" + max + " characters";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An '@' that passes spacedAt skips the rest of the checks; any other '@' fails below.
            // "a @ b" passes while "a@b" and "a @b" fail.
            if (c == '@' && spacedAt(value, i)) continue; // '@' is allowed only with a space on both sides
            if (Character.isISOControl(c)
                    || c == '@' || c == '/' || c == '\\'
                    || Character.getType(c) == Character.FORMAT
                    /* line and paragraph separators */
                    || c == '\u2028' || c == '\u2029')
                return "has a character that is not allowed";
        }
        return null;
    }

    /** Whether the character at {@code index} is an '@' with a space on both sides. */
    public static boolean spacedAt(String value, int index) {
        // An '@' at the first or last position never counts as spaced, because one of its
        // neighbours is missing.
        return index > 0 && index + 1 < value.length()
                && value.charAt(index) == '@'
                && value.charAt(index - 1) == ' ' && value.charAt(index + 1) == ' ';
    }

    /** Whether {@code value} is a legal name of at most {@code max} characters. */
    public static boolean isName(String value, int max) {
        // Unlike nameProblem, this accepts null and answers false.
        return value != null && nameProblem(value, max) == null;
    }

    /** Usage of another service the PC meters. */
    public static final class Other {
        /**
         * All five fields go into toMap, nulls included, because others() requires all five keys.
         */
        public final String name;
        public final Double pct;
        public final Long tokens;
        public final Long resetsAt;
        public final long asOf;

        public Other(String name, Double pct, Long tokens, Long resetsAt, long asOf) {
            this.name = name;
            this.pct = pct;
            this.tokens = tokens;
            this.resetsAt = resetsAt;
            this.asOf = asOf;
        }

        Map<String, Object> toMap() {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", name);
            entry.put("pct", pct);
            entry.put("tokens", tokens);
            entry.put("resets", resetsAt);
            entry.put("asof", asOf);
            return entry;
        }

        @Override
        public boolean equals(Object other) {
            // Names are compared with equals and the nullable numbers with Objects.equals.
            return other instanceof Other o && o.name.equals(name)
                    && Objects.equals(o.pct, pct) && Objects.equals(o.tokens, tokens)
                    && Objects.equals(o.resetsAt, resetsAt) && o.asOf == asOf;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, pct, tokens, resetsAt, asOf);
        }
    }

    /** Whole percents per kind of work for each of three windows. */
    public static final class Work {
        /** [h5, wk, day] x kinds in {@link usagemonitor.core.WorkKinds} order. */
        private final int[][] pct;

        public Work(int[] h5, int[] wk, int[] day) {
            // The rows are cloned, so later changes to the caller's arrays do not reach this
            // block.
            this.pct = new int[][]{h5.clone(), wk.clone(), day.clone()};
        }

        public static Work of(WorkSplit split) {
            // The first three windows in Window's declaration order become the h5, wk and day
            // rows.
            WorkSplit.Window[] order = WorkSplit.Window.values();
            return new Work(
                    split.percents(order[0]), split.percents(order[1]), split.percents(order[2]));
        }

        /**
         * The row is picked by the window's ordinal, so Window's declaration order is what ties a
         * window to the h5, wk and day rows. A copy is returned so callers cannot change the
         * stored values.
         */
        public int[] percents(WorkSplit.Window window) {
            return pct[window.ordinal()].clone();
        }

        /**
         * Keys are written in the same h5, wk, day order that work() reads, with each percent
         * widened to long.
         */
        Map<String, Object> toMap() {
            Map<String, Object> out = new LinkedHashMap<>();
            String[] keys = {"h5", "wk", "day"};
            for (int window = 0; window < keys.length; window++) {
                List<Object> row = new ArrayList<>();
                for (int value : pct[window]) row.add((long) value);
                out.put(keys[window], row);
            }
            return out;
        }

        @Override
        public boolean equals(Object obj) {
            // Rows are compared by value with deepEquals, not by array identity.
            return obj instanceof Work w
                    && Arrays.deepEquals(w.pct, pct);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(pct);
        }
    }

    /** One account: its light, both limits and, when sent, its work split. */
    public static final class Account {
        /**
         * Decode requires it to pass the alias rule; the notify and view maps are keyed by it.
         */
        public final String alias;
        /** One of "g", "y", "r". */
        public final String light;
        public final Limit h5;
        public final Limit d7;
        /** The account's work split; null = none sent. */
        public final Work work;
        /** True when this account has no 5-hour limit; h5 is then {@link Limit#NO_DATA}. */
        public final boolean noH5;
        /** The label of the session whose context fill the account shows; null = none. */
        public final Integer ctx;

        /**
         * The public constructors always produce an unmarked account with no context meter; those
         * are set through withoutFiveHour and withContextMeter.
         */
        public Account(String alias, String light, Limit h5, Limit d7) {
            this(alias, light, h5, d7, null);
        }

        public Account(String alias, String light, Limit h5, Limit d7, Work work) {
            this(alias, light, h5, d7, work, false);
        }

        private Account(String alias, String light, Limit h5, Limit d7,
                        Work work, boolean noH5) {
            this(alias, light, h5, d7, work, noH5, null);
        }

        /**
         * All account construction ends here, so the mark and the stored 5-hour limit cannot
         * disagree.
         */
        private Account(String alias, String light, Limit h5, Limit d7,
                        Work work, boolean noH5, Integer ctx) {
            this.ctx = ctx;
            this.alias = alias;
            this.light = light;
            this.noH5 = noH5;
            // A marked account always stores NO_DATA for h5, whatever limit was passed.
            this.h5 = noH5 ? Limit.NO_DATA : h5;
            this.d7 = d7;
            this.work = work;
        }

        /** An account with no 5-hour limit. */
        public static Account withoutFiveHour(String alias, String light, Limit d7, Work work) {
            // NO_DATA is passed even though the constructor would force it anyway.
            return new Account(alias, light, Limit.NO_DATA, d7, work, true);
        }

        /** The same account without the no-5-hour mark. */
        Account plain() {
            // The 5-hour limit stays as stored, which is NO_DATA, and the context label is kept.
            return noH5 ? new Account(alias, light, h5, d7, work, false, ctx) : this;
        }

        Account withoutTrail() {
            // Both limits are cleared together; an account returns itself only when both trails
            // are already empty.
            return h5.trail.isEmpty() && d7.trail.isEmpty() ? this
                    : new Account(alias, light, h5.withTrail(List.of()), d7.withTrail(List.of()), work, noH5, ctx);
        }

        Account withoutActive() {
            return h5.active == null && d7.active == null ? this
                    : new Account(alias, light, h5.withActive(null), d7.withActive(null), work, noH5, ctx);
        }

        /**
         * Equal labels, including null with null, keep this instance. forPeer and decode rely on
         * that for their identity tests.
         */
        public Account withContextMeter(Integer sessionLabel) {
            return Objects.equals(sessionLabel, ctx) ? this : new Account(alias, light, h5, d7, work, noH5, sessionLabel);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Account a && a.alias.equals(alias)
                    && a.light.equals(light) && a.h5.equals(h5)
                    && a.d7.equals(d7) && Objects.equals(a.work, work) && a.noH5 == noH5 && Objects.equals(a.ctx, ctx);
        }

        @Override
        public int hashCode() {
            return Objects.hash(alias, light, h5, d7, work, noH5, ctx);
        }
    }

    /** One limit's reading. Without a percent there is no estimate, reading time,
     *  trail or active time. */
    public static final class Limit {
        /** The percent used, or null when unknown. */
        public final Double pct;
        /** Whether the percent is an estimate; never true without a percent. */
        public final boolean est;
        /** When the limit resets, or null. */
        public final Long resetsAt;
        /** When the percent was read, or null. */
        public final Long asOf;
        /** Earlier readings, oldest first. */
        public final List<Reading> trail;
        /** The active time, or null. */
        public final Long active;

        /**
         * No percent, no estimate and no reset time. A marked account's 5-hour limit is always
         * this instance.
         */
        public static final Limit NO_DATA = new Limit(null, false, null);

        public Limit(Double pct, boolean est, Long resetsAt) {
            this(pct, est, resetsAt, null);
        }

        public Limit(Double pct, boolean est, Long resetsAt, Long asOf) {
            this(pct, est, resetsAt, asOf, List.of());
        }

        private Limit(Double pct, boolean est, Long resetsAt, Long asOf, List<LinkPayload.Reading> trail) {
            this(pct, est, resetsAt, asOf, trail, null);
        }

        /**
         * Every Limit ends up here, so the no-percent rules hold for every instance built by this
         * class.
         */
        private Limit(Double pct, boolean est, Long resetsAt, Long asOf,
                      List<LinkPayload.Reading> trail, Long active) {
            // Without a percent, active, asOf and trail are dropped and est becomes false;
            // resetsAt is kept either way.
            this.active = pct == null ? null : active;
            this.pct = pct;
            this.est = pct != null && est;
            this.resetsAt = resetsAt;
            this.asOf = pct == null ? null : asOf;
            this.trail = pct == null ? List.of() : List.copyOf(trail);
        }

        public Limit withTrail(List<Reading> withTrail) {
            // A trail given to a limit with no percent is emptied by the constructor, so the
            // result may still equal the original.
            return withTrail.equals(trail) ? this : new Limit(pct, est, resetsAt, asOf, withTrail, active);
        }

        /**
         * Objects.equals lets withActive(null) on a limit without an active time return this.
         */
        public Limit withActive(Long newActive) {
            return Objects.equals(newActive, active) ? this
                    : new Limit(pct, est, resetsAt, asOf, trail, newActive);
        }

        /**
         * pct, est, resets and asof are always written, nulls included, because limit() requires
         * all four keys.
         */
        Map<String, Object> toMap() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("pct", pct);
            out.put("est", est);
            out.put("resets", resetsAt);
            out.put("asof", asOf);
            // Trail and active are written only when present; decode treats their absence as an
            // empty trail and no active time.
            if (!trail.isEmpty()) {
                List<Object> points = new ArrayList<>();
                for (Reading point : trail) points.add(List.of(point.at, point.pct));
                out.put("trail", points);
            }
            if (active != null) out.put("active", active);
            return out;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Limit l && Objects.equals(l.pct, pct)
                    && l.est == est && Objects.equals(l.resetsAt, resetsAt)
                    && Objects.equals(l.asOf, asOf) && l.trail.equals(trail)
                    && Objects.equals(l.active, active);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pct, est, resetsAt, asOf, trail, active);
        }
    }

    /** One earlier reading: its time and percent. */
    public record Reading(long at, double pct) {
    }

    /** One of the PC's sessions. */
    public static final class Session {
        /** Index of the account it ran under. */
        public final int acct;
        /** The session's label, 1-999. */
        public final int label;
        /** One of "g", "y", "r", "a", "o". */
        public final String status;
        /**
         * Nullable; decode bounds it from 0 to 100, below the limits' MAX_PCT.
         */
        public final Double pct;
        /**
         * The session's detail, or null when none was sent.
         */
        public final SessionDetail detail;
        /** When it started, or null. */
        public final Long started;
        /** When it ended, or null. */
        public final Long ended;
        /** Tokens used, or null. */
        public final Long tokens;
        /** The wait, or null. */
        public final Long wait;
        /** The context fill, or null. */
        public final ContextFill ctx;
        /** Its share of the week, or null. */
        public final Double weekShare;

        public Session(int acct, int label, String status, Double pct) {
            this(acct, label, status, pct, null);
        }

        public Session(int acct, int label, String status, Double pct, SessionDetail detail) {
            this(acct, label, status, pct, detail, null, null);
        }

        public Session(int acct, int label, String status, Double pct,
                       SessionDetail detail, Long started, Long ended) {
            this(acct, label, status, pct, detail, started, ended, null);
        }

        public Session(int acct, int label, String status, Double pct,
                       SessionDetail detail, Long started, Long ended, Long tokens) {
            this(acct, label, status, pct, detail, started, ended, tokens, null);
        }

        public Session(int acct, int label, String status, Double pct,
                       SessionDetail detail, Long started, Long ended, Long tokens, Long wait) {
            this(acct, label, status, pct, detail, started, ended, tokens, wait, null, null);
        }

        /**
         * The only constructor that takes a context fill and a week share. The public constructors
         * leave both null; withContext and withWeekShare set them.
         */
        private Session(int acct, int label, String status, Double pct,
                        SessionDetail detail, Long started, Long ended, Long tokens, Long wait,
                        ContextFill ctx, Double weekShare) {
            this.weekShare = weekShare;
            this.ctx = ctx;
            this.wait = wait;
            this.tokens = tokens;
            this.started = started;
            this.ended = ended;
            this.acct = acct;
            this.label = label;
            this.status = status;
            this.pct = pct;
            this.detail = detail;
        }

        /**
         * Returns this when there is no detail; otherwise every other field is carried over
         * unchanged.
         */
        public Session withBriefDetail() {
            return detail == null ? this
                    : new Session(acct, label, status, pct, detail.brief(), started, ended, tokens, wait, ctx, weekShare);
        }

        public Session withoutDetail() {
            return detail == null ? this
                    : new Session(acct, label, status, pct, null, started, ended, tokens, wait, ctx, weekShare);
        }

        /** The detail without its spend; returns this when there is none. */
        public Session withoutSpent() {
            return detail == null || detail.spent == null ? this
                    : new Session(acct, label, status, pct, detail.withSpent(null), started, ended, tokens, wait, ctx, weekShare);
        }

        /** The spend with drills by day; returns this when nothing changes. */
        public Session withDrillByDay(ZoneId zone) {
            // A session without a detail or spend is returned as is, and so is one whose spend
            // returns itself from withDrillsByDay.
            if (detail == null || detail.spent == null) return this;
            TokenBreakdown drilled = detail.spent.withDrillsByDay(zone);
            return drilled == detail.spent ? this
                    : new Session(acct, label, status, pct, detail.withSpent(drilled), started, ended, tokens, wait, ctx, weekShare);
        }

        /** The spend without drills; returns this when there are none. */
        public Session withoutDrill() {
            // Checked before building, so a session without drills is returned as the same
            // instance; callers compare by reference.
            return detail == null || detail.spent == null || !detail.spent.hasDrills() ? this
                    : new Session(acct, label, status, pct, detail.withSpent(detail.spent.withoutDrills()), started, ended, tokens, wait, ctx, weekShare);
        }

        /**
         * Only the wait is cleared; the detail, context fill and week share are kept.
         */
        public Session withoutWait() {
            return wait == null ? this
                    : new Session(acct, label, status, pct, detail, started, ended, tokens, null, ctx, weekShare);
        }

        /**
         * Equal fills keep this instance, which decode relies on when no "ctx" key is present.
         */
        public Session withContext(ContextFill fill) {
            return Objects.equals(fill, ctx) ? this
                    : new Session(acct, label, status, pct, detail, started, ended, tokens, wait, fill, weekShare);
        }

        public Session withWeekShare(Double share) {
            return Objects.equals(share, weekShare) ? this
                    : new Session(acct, label, status, pct, detail, started, ended, tokens, wait, ctx, share);
        }

        /**
         * All eleven fields take part, so two sessions differing only in week share or wait are
         * not equal.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Session s && s.acct == acct
                    && s.label == label && s.status.equals(status)
                    && Objects.equals(s.pct, pct)
                    && Objects.equals(s.detail, detail) && Objects.equals(s.started, started)
                    && Objects.equals(s.ended, ended) && Objects.equals(s.tokens, tokens) && Objects.equals(s.wait, wait) && Objects.equals(s.ctx, ctx)
                    && Objects.equals(s.weekShare, weekShare);
        }

        @Override
        public int hashCode() {
            return Objects.hash(acct, label, status, pct, detail, started, ended, tokens, wait, ctx, weekShare);
        }
    }
}
