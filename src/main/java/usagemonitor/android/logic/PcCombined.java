package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongFunction;

import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.LinkPayload;

/**
 * The paired PCs' readings combined into one payload, with every session pointed at the combined
 * row of its account.
 */
public final class PcCombined {

    /** What one card shows, already decided between PCs. */
    public final LinkPayload payload;

    /** Per row, which account it is and which windows back it. */
    public final List<PcMerge.Shown> shown;

    /** Per session, the name of the PC it belongs to. */
    public final List<String> sessionPcs;

    /** Per session, the desktop id of its PC: {@link #sessionPcs} is display text and can collide. */
    public final List<String> sessionPcIds;

    /** The newest reading time among the PCs. */
    public final long atMillis;

    /** The PCs with a reading that are not in the set passed to {@link #of}, with that reading's time. */
    public final List<Old> old;

    /** One PC's reading, as old as the phone last talked to it. */
    public record Old(String pc, long at) {}

    /** Only built by {@link #of}. */
    private PcCombined(LinkPayload payload, List<PcMerge.Shown> shown, List<String> sessionPcs,
                       List<String> sessionPcIds, long atMillis, List<Old> old,
                       List<PhoneState.Pc> pcs) {
        this.payload = payload;
        this.shown = List.copyOf(shown);
        this.sessionPcs = List.copyOf(sessionPcs);
        this.sessionPcIds = List.copyOf(sessionPcIds);
        this.atMillis = atMillis;
        this.old = List.copyOf(old);
        this.pcs = List.copyOf(pcs);
    }

    /** The paired PCs, kept for naming PCs and reading their own numbers. */
    private final List<PhoneState.Pc> pcs;

    /**
     * Combines the paired PCs' last readings. PCs without a reading are skipped; each session is
     * remapped onto the row of its account.
     *
     * @param known      desktop ids whose reading counts as current; every other PC with a reading
     *                   is listed in {@link #old}
     */
    public static PcCombined of(List<PhoneState.Pc> pcs, PcMerge.Joins joins, Set<String> known) {
        // Each row lists the places backing it, as a PC index and an account index. rowOf maps
        // each place back to its row. If a place were listed under two rows, the later row wins.
        List<PcMerge.Shown> shown = PcMerge.accounts(pcs, joins);
        Map<PcMerge.Place, Integer> rowOf = new LinkedHashMap<>();
        List<LinkPayload.Account> accounts = new ArrayList<>();
        for (int r = 0; r < shown.size(); r++) {
            accounts.add(shown.get(r).account);
            for (PcMerge.Place p : shown.get(r).places) rowOf.put(p, r);
        }

        List<LinkPayload.Session> sessions = new ArrayList<>();
        List<String> sessionPcs = new ArrayList<>();
        List<String> sessionPcIds = new ArrayList<>();
        List<Old> old = new ArrayList<>();
        // Stays 0 when no PC has a reading.
        long atMillis = 0;
        // The index counts every PC, including ones skipped below, so it matches the PC index used
        // in places.
        for (int i = 0; i < pcs.size(); i++) {
            PhoneState.Pc pc = pcs.get(i);
            // A PC without a reading adds no time, no old entry and no sessions.
            if (pc.last == null) continue;
            atMillis = Math.max(atMillis, pc.lastAtMillis);
            // A PC absent from known is still combined; it is only reported as old.
            if (!known.contains(pc.pairing.desktopId())) old.add(new Old(pc.name(), pc.lastAtMillis));
            for (LinkPayload.Session s : pc.last.sessions) {
                Integer row = rowOf.get(new PcMerge.Place(i, s.acct));
                // Sessions whose account has no row are left out.
                if (row != null) {
                    // These three lists stay parallel, with one entry per kept session.
                    sessions.add(pointedAt(s, row));
                    sessionPcs.add(pc.name());
                    sessionPcIds.add(pc.pairing.desktopId());
                }
            }
        }

        // Notify and view settings come from the first PC's payload, not blended across PCs.
        LinkPayload head = pcs.isEmpty() ? null : pcs.get(0).last;
        // Only the first PC is consulted. If it has no reading, notify and view are null even when
        // other PCs have one.
        LinkPayload payload = new LinkPayload(atMillis, accounts, sessions,
                head == null ? null : head.notify, head == null ? null : head.view,
                null, List.of(), null);
        return new PcCombined(payload, shown, sessionPcs, sessionPcIds, atMillis, old, pcs);
    }

    /** The same session pointing at the given row; everything else about it is kept. */
    static LinkPayload.Session pointedAt(LinkPayload.Session s, int row) {
        // The same instance comes back when the session already points at the row.
        if (s.acct == row) return s;
        // Context and week share are carried over separately, since the constructor does not take
        // them.
        return new LinkPayload.Session(row, s.label, s.status, s.pct, s.detail, s.started, s.ended,
                s.tokens, s.wait).withContext(s.ctx).withWeekShare(s.weekShare);
    }

    /**
     * The sentence about old readings: one age when they all share it, otherwise each PC with its
     * own age. Empty when nothing is old.
     */
    public String partial(java.util.function.LongFunction<String> ageAgo) {
        List<String> ago = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Old o : old) { ago.add(ageAgo.apply(o.at)); names.add(o.pc); }
        if (ago.isEmpty()) return "";
        // Ages are compared as formatted text, not as times. Two PCs whose ages both read the same
        // text share one age in the sentence.
        return new HashSet<>(ago).size() == 1
                ? MultiPc.partial(ago.get(0))
                : MultiPc.partial(ago, names);
    }

    /**
     * Which PC to name in a notification's suffix for an alert row, or null for no suffix. A PC is
     * named only when some PC's reading of the same account differs from the one the row uses.
     */
    public String alertPc(int row, boolean h5) {
        if (row < 0 || row >= shown.size()) return null;
        PcMerge.Shown s = shown.get(row);
        PcMerge.Place at = h5 ? s.h5Place : s.d7Place;
        // The PC behind the chosen place must have a reading, because its last payload is read
        // directly.
        Double want = pct(pcs.get(at.pc()).last.accounts.get(at.account()), h5);
        boolean differs = false;
        for (PhoneState.Pc pc : pcs) {
            if (pc.last == null) continue;
            for (LinkPayload.Account a : pc.last.accounts)
                if (a.alias.equals(s.account.alias) && !Objects.equals(pct(a, h5), want)) differs = true;
        }
        return differs ? pcs.get(at.pc()).pairing.label : null;
    }

    /**
     * The shared contract the UI elements use: an alert's PC (none if they agree), a session's PC
     * id, and a name for an id. Session PCs and names are only given with more than one PC.
     */
    public PhoneAlerts.PcNamer namer() {
        // Decided once from the PC count. With a single PC, session PCs and PC names always come
        // back null.
        boolean several = pcs.size() > 1;
        return new PhoneAlerts.PcNamer() {
            @Override public String pc(int row, boolean h5) { return alertPc(row, h5); }
            @Override public String sessionPc(int session) {
                return several && session >= 0 && session < sessionPcIds.size()
                        ? sessionPcIds.get(session) : null;
            }
            @Override public String pcName(String id) {
                for (PhoneState.Pc pc : pcs)
                    if (several && pc.pairing.desktopId().equals(id)) return pc.name();
                return null;
            }
        };
    }

    private static Double pct(LinkPayload.Account a, boolean h5) {
        // The five-hour limit counts as missing whenever noH5 is set.
        LinkPayload.Limit l = h5 ? (a.noH5 ? null : a.h5) : a.d7;
        return l == null ? null : l.pct;
    }

    /**
     * Each PC's share of one joined row's spend over its last 24 hourly history entries, keyed by
     * member ref. An empty map means no share to show: the row is not joined, a PC has no history,
     * or nothing was spent.
     */
    public Map<PcMerge.Ref, Double> shares(int row) {
        if (row < 0 || row >= shown.size() || !shown.get(row).joined()) return Map.of();
        PcMerge.Shown s = shown.get(row);
        // sum runs parallel to places, and members is read with the same index.
        long[] sum = new long[s.places.size()];
        long total = 0;
        for (int i = 0; i < sum.length; i++) {
            PcMerge.Place p = s.places.get(i);
            HistoryNumbers h = pcs.get(p.pc()).last.history;
            // One member without history empties the whole result.
            if (h == null) return Map.of();
            List<Long> hours = h.accounts.get(p.account()).hours;
            // Only the last 24 entries are summed, or all of them when there are fewer.
            for (long v : hours.subList(Math.max(0, hours.size() - 24), hours.size())) sum[i] += v;
            total += sum[i];
        }
        // Guards the division. An all-zero spend yields no shares.
        if (total <= 0) return Map.of();
        Map<PcMerge.Ref, Double> out = new LinkedHashMap<>();
        // For example, sums of 30 and 10 give 75.0 and 25.0.
        for (int i = 0; i < sum.length; i++) out.put(s.members.get(i), 100.0 * sum[i] / total);
        return out;
    }
}
