package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * What the at-a-glance surfaces show (the widget, the tile and the ongoing notice): the session
 * counts, whether the numbers are live, the headline, and the fullest account.
 */
public final class Glance {

    private Glance() {
    }

    /** An account's open sessions: needing attention, working and idle. */
    public static int[] counts(PhoneView.AccountRow a) {
        int[] c = new int[3];
        for (PhoneView.Group g : a.groups) {
            int i = switch (g.title) {
                case "Needs attention" -> 0;
                case "Working" -> 1;
                default -> 2;
            };
            c[i] += g.sessions.size();
        }
        return c;
    }

    /** Whether the view has live numbers: current, over a link that delivers them. */
    public static boolean live(PhoneView v) {
        return !v.stale && PcLinks.live(v.conn);
    }

    /** The headline: the link state while there is no link, else what is watched or how old it is. */
    public static String title(PhoneView v) {
        if (!PcLinks.live(v.conn)) return PhoneOverview.connShort(v.conn);
        if (v.accounts.isEmpty()) return "No numbers yet";
        if (v.stale) return v.timeUnknown ? PhoneView.OLD_TIME_UNKNOWN : "Old numbers: " + v.age;
        return PhoneOverview.title(v);
    }

    /** The account with the fullest limit, the first on a tie; null without accounts. */
    public static PhoneView.AccountRow fullest(PhoneView v) {
        PhoneView.AccountRow best = null;
        for (PhoneView.AccountRow a : v.accounts) {
            Double value = a.dialValue();
            if (best == null || value != null && (best.dialValue() == null || value > best.dialValue())) best = a;
        }
        return best;
    }

    /** "1 needs you, 2 working, 3 idle", leaving out the zeros; "" when there are none. */
    public static String sessions(int[] counts) {
        List<String> parts = new ArrayList<>();
        if (counts[0] > 0) parts.add(counts[0] + (counts[0] == 1 ? " needs you" : " need you"));
        if (counts[1] > 0) parts.add(counts[1] + " working");
        if (counts[2] > 0) parts.add(counts[2] + " idle");
        return String.join(", ", parts);
    }
}
