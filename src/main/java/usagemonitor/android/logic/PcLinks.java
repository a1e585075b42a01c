package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The link axis itself, for a phone that may talk to several PCs. */
public final class PcLinks {
    private PcLinks() {}

    /** All paired PCs but the first; empty when {@code hasLink} is false. */
    public static List<PhoneState.Pairing> others(PhoneState state, boolean hasLink) {
        List<PhoneState.Pairing> out = new ArrayList<>();
        if (!hasLink) return out;
        List<PhoneState.Pc> pcs = state.pcs();
        // Starting at 1 skips the first PC, the one on the active link.
        for (int i = 1; i < pcs.size(); i++) out.add(pcs.get(i).pairing);
        return out;
    }

    /** Whether a PC's link carries usable data: connected, relayed or checked. */
    public static boolean live(PhoneView.Conn c) {
        return c == PhoneView.Conn.CONNECTED || c == PhoneView.Conn.RELAY || c == PhoneView.Conn.CHECKED;
    }

    /** The desktop ids whose link is {@link #live}, the active PC included. */
    public static Set<String> connected(PhoneState state, PhoneView.Conn active,
                                        Map<String, PhoneView.Conn> byId) {
        Set<String> out = new HashSet<>();
        List<PhoneState.Pc> pcs = state.pcs();
        for (int i = 0; i < pcs.size(); i++) {
            String id = pcs.get(i).pairing.desktopId();
            // The first PC uses the active status. The others are looked up by id, and an id
            // missing from byId counts as not live.
            if (live(i == 0 ? active : byId.get(id))) out.add(id);
        }
        return out;
    }

    /** The desktop ids whose PC can be sent data right now, the active PC included. */
    public static Set<String> up(PhoneState state, PhoneView.Conn active,
                                 Map<String, PhoneView.Conn> byId) {
        Set<String> out = new HashSet<>();
        List<PhoneState.Pc> pcs = state.pcs();
        for (int i = 0; i < pcs.size(); i++) {
            String id = pcs.get(i).pairing.desktopId();
            PhoneView.Conn c = i == 0 ? active : byId.get(id);
            // CHECKED counts as live for showing data, but not as up for sending.
            if (c == PhoneView.Conn.CONNECTED || c == PhoneView.Conn.RELAY) out.add(id);
        }
        return out;
    }

    /**
     * The link status shown in the header: when combined, the best status among the active PC and
     * the others.
     *
     * <p>The active status is kept as is when not combined, with no other PCs, or when not paired.
     */
    public static PhoneView.Conn shown(PhoneView.Conn active, Collection<PhoneView.Conn> others, boolean combined) {
        // Not paired wins outright, so a lone active link that is unpaired is never masked by
        // others.
        if (!combined || others.isEmpty() || active == PhoneView.Conn.NOT_PAIRED) return active;
        PhoneView.Conn best = active;
        // A lower rank is better, and the strict comparison keeps the active status on a tie.
        // others must hold no null, since rank switches on the value.
        for (PhoneView.Conn c : others) if (rank(c) < rank(best)) best = c;
        return best;
    }

    /** The keys to send for the rows, in the rows' order. */
    public static List<String> dialKeys(List<PhoneView.AccountRow> rows, List<String> keys) {
        return dial(rows, keys, null).keys;
    }

    /**
     * Which names to draw and which strings to send when the overlay targets the rows.
     *
     * <p>The given keys and labels are used only when they match the rows one for one; otherwise
     * the rows' own aliases serve as both.
     */
    public static Dial dial(List<PhoneView.AccountRow> rows, List<String> keys, List<String> labels) {
        List<String> plain = new ArrayList<>();
        for (PhoneView.AccountRow r : rows) plain.add(r.alias);
        boolean useGiven = keys != null && keys.size() == plain.size()
                && (labels == null || labels.size() == plain.size());
        for (int i = 0; useGiven && i < plain.size(); i++) {
            // A key that does not name this row's account must not be carried onto it.
            if (!belongs(keys.get(i), plain.get(i))) { useGiven = false; break; }
        }
        // With keys given but no labels, the rows' aliases are drawn while the given keys are
        // sent.
        return useGiven ? new Dial(keys, labels == null ? plain : labels) : new Dial(plain, plain);
    }

    /** Whether a key names this account: the alias itself, or {@code prefix/alias}, optionally
     *  followed by a {@code +part/} segment. */
    static boolean belongs(String key, String alias) {
        if (key.equals(alias)) return true;
        // "/" splits the prefix from the alias.
        int cut = key.indexOf('/');
        // The prefix must be non-empty and is cut at the first "/". So "/work" never matches, and
        // a prefix cannot itself contain "/".
        if (cut <= 0 || !key.startsWith(alias, cut + 1)) return false;
        int end = cut + 1 + alias.length();
        if (end == key.length()) return true;
        // After the alias only "+", then a non-empty part without "+" ended by "/", may follow.
        if (key.charAt(end) != '+') return false;
        int slash = key.indexOf('/', end + 1);
        // The part must be non-empty, so "team/work+x/" matches and "team/work+/" does not.
        // Anything after that slash is not checked.
        return slash > end + 1 && key.substring(end + 1, slash).indexOf('+') < 0;
    }

    /** The two columns of one dial: what to send, and what to show. */
    public record Dial(List<String> keys, List<String> labels) {
        public Dial(List<String> keys, List<String> labels) {
            // The lists are copied, so later changes by the caller do not show here. Null elements
            // are rejected.
            this.keys = List.copyOf(keys); this.labels = List.copyOf(labels);
        }
    }

    /**
     * Lower is better. NOT_PAIRED and any other status share the worst rank.
     */
    private static int rank(PhoneView.Conn c) {
        switch (c) {
            case CONNECTED:  return 0;
            case RELAY:      return 1;
            case CHECKED:    return 2;
            case CONNECTING: return 3;
            default:         return 4;
        }
    }
}
