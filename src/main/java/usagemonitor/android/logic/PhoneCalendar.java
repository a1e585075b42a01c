package usagemonitor.android.logic;

import usagemonitor.core.MeterPrefs;
import usagemonitor.core.text.ResetCalendar;

/** Calendar events for limit resets. */
public final class PhoneCalendar
{
	private PhoneCalendar() {}

	/** The reset of an account's lead limit line as a calendar event, or null when there is none to show. */
	public static ResetCalendar.Event event(PhoneView.AccountRow account, MeterPrefs prefs, long now)
	{
		var line = account.lead(prefs);
		// There is no event for a line without a limit, one without a value, or the account's
		// context line.
		if (line == null || line.noLimit || line.value == null || line == account.context) return null;
		// Any line that is not the weekly one is passed as not weekly.
		boolean weekly = line == account.weekly;
		return ResetCalendar.of(account.alias, weekly, line.resetsAt, false, now);
	}
}
