package usagemonitor.android.logic;

import java.util.List;

import usagemonitor.core.ApiResult;

/** The API usage panel. */
public final class PhoneApi
{
	private PhoneApi() {}

	/** The section header. */
	public static final String TITLE = "API usage";

	/** What every API line is an estimate of. */
	public static final String ESTIMATE = "Local / subscription estimate";

	/** Should the panel heading appear at all? Only if there's something to show. */
	public static boolean shows(PhoneView view) { return !view.api.isEmpty(); }

	/** The visible lines for one result: its label and its text. */
	public static java.util.List<String> lines(ApiResult a)
	{
		return java.util.List.of(a.name().label, a.text());
	}

	/** The spoken form: label and text joined by a colon and a space. */
	public static String spoken(ApiResult a)
	{
		return a.name().label + ": " + a.text();
	}

	/** Whether the view's numbers are stale. */
	public static boolean old(PhoneView view) { return view.stale; }

	/** The visible lines, plus a note on the numbers' age when the view is stale. */
	public static java.util.List<String> lines(ApiResult a, PhoneView view, long now)
	{
		// When the view is not stale, there are only the two plain lines.
		if (!old(view)) return lines(a);
		// A third line is added only when the view is stale. When PhoneView.ahead holds, the age
		// text is replaced.
		return java.util.List.of(a.name().label, a.text(),
			PhoneView.ahead(a.asOf(), now) ? "Old numbers: update time not known"
				: "Old numbers: " + usagemonitor.android.logic.PhoneFormat.age(a.asOf(), now));
	}

	/** The spoken form, with the age note when there is one. */
	public static String spoken(ApiResult a, PhoneView view, long now)
	{
		var lines = lines(a, view, now);
		// Two lines mean no age note; otherwise the third line is appended as a sentence.
		return lines.size() == 2 ? spoken(a) : spoken(a) + " " + lines.get(2) + ".";
	}
}
