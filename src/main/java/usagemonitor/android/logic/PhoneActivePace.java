package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;

import usagemonitor.core.text.ActivePaceWords;

/** The active-pace lines shown under an account's readings. */
public final class PhoneActivePace {

    private PhoneActivePace() {}

    /**
  * The lines to draw under the account's dials, five-hour first — or nothing at all when they are not wanted, or for a limit that has no limit or no active pace.
  */
    public static List<String> lines(PhoneView.AccountRow account, boolean rollingPaceNeeded) {
        List<String> lines = new ArrayList<>();
        // When pace is not needed the list is empty, not null.
        if (!rollingPaceNeeded) return lines;
        // The five-hour line comes first. The flag passed to ActivePaceWords.line is false for it
        // and true for the weekly line.
        if (!account.fiveHour.noLimit && account.fiveHour.active != null)
            lines.add(ActivePaceWords.line(false, account.fiveHour.active));
        if (!account.weekly.noLimit && account.weekly.active != null)
            lines.add(ActivePaceWords.line(true, account.weekly.active));
        return lines;
    }
}
