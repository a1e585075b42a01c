package usagemonitor.android.logic;

import java.util.List;

/**
 * The phone-side words for several PCs sending their numbers to one phone.
 */
public final class MultiPc {

    /** Whether several PCs are supported. */
    public static final boolean ON = true;

    /** The most PCs one phone takes. */
    public static final int MAX = 4;

    public static final String PAIR_ANOTHER = "Pair another PC";
    public static final String PC_NAME = "PC name";
    public static final String ALL_PCS = "All PCs";
    public static final String SHARE = "This PC's share";

    // --- Same-account confirmation: accounts are only joined when the user says so.

    public static final String JOIN = "Join";
    public static final String KEEP_APART = "Keep apart";

    /** Asks whether two same-named accounts on two PCs are one account. */
    public static String sameAccountBody(String alias1, String pc1,
                                         String alias2, String pc2) {
        // The aliases are quoted and the PC names are inserted as given.
        return "\"" + alias1 + "\" on " + pc1 + " and \"" + alias2 + "\" on "
                + pc2 + " have the same name. If they're the same account, join "
                + "them to show its limits once. You can split them again later.";
    }

    public static final String SAME_ACCOUNT = "Same account?";
    public static final String SPLIT = "Split";
    public static final String SPLIT_HELP =
            "Shows these accounts separately again. Each PC's numbers stay "
            + "as they are.";

    /** What the Split confirmation dialog reads aloud. */
    public static String splitSpoken(String alias) {
        return "Split " + alias + ". Shows these accounts separately again.";
    }

    // --- The partial state: a quiet line, never a page.

    /** Some PCs aren't connected: their numbers are whatever they last said. */
    public static String partial(String names) {
        return "Some PCs aren't connected. Their numbers are from " + names + ".";
    }

    /** "<name> on <pc>", or the name alone when the PC is unknown. */
    public static String onPc(String name, String pc) {
        // A null PC drops the " on " part entirely.
        return pc == null ? name : name + " on " + pc;
    }

    /** partial(): each PC paired with its entry in {@code lastSeen}, joined into one list. */
    public static String partial(List<String> pcNames, List<String> lastSeen) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < pcNames.size(); i++) {
            // Nothing goes before the first name, " and " before the last, and ", " between the
            // rest. For example, three PCs give "A on x, B on y and C on z". lastSeen must be at
            // least as long as pcNames.
            names.append(i == 0 ? "" : i == pcNames.size() - 1 ? " and " : ", ")
                 .append(pcNames.get(i)).append(" on ").append(lastSeen.get(i));
        }
        return partial(names.toString());
    }

    /** Lost on one PC, the others still connected. */
    public static String lostOnOne(String pc) {
        return pc + " marked this phone as lost and cut it off. Its numbers"
                + " were removed from this phone. Other PCs paired with this"
                + " phone keep sending to it until each one marks it as lost too.";
    }

    /** The line naming the newest reading and when it came. */
    public static String newest(String reading, String when) {
        return "Newest reading: " + reading + ", " + when + ".";
    }
}
