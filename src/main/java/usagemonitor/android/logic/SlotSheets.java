package usagemonitor.android.logic;

import java.util.List;

/**
 * Links a history slot's sessions to the sessions the phone lists, so a row of the slot's sheet
 * can open the session it names. The phone matches on account and name, as the slot carries no
 * session number.
 */
public final class SlotSheets {

    private SlotSheets() {
    }

    /** A session the phone lists now: its account, its number and its shown name. */
    public record Listed(int account, int label, String name) {
    }

    /** The number of the listed session with this account and name, or -1 when none is listed. */
    public static int label(List<Listed> listed, int account, String name) {
        if (listed == null || name == null) return -1;
        for (Listed l : listed) {
            if (l.account() == account && name.equals(l.name())) return l.label();
        }
        return -1;
    }
}
