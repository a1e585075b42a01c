package usagemonitor.android.logic;

import usagemonitor.core.link.PcName;

/**
 * The words the ongoing notice prints: its title, its body, and the PC
 * connection line.
 */
public final class NoticeWords {

    private NoticeWords() {}

    /** The source named for reported figures. */
    public static final String ACCOUNTS_SOURCE = "Claude";

    public static final String ESTIMATED = "Estimated.";
    public static final String BY_THE_SERVICE = "Reported by the service.";
    public static final String NO_FIVE_HOUR = "No 5-hour limit.";
    public static final String FIVE_HOUR_NOT_SHOWN = "5-hour limit not shown.";

    /** Where a figure comes from: the named source when it was reported, otherwise an estimate. */
    public static String source(String label, Double value, boolean estimate) {
        // A figure counts as reported only when it is not an estimate and has a value. A blank
        // label falls back to the generic sentence.
        if (!estimate && value != null) {
            return label != null && !label.isBlank() ? "From " + label.strip() + "." : BY_THE_SERVICE;
        }
        return ESTIMATED;
    }

    /** Connection plus how many of the PCs are connected. */
    public static String pcLine(String name, boolean conn, int senders, int connected) {
        if (!conn) {
            // Not connected takes precedence over any PC counts.
            return "Reconnecting to " + PcName.clean(name) + ".";
        }
        if (senders <= 1) {
            return "Connected to " + PcName.clean(name) + ".";
        }
        // With senders 3 and connected 3, this reads "and 2 more PCs". With connected 1, it reads
        // "2 PCs not connected". A connected count above senders is treated as all connected.
        int rest = senders - connected;
        if (rest <= 0) {
            return "Connected to " + PcName.clean(name) + " and " + (senders - 1)
                    + " more " + (senders == 2 ? "PC" : "PCs") + ".";
        }
        return "Connected to " + PcName.clean(name) + ". " + rest
                + (rest == 1 ? " PC" : " PCs") + " not connected.";
    }

    /** The fullest account's name and its tighter limit while live; otherwise the glance title. */
    public static String title(PhoneView phone) {
        // With no accounts, or while not live, the glance title is used instead.
        if (phone.accounts.isEmpty() || !Glance.live(phone)) {
            return Glance.title(phone);
        }
        PhoneView.AccountRow row = Glance.fullest(phone);
        PhoneView.LimitLine tight = row.dialLine();
        // An account with no limit reading shows "no data" rather than a percentage.
        return row.alias + ": " + (tight == null
                ? "no data" : tight.pct + " " + word(tight));
    }

    /** The fullest account's sources first, then a line per other account, then sessions. */
    public static String body(PhoneView phone) {
        if (phone.accounts.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        // Only a live view names a fullest account. Otherwise every account gets its own line.
        PhoneView.AccountRow fullest = Glance.live(phone) ? Glance.fullest(phone) : null;
        if (fullest != null && fullest.dialLine() != null) {
            // The title already names this account, so its line leads with sources.
            b.append(first(fullest));
        }
        for (PhoneView.AccountRow row : phone.accounts) {
            // The fullest account is skipped only when first() already wrote its line. Without a
            // reading, it still gets its own "no data" line.
            if (row == fullest && fullest.dialLine() != null) {
                continue;
            }
            line(b, account(row));
        }
        String sessions = Glance.sessions(phone.counts());
        if (!sessions.isEmpty()) {
            line(b, "Sessions: " + sessions);
        }
        return b.toString();
    }

    /** The source of the tighter limit, then the other limit and its source. */
    private static String first(PhoneView.AccountRow row) {
        // Called only when dialLine() is non-null. The other limit is chosen by identity against
        // fiveHour.
        PhoneView.LimitLine tight = row.dialLine();
        String tightSource = source(ACCOUNTS_SOURCE, tight.value, tight.estimate);
        PhoneView.LimitLine other = tight == row.fiveHour ? row.weekly : row.fiveHour;
        if (other.noLimit) {
            return tightSource + " No 5-hour limit.";
        }
        // The other limit's name is picked by identity, so the sentence names the limit that is
        // actually missing.
        if (other.value == null) {
            // The other limit has no reading.
            return tightSource + " " + (other == row.fiveHour
                    ? "5-hour limit not shown." : "Weekly limit not shown.");
        }
        return tightSource + " " + other.pct + " " + word(other) + ", "
                + lower(source(ACCOUNTS_SOURCE, other.value, other.estimate));
    }

    /** Any account: its tighter limit and where the figure comes from. */
    private static String account(PhoneView.AccountRow row) {
        PhoneView.LimitLine tight = row.dialLine();
        if (tight == null) {
            return row.alias + ": no data";
        }
        return row.alias + ": " + tight.pct + " " + word(tight) + ", "
                + lower(source(ACCOUNTS_SOURCE, tight.value, tight.estimate));
    }

    /** Which limit, in words: 5-hour or weekly. */
    private static String word(PhoneView.LimitLine line) {
        // Only the exact name "5-hour" reads as 5-hour. Any other name reads "weekly".
        return line.name.equals("5-hour") ? "5-hour" : "weekly";
    }

    private static String lower(String sentence) {
        // Lets a whole sentence such as "Estimated." be used mid-line as "estimated.". The
        // sentence must not be empty.
        return Character.toLowerCase(sentence.charAt(0)) + sentence.substring(1);
    }

    private static void line(StringBuilder b, String text) {
        // Newlines go between lines only, never before the first.
        b.append(b.length() > 0 ? "\n" : "").append(text);
    }
}
