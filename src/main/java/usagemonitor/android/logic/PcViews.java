package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

import usagemonitor.core.payload.LinkPayload;

/** The phone's decisions about what to show and where, kept out of the activity so they can be tested without a device; nothing in here touches the screen or the network. */
public final class PcViews {

    private PcViews() {}

   /** The label offering to pair another PC. */
    public static final String PAIR_ANOTHER = "Pair another PC";

 /** The numbers the sections show and when they were seen: the combined view when combining is on with two or more PCs, the plain saved payload otherwise. */
    public record Numbers(LinkPayload payload, long atMillis, PcCombined combined) {}

    public static Numbers numbers(PhoneState state, Set<String> connected, boolean combine, String tabPc) {
        List<PhoneState.Pc> pcs = state.pcs();
        // A PC tab applies only when combining with two or more PCs; an unknown tabPc falls
        // through to the combined numbers. A PC with nothing received gives a null payload and 0.
        if (combine && tabPc != null && pcs.size() >= 2)
            for (PhoneState.Pc p : pcs)
                if (p.pairing.desktopId().equals(tabPc))
                    return new Numbers(p.last, p.last == null ? 0 : p.lastAtMillis, null);
        return numbers(state, connected, combine);
    }

    /** Whether details are shared for the numbers on show; on the combined view, for the PC of the given session index. Null when unknown. */
    public static Boolean detailsShared(PhoneState state, Numbers numbers, int sessionIndex) {
        // Off the combined view the flag comes from the payload on show; with no payload it is
        // null.
        if (numbers.combined() == null)
            return numbers.payload() == null ? null : numbers.payload().detailsShared;
        List<?> sessionPcIds = numbers.combined().sessionPcIds;
        // An index outside the session list, or a PC no longer stored, gives null.
        if (sessionIndex < 0 || sessionIndex >= sessionPcIds.size()) return null;
        for (PhoneState.Pc pc : state.pcs())
            if (pc.pairing.desktopId().equals(sessionPcIds.get(sessionIndex)))
                return pc.last == null ? null : pc.last.detailsShared;
        return null;
    }

    /** The notice's PC line: on the combined view, the PC behind the fullest dial, with how many PCs are paired and connected. Null with no PCs. */
    public static String noticePc(PhoneState state, Set<String> connected, boolean combine, long now) {
        List<PhoneState.Pc> pcs = state.pcs();
        if (pcs.isEmpty()) return null;
        PhoneState.Pc pc = pcs.get(0);
        // Without combining, or with one PC, the first PC is named, with counts of 1 and 1.
        if (!combine || pcs.size() < 2)
            return NoticeWords.pcLine(pc.name(), connected.contains(pc.pairing.desktopId()), 1, 1);
        PcCombined c = numbers(state, connected, true).combined();
        PhoneView view = PhoneView.of(PhoneView.Conn.CONNECTED, c.payload, c.atMillis, now);
        if (!view.accounts.isEmpty()) {
            PhoneView.AccountRow fullest = Glance.fullest(view);
            // The fullest row is found by identity. view.accounts and c.shown must stay in the
            // same card order for i to pick the matching Shown.
            for (int i = 0; i < view.accounts.size(); i++) {
                if (view.accounts.get(i) != fullest) continue;
                PcMerge.Shown shown = c.shown.get(i);
                // A weekly dial line names the d7 source, any other the h5 one. Place.pc indexes
                // this same pcs list.
                PcMerge.Place place = fullest.dialLine() == fullest.weekly ? shown.d7Place : shown.h5Place;
                if (place != null) pc = pcs.get(place.pc());
            }
        }
        int connectedCount = 0;
        for (PhoneState.Pc p : pcs)
            if (connected.contains(p.pairing.desktopId())) connectedCount++;
        return NoticeWords.pcLine(pc.name(), connected.contains(pc.pairing.desktopId()), pcs.size(), connectedCount);
    }

    public static Numbers numbers(PhoneState state, Set<String> connected, boolean combine) {
        List<PhoneState.Pc> pcs = state.pcs();
        if (combine && pcs.size() >= 2) {
            PcCombined c = PcCombined.of(pcs, state.joins, connected);
            // atMillis 0 means no PC has sent numbers. The payload is then null while the combined
            // view is still returned, so callers check the payload first.
            return c.atMillis == 0 ? new Numbers(null, 0, c)
                    : new Numbers(c.payload, c.atMillis, c);
        }
        return new Numbers(state.last, state.last == null ? 0 : state.lastAtMillis, null);
    }

   /** The dial keys of the numbers on show, one per displayed account in card order: on the combined view a card keys by its members' PC/alias pairs joined with "+", otherwise each account by its alias. Empty when nothing is shown. */
    public static List<String> dialKeys(PhoneState state, Set<String> connected, boolean combine) {
        Numbers n = numbers(state, connected, combine);
        List<String> out = new ArrayList<>();
        if (n.payload() == null) return out;
        if (n.combined() == null) {
            for (LinkPayload.Account a : n.payload().accounts) out.add(a.alias);
            return out;
        }
        for (PcMerge.Shown s : n.combined().shown) {
            StringBuilder key = new StringBuilder();
            for (PcMerge.Ref r : s.members)
                key.append(key.length() == 0 ? "" : "+").append(r.pc()).append('/').append(r.alias());
            out.add(key.toString());
        }
        return out;
    }

  /** The short labels for the dial tabs, one per displayed account in card order: an unjoined account whose alias appears on more than one card carries its PC's label so the tabs stay distinguishable; the rest stay as their alias. Falls back to the dial keys when no combined numbers are on show. */
   public static List<String> dialLabels(PhoneState state, Set<String> connected, boolean combine) {
        Numbers n = numbers(state, connected, combine);
        List<String> out = new ArrayList<>();
        if (n.payload() == null) return out;
        // Uncombined labels are the aliases, the same as the keys.
        if (n.combined() == null) return dialKeys(state, connected, combine);
        Map<String, String> pcName = new HashMap<>();
        // Labels come from pairing.label, not pc.name().
        for (PhoneState.Pc pc : state.pcs()) pcName.put(pc.pairing.desktopId(), pc.pairing.label);
        Map<String, Integer> nameCount = new HashMap<>();
        for (PcMerge.Shown s : n.combined().shown) nameCount.merge(s.account.alias, 1, Integer::sum);
        for (PcMerge.Shown s : n.combined().shown) {
            String alias = s.account.alias;
            // Only unjoined cards are relabelled. With an unjoined "main" on PC A beside a joined
            // "main" card, the first carries A's label and the joined card stays "main".
            boolean clash = s.members.size() == 1 && nameCount.get(alias) > 1;
            out.add(clash ? MultiPc.onPc(alias, pcName.get(s.members.get(0).pc())) : alias);
        }
        return out;
    }

   /** The PC list rows in pairing order: the connected flag and the "last loaded" stamp (0 when nothing has ever arrived from that PC). */
    public record Row(String pcId, String name, boolean connected, long lastAt) {}

    public static List<Row> rows(PhoneState state, Set<String> connected) {
        List<Row> out = new ArrayList<>();
        for (PhoneState.Pc pc : state.pcs()) {
            String pcId = pc.pairing.desktopId();
            out.add(new Row(pcId, pc.name(), connected.contains(pcId),
                    pc.last == null ? 0 : pc.lastAtMillis));
        }
        return out;
    }

    /** The join questions to show — none when combining is off. */
    public static List<PcMerge.Suggestion> suggestions(PhoneState state, boolean combine) {
        return combine ? PcMerge.suggestions(state.pcs(), state.joins) : List.of();
    }

  /** The line naming where a joined account's reading came from, or null when the card is not that joined account or there is no source to name. The age formatter is passed in. */
   public static String newest(PcCombined combined, int cardIndex, String alias, boolean h5,
                                LongFunction<String> age) {
        PcMerge.Shown s = joined(combined, cardIndex, alias);
        // Null when that limit has no named source.
        if (s == null || (h5 ? s.h5From : s.d7From) == null) return null;
        return s.newest(h5, age.apply(h5 ? s.h5At : s.d7At));
    }

    /** The joining behind an account's card, or null when the card is not a joined account with this alias. */
    public static PcMerge.Shown joined(PcCombined combined, int cardIndex, String alias) {
        if (combined == null || cardIndex < 0 || cardIndex >= combined.shown.size()) return null;
        PcMerge.Shown s = combined.shown.get(cardIndex);
        // An index now holding another alias, or a single-PC card, gives null.
        if (!s.joined() || !s.account.alias.equals(alias)) return null;
        return s;
    }

    /** A state with each member of this joined card split out and kept apart. */
    public static PhoneState split(PhoneState state, PcMerge.Shown shown) {
        PcMerge.Joins joins = state.joins;
        // Splitting every member in turn leaves each pair apart. For {A, B, C}: splitting A
        // records A–B and A–C and leaves {B, C}; splitting B records B–C and drops the last group;
        // splitting C changes nothing.
        for (PcMerge.Ref r : shown.members) joins = joins.split(r);
        return state.withJoins(joins);
    }

  /** The dashboard's page choices — "All PCs" plus a page per PC, but only when combining is on and there is more than one PC. {@code pcId} null means the combined page. */
    public record Choice(String name, String pcId) {}

    public static List<Choice> overviewChoices(PhoneState state, boolean combine) {
        List<PhoneState.Pc> pcs = state.pcs();
        List<Choice> out = new ArrayList<>();
        // An empty list means no page picker.
        if (!combine || pcs.size() < 2) return out;
        out.add(new Choice("All PCs", null));
        for (PhoneState.Pc pc : pcs)
            out.add(new Choice(pc.name(), pc.pairing.desktopId()));
        return out;
    }

   /** The share line for a PC's account that is part of a joined card, or null when there is none to tell. */
    public static String shareLine(PcCombined combined, String pcId, String alias) {
        if (combined == null || pcId == null) return null;
        PcMerge.Ref r = new PcMerge.Ref(pcId, alias);
        for (int i = 0; i < combined.shown.size(); i++) {
            PcMerge.Shown card = combined.shown.get(i);
            if (!card.joined() || !card.members.contains(r)) continue;
          // Shares are looked up by ref; a member with no share entry gives null.
          Double share = combined.shares(i).get(r);
            return share == null ? null : "This PC's share · " + percent(share);
        }
        return null;
    }

 /** A share as a whole percent, with "<1%" for a share above zero but below one. */
    static String percent(double share) {
        // The share is in percent points, not a fraction: 0.4 gives "<1%", 0 gives "0%", and 99.6
        // gives "100%".
        return share > 0 && share < 1 ? "<1%" : Math.round(share) + "%";
    }

   /** Whether pairing another PC is offered in this state. */
    public static boolean offerAnother(PhoneState state, boolean allowed) {
        return state.canPairAnother(allowed);
    }

}
