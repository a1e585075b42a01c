package usagemonitor.android.logic;

/**
 * Which extra pane the wide layout shows, and which item is lit.
 */
public final class PhoneWide {
    public enum Pane {NONE, AS_CHOSEN, SESSION}

    private PhoneWide() {
    }

    public static Pane pane(boolean chooserOpen, boolean detailOpen, boolean hide) {
        // Hiding wins over everything, and an open chooser wins over an open detail.
        if (hide) return Pane.NONE;
        return chooserOpen ? Pane.AS_CHOSEN : detailOpen ? Pane.SESSION : Pane.NONE;
    }

    /**
     * The item is lit when shown, a valid account, and both its account
     * and cell match the active ones.
     */
    public static boolean lit(boolean display, int acct, int cell, int activeAcct,
                              int activeCell) {
        // A negative active account means nothing is lit, even when acct is negative too.
        return display && activeAcct >= 0 && acct == activeAcct && cell == activeCell;
    }
}
