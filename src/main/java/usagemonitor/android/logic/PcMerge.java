package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import usagemonitor.core.payload.LinkPayload;

/** Merges the accounts reported by several PCs into the accounts to show. The same alias on two PCs is joined only when the user agreed to it ({@link Joins}); a plausible pair is put to the user as a {@link Suggestion}, and an alias that appears more than once on one PC is never joined.
*/
public final class PcMerge {

    /** An account on one PC — what the merge works over and what it names when it asks. */
    public record Ref(String pc, String alias) {
        /**
         * Both parts are required. The record compares by value, so the same alias on two PCs
         * gives two different refs.
         */
        public Ref { Objects.requireNonNull(pc); Objects.requireNonNull(alias); }
    }

  /** One account to show — the numbers the user sees (the newest reading wins; a hidden limit is none), plus where each part of them came from. */
    public static final class Shown {
        public final List<Ref> members;
        public final LinkPayload.Account account;
        public final String h5From, d7From;
        public final long h5At, d7At;

        /** Where each member sits in the phone's store, in member order. */
        final List<Place> places;
        /**
         * The copies the shown h5 and d7 readings came from. Place.pc indexes the PC list the
         * merge was run over, in parallel with places for members.
         */
        final Place h5Place, d7Place;
        Shown(List<Ref> members, List<Place> places, LinkPayload.Account account,
              String h5From, long h5At, String d7From, long d7At,
              Place h5Place, Place d7Place) {
            this.members = List.copyOf(members);
            this.places = List.copyOf(places);
            this.h5Place = h5Place; this.d7Place = d7Place;
            this.account = account; this.h5From = h5From; this.h5At = h5At;
            this.d7From = d7From; this.d7At = d7At;
        }

        /** Whether this is one account seen from several PCs. */
        public boolean joined() { return members.size() > 1; }

 /** The line telling which PC a limit's shown reading came from. */
        public String newest(boolean five, String age) {
            return MultiPc.newest(five ? h5From : d7From, age);
        }

    }

  /**
   * One account of one PC's last payload. copyAt is that PC's lastAtMillis, which stands in when a
   * limit has no asOf of its own.
   */
  private record Entry(Ref ref, String pcName, long copyAt, LinkPayload copy,
                         LinkPayload.Account account, Place place) {}

  /** Where an account sits in the phone's store of PCs: the PC's index and the account's index within its payload. */
    record Place(int pc, int account) {}

    private PcMerge() {}

    /**
     * Entries come in PC order, then account order within each payload; that order decides the
     * cluster seeds and so the card order.
     */
    private static List<Entry> entries(List<PhoneState.Pc> pcs) {
        List<Entry> out = new ArrayList<>();
        for (int pc = 0; pc < pcs.size(); pc++) {
            PhoneState.Pc stored = pcs.get(pc);
            // A PC with no payload adds no entries but still uses up its index, so Place.pc stays
            // an index into pcs.
            if (stored.last == null) continue;
            for (int a = 0; a < stored.last.accounts.size(); a++)
                out.add(new Entry(new Ref(stored.pairing.desktopId(), stored.last.accounts.get(a).alias), stored.name(),
                        stored.lastAtMillis, stored.last, stored.last.accounts.get(a), new Place(pc, a)));
        }
        return out;
    }

    /**
     * How often each ref occurs. Above one means one PC reports the alias more than once, and such
     * a ref is never joined or suggested.
     */
    private static Map<Ref, Integer> counts(List<Entry> entries) {
        Map<Ref, Integer> out = new HashMap<>();
        for (Entry e : entries) out.merge(e.ref, 1, Integer::sum);
        return out;
    }

 /** The clusters the store falls into: one entry standing alone, or the ones joined to each other by the grouping. */
    private static List<List<Entry>> clusters(List<Entry> entries, Joins joins) {
        Map<Ref, Integer> counts = counts(entries);
        List<List<Entry>> out = new ArrayList<>();
        // Membership is by identity, not record equality, so marking an entry used never compares
        // whole payloads.
        Set<Entry> used = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entry seed : entries) {
            if (used.contains(seed)) continue;
            List<Entry> cluster = new ArrayList<>();
            // An ungrouped ref gets a group of just itself, so its cluster is the seed alone.
            Set<Ref> group = joins.groupOf(seed.ref);
            for (Entry e : entries) {
                if (used.contains(e)) continue;
                // The seed always starts its cluster. Others join only when both refs are unique
                // in the store and the other ref is in the seed's group, so a seed with a repeated
                // alias stays alone even if a stored group names it.
                if (e == seed || counts.get(seed.ref) == 1 && counts.get(e.ref) == 1
                        && group.contains(e.ref)) { cluster.add(e); used.add(e); }
            }
            out.add(cluster);
        }
        return out;
    }

 /** The accounts to show — one card even when one account runs on several PCs, built only from copies the user agreed belong together. */
    public static List<Shown> accounts(List<PhoneState.Pc> pcs, Joins joins) {
        List<Shown> shown = new ArrayList<>();
        // One card per cluster, in the order of the clusters' first entries.
        for (List<Entry> cluster : clusters(entries(pcs), joins)) shown.add(shown(cluster));
        return shown;
    }

 /** Pairings to put to the user: two clusters under the same alias whose accounts are seen once each, on different PCs, and not kept apart — plausibly one account, but it cannot be told for certain, so it is asked rather than joined silently. */
    public static List<Suggestion> suggestions(List<PhoneState.Pc> pcs, Joins joins) {
        List<Entry> entries = entries(pcs);
        Map<Ref, Integer> counts = counts(entries);
        List<List<Entry>> clusters = clusters(entries, joins);
        List<Suggestion> out = new ArrayList<>();
        // Each unordered pair of clusters is checked once. Three PCs each showing "main" unjoined
        // give three suggestions.
        for (int i = 0; i < clusters.size(); i++)
            for (int j = i + 1; j < clusters.size(); j++) {
                List<Entry> a = clusters.get(i), b = clusters.get(j);
                if (askable(a, b, counts, joins))
                    out.add(new Suggestion(a.get(0).ref, a.get(0).pcName, b.get(0).ref, b.get(0).pcName));
            }
        return out;
    }

    private static boolean askable(List<Entry> a, List<Entry> b, Map<Ref, Integer> counts, Joins joins) {
        // Clusters are compared by their first entries' aliases only.
        if (!a.get(0).ref.alias.equals(b.get(0).ref.alias)) return false;
        for (Entry x : a) for (Entry y : b) {
          // One repeated alias on either side rules the whole pair out, as it does in clusters().
          if (counts.get(x.ref) > 1 || counts.get(y.ref) > 1) return false;
            if (x.ref.pc.equals(y.ref.pc)) return false;
            // A single kept-apart pair between the two clusters stops the question.
            if (joins.keptApart(x.ref, y.ref)) return false;
        }
        return true;
    }

 /** Two accounts the phone suspects are one, asked about by name through MultiPc.sameAccountBody. */
    public static final class Suggestion {
        public final Ref a, b;
        public final String aPc, bPc;
        Suggestion(Ref a, String aPc, Ref b, String bPc) {
            this.a = a; this.b = b; this.aPc = aPc; this.bPc = bPc;
        }
        /** The question to put to the user, naming both accounts and their PCs. */
        public String body() {
            return MultiPc.sameAccountBody(a.alias, aPc, b.alias, bPc);
        }
    }

    /** The user's answers: which accounts are one and the same, and which are kept apart. */
    public static final class Joins {
        /**
         * The empty answer set; fromJson returns this very instance when nothing usable is stored.
         */
        public static final Joins NONE = new Joins(Set.of(), Set.of());

   /** the components of the agreed-on grouping — size > 1, accounts that belong together */
        private final Set<Set<Ref>> groups;
     /** pairs of accounts the user said are different accounts */
        private final Set<Set<Ref>> apart;

        private Joins(Set<Set<Ref>> groups, Set<Set<Ref>> apart) {
           // Every Joins goes through copy, so no group or apart pair ever holds fewer than two
           // refs. split() and without() rely on this to drop groups shrunk to one.
           this.groups = copy(groups);
            this.apart = copy(apart);
        }

        private static Set<Set<Ref>> copy(Set<Set<Ref>> sets) {
            Set<Set<Ref>> out = new LinkedHashSet<>();
            for (Set<Ref> s : sets) if (s.size() > 1) out.add(Set.copyOf(s));   /* a group of one is no group */
            // The result is immutable and Set.copyOf keeps no iteration order, so group order in
            // toJson is unspecified.
            return Set.copyOf(out);
        }

        /** the accounts this account is, by agreement, one and the same with */
        Set<Ref> groupOf(Ref ref) {
            // The first group holding ref wins; groups built through join and split never overlap.
            for (Set<Ref> g : groups) if (g.contains(ref)) return g;
            return Set.of(ref);
        }

 /** Whether the user has said these two are different accounts that merely share a name. */
        boolean keptApart(Ref a, Ref b) { return apart.contains(Set.of(a, b)); }

 /** Joining unites whole groups, and joins nothing unless every account in the result has the same alias and sits on a different PC. */
        public Joins join(Ref a, Ref b) {
            // The union of both whole groups: joining pulls in everything already joined with
            // either side.
            Set<Ref> all = new LinkedHashSet<>(groupOf(a));
            all.addAll(groupOf(b));
            if (all.size() < 2) return this;                       /* already one account */
            Set<String> pcs = new HashSet<>();
            // Every member must share a's alias and sit on its own PC; one clash returns this
            // unchanged. Joining (A,"main") with the group {(B,"main"),(C,"main")} gives all
            // three, while with (B,"work") nothing changes.
            for (Ref r : all) if (!r.alias.equals(a.alias) || !pcs.add(r.pc)) return this;
            Set<Set<Ref>> groups = new LinkedHashSet<>(this.groups);
            // For an ungrouped ref this removes nothing, since a set of one is never stored.
            groups.remove(groupOf(a));
            groups.remove(groupOf(b));
            groups.add(all);
            Set<Set<Ref>> apart = new LinkedHashSet<>(this.apart);
            apart.removeIf(p -> all.containsAll(p));                 /* no longer two of its own merged accounts */
            return new Joins(groups, apart);
        }

        /** Telling two accounts apart splits the second out of a group they share, and records the pair as apart. */
        public Joins keepApart(Ref a, Ref b) {
            // Set.of(a, b) below throws on equal elements, so a pair with itself is refused here.
            if (a.equals(b)) return this;
            // Only b leaves the group. a stays with the remaining members, and split records b
            // apart from each of them.
            Joins j = groupOf(a).contains(b) ? split(b) : this;
            Set<Set<Ref>> apart = new LinkedHashSet<>(j.apart);
            apart.add(Set.of(a, b));
            return new Joins(j.groups, apart);
        }

        /** Takes an account out of its group, keeping it apart from the rest of that group. */
        public Joins split(Ref ref) {
            Set<Ref> group = groupOf(ref);
            // An ungrouped ref has a group of one, so there is nothing to split.
            if (group.size() < 2) return this;
            Set<Set<Ref>> groups = new LinkedHashSet<>(this.groups);
            groups.remove(group);
            Set<Ref> rest = new LinkedHashSet<>(group);
            rest.remove(ref);
            // A rest of one is dropped by the constructor: splitting B from {A, B} leaves no
            // group, only the pair A–B kept apart.
            groups.add(rest);
            Set<Set<Ref>> apart = new LinkedHashSet<>(this.apart);
            for (Ref r : rest) apart.add(Set.of(ref, r));          /* two accounts are not one */
            return new Joins(groups, apart);
        }

 /** A PC forgotten takes its accounts with it, out of both the groups and the pairs kept apart. */
        public Joins without(String pcId) {
            Set<Set<Ref>> groups = new LinkedHashSet<>();
            for (Set<Ref> g : this.groups) {
                // A group shrunk to one ref is dropped by the constructor.
                Set<Ref> kept = new LinkedHashSet<>(g); kept.removeIf(r -> r.pc().equals(pcId));
                groups.add(kept);
            }
            Set<Set<Ref>> apart = new LinkedHashSet<>(this.apart);
            apart.removeIf(p -> p.stream().anyMatch(r -> r.pc().equals(pcId)));
            Joins rest = new Joins(groups, apart);
            // The same instance comes back when the PC appeared nowhere.
            return rest.equals(this) ? this : rest;
        }

     public Object toJson() {
          Map<String, Object> out = new LinkedHashMap<>();
           out.put("joined", lists(groups));
            out.put("apart", lists(apart));
            return out;
        }
        /**
         * Each ref is written as a two-element list [pc, alias], the shape sets() reads back.
         */
        private static List<Object> lists(Set<Set<Ref>> all) {
          List<Object> out = new ArrayList<>();
            for (Set<Ref> group : all) {
                List<Object> g = new ArrayList<>();
                for (Ref r : group) g.add(List.of(r.pc, r.alias));
               out.add(g);
            }
            return out;
        }

     public static Joins fromJson(Object value) {
            // Anything but a map yields NONE.
            if (!(value instanceof Map<?, ?> m)) return NONE;
            Object raw = m.get("joined");
          Joins joins = new Joins(sets(raw), sets(m.get("apart")));
            // An empty result comes back as the shared NONE instance.
            return joins.equals(NONE) ? NONE : joins;
        }
        private static Set<Set<Ref>> sets(Object raw) {
            Set<Set<Ref>> out = new LinkedHashSet<>();
            // A missing or non-list field reads as empty.
            if (!(raw instanceof List<?> all)) return out;
            for (Object one : all) {
                Set<Ref> group = new LinkedHashSet<>();
                // Members that are not two strings are skipped; groups left with fewer than two
                // refs are then dropped by the constructor.
                if (one instanceof List<?> members)
                    for (Object m : members)
                        if (m instanceof List<?> p && p.size() == 2
                                && p.get(0) instanceof String pc && p.get(1) instanceof String alias)
                            group.add(new Ref(pc, alias));
                out.add(group);
            }
            return out;
        }


     @Override public boolean equals(Object o) {
            return o instanceof Joins j && j.groups.equals(groups) && j.apart.equals(apart);
        }
        /**
         * Built from the same two sets as equals.
         */
        @Override public int hashCode() { return groups.hashCode() * 31 + apart.hashCode(); }
        @Override public String toString() { return "Joins[" + groups.size() + " joined, "
                + apart.size() + " apart]"; }
    }

    /** Reset times this close count as the same window. */
    static final long SAME_WINDOW_MS = 60_000;

    /**
     * members is never empty. The first member supplies the alias and is the starting pick for
     * every reading.
     */
    private static Shown shown(List<Entry> members) {
        Entry first = members.get(0);
        Entry h5 = first, d7 = first, latest = first;
        for (Entry e : members) {
            // d7 goes to whichever copy newer() prefers, independent of which copy is latest.
            if (newer(d7.account.d7, e.account.d7)) d7 = e;
           // Strict >: on equal atMillis the earlier entry stays latest.
           if (e.copy.atMillis > latest.copy.atMillis) latest = e;
        }
        // Whether h5 is shown at all follows the latest copy alone.
        boolean noH5 = latest.account.noH5;
     /* the newest 5-hour reading among the copies that have one; when the latest copy has no 5-hour limit, that copy is the one named */
      for (Entry e : members) {
            if (e.account.noH5) continue;
          // Starting from first: if first has noH5, the first copy that has h5 replaces it; if
          // every copy has noH5, h5 stays first.
          if (h5.account.noH5 || newer(h5.account.h5, e.account.h5)) h5 = e;
        }
        List<Ref> refs = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        for (Entry e : members) { refs.add(e.ref); places.add(e.place); }
        // A lone member shows its own account untouched. A joined card is rebuilt from the chosen
        // copies, taking light from the h5 copy, or from the d7 copy when h5 is hidden.
        LinkPayload.Account account = members.size() == 1 ? first.account
                : noH5 ? LinkPayload.Account.withoutFiveHour(first.ref.alias, d7.account.light, d7.account.d7, null)
                : new LinkPayload.Account(
                first.ref.alias, h5.account.light, h5.account.h5, d7.account.d7);
        // With h5 hidden, the latest copy is named as the source and its place recorded.
        Entry fiveHourCopy = noH5 ? latest : h5;
        return new Shown(refs, places, account, fiveHourCopy.pcName,
                at(fiveHourCopy.account.h5, fiveHourCopy), d7.pcName, at(d7.account.d7, d7),
                fiveHourCopy.place, d7.place);
    }

    /** A limit's own reading time, else the time its copy was seen. */
    private static long at(LinkPayload.Limit limit, Entry entry) {
        // A null asOf falls back to when that PC's payload was stored.
        return limit.asOf != null ? limit.asOf : entry.copyAt;
    }

    /** Whether {@code candidate} should replace {@code current} as the number shown: never one without a percentage, always one over a current without a percentage. Resets further apart than {@link #SAME_WINDOW_MS} mean different windows, and the later window wins; within one window a different percentage decides, the higher winning; otherwise the later reading wins. */
    static boolean newer(LinkPayload.Limit current, LinkPayload.Limit candidate) {
        if (candidate.pct == null) return false;
       if (current.pct == null) return true;
        // When either reset time is unknown, only asOf decides.
        if (current.resetsAt != null && candidate.resetsAt != null) {
            // With a current reset at t, a candidate resetting at t+90 000 ms wins whatever the
            // percentages; at t+30 000 ms, a 55% candidate beats a 40% current.
            if (Math.abs(current.resetsAt - candidate.resetsAt) > SAME_WINDOW_MS)
                return candidate.resetsAt > current.resetsAt;
          // Equal percentages within one window fall through to asOf.
          if (!current.pct.equals(candidate.pct)) return candidate.pct > current.pct;
        }
        // A candidate without asOf never wins here, and an equal asOf keeps current.
        return candidate.asOf != null && (current.asOf == null || candidate.asOf > current.asOf);
    }
}
