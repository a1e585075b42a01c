package usagemonitor.core.text;

import java.util.Locale;

import usagemonitor.core.payload.HistoryMore;

/**
 * Words for the rows and shares of the History window, both as drawn and as said to a screen
 * reader: session rows, shares of a span, of the heat map and of the weekly limit, and how a bar
 * stands against the one before it.
 */
public final class HistorySlotWords {

	public static final boolean CLEARED = true;

	/** The session list's heading, and what a session row says when it opens onto its session. */
	public static final String TOP_SESSIONS = "TOP SESSIONS";
	public static final String OPENS = "Opens the session.";

	/** What the session rows' token count is, and how it differs from the plain total. */
	public static final String WEIGHTED_TOKENS = "Weighted tokens";
	public static final String WEIGHTED_NOTE =
			"Session rows use weighted tokens, Stintmon's estimate. The total is a plain count.";

	private HistorySlotWords() {}

	/**
	 * The spoken reading of a session row: name, weighted tokens, then whether it opens the
	 * session.
	 */
	public static String sessionSaid(String name, String tokens, boolean opens) {
		return name + ": " + tokens + " weighted tokens." + (opens ? " " + OPENS : "");
	}

	/** A drawn share as a screen reader should say it: "<0.1%" becomes "less than 0.1%". */
	public static String said(String shown) {
		// Must match the "<0.1%" floor that pct writes exactly, or the floor is read out as drawn.
		return shown.replace("<0.1%", "less than 0.1%");
	}

	/** Which span a row's share is of, lower-cased, with "the" before a "last ..." span. */
	public static String ofSpan(double pct, HistoryMore.Period period) {
		var span = HistorySpentWords.span(period);
		// Only the first letter is lowered, so "Last 30 days" becomes "the last 30 days". An empty
		// span would throw here.
		span = span.substring(0, 1).toLowerCase(java.util.Locale.ROOT) + span.substring(1);
		return pct(pct) + " of " + (span.startsWith("last ") ? "the " : "") + span;
	}

	/** A heat cell's share of the last 4 weeks. */
	public static String ofHeat(double pct) {
		return pct(pct) + " of the last 4 weeks";
	}

	/** A share of the weekly limit, marked as an estimate. */
	public static String ofWeek(double pct) {
		return "About " + pct(pct) + " of the weekly limit (estimated)";
	}

	/**
	 * How a bar stands against the same span before it, worded for the period. No comparison
	 * (null) when {@code prev} is negative.
	 */
	public static String change(long now, long prev, HistoryMore.Period period) {
		if (prev < 0)
			return null;
		var span = switch (period) {
			case HOUR -> "the hour before";
			case DAY -> "the day before";
			case WEEK -> "the week before";
			case MONTH -> "the month before";
			case YEAR -> "the year before";
		};
		return change(now, prev, span);
	}

	/** The same statement for a window that has no period of its own. */
	public static String changeOnWindow(long now, long prev) {
		return prev < 0 ? null : change(now, prev, "the window before");
	}

	private static String change(long now, long prev, String span) {
		// A zero baseline is handled here so the percentage below never divides by zero.
		if (prev == 0)
			return now == 0 ? "The same as " + span : "None " + span;
		// Multiplying by 100.0 first keeps the division in floating point: now 150, prev 100 gives
		// "Up 50%". A change under half a percent rounds to 0 and reads as the same.
		var step = Math.round(100.0 * (now - prev) / prev);
		return step == 0 ? "The same as " + span
				: (step > 0 ? "Up " : "Down ") + Math.abs(step) + "% from " + span;
	}

	/**
	 * A share as a percentage: "0%" for nothing (or no number), "<0.1%" below a tenth, one
	 * decimal under 1%, whole numbers above.
	 */
	static String pct(double p) {
		// Written as "not above zero" so NaN lands here as well as zero and negatives.
		if (!(p > 0))
			return "0%";
		if (p < 0.1)
			return (char) 60 + "0.1%"; // the "<0.1%" floor
		// 0.34 gives "0.3%" and 12.6 gives "13%".
		return p < 1 ? String.format(java.util.Locale.ROOT, "%.1f%%", p) : Math.round(p) + "%";
	}
}
