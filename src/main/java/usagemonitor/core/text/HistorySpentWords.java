package usagemonitor.core.text;

import usagemonitor.core.payload.HistoryMore;

/**
 * Words for the History window's "Where the tokens went" block: the spans its tabs cover, its
 * heading and the headings of its three groupings.
 */
public final class HistorySpentWords {

	public static final boolean CLEARED = false;

	/** The span a tab covers. */
	public static String span(HistoryMore.Period period) {
		// No default branch, so a new Period fails to compile until it has a span here. Spans
		// starting "Last " get "the" in front of them from HistorySlotWords.ofSpan.
		return switch (period) {
			case HOUR -> "Yesterday and today";
			case DAY -> "Last 30 days";
			case WEEK -> "Last 12 weeks";
			case MONTH -> "Last 12 months";
			case YEAR -> "This year and last";
		};
	}

	private HistorySpentWords() {}

	public static final String WEEK = "Week";

	public static final String YEAR = "Year";

	/** The block's own heading. */
	public static final String TITLE = "WHERE THE TOKENS WENT";

	public static final String NOT_SPLIT = "Not split by tool";

	// The three ways of grouping.
	public static final String BY_ACCOUNT = "BY ACCOUNT";
	public static final String BY_MODEL = "BY MODEL";
	public static final String BY_PROJECT = "BY PROJECT";
}
