package usagemonitor.core.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import usagemonitor.core.payload.HistoryNumbers;

/**
 * Words for the figures the History window draws, in both their shapes: compact ("2.4M") on ticks
 * and bars, spoken ("2.4 million") for a screen reader; plus the rate card's lines, window titles
 * and the keep setting.
 */
public final class HistoryWords {

	/** Who the figures come from. */
	public static final String ESTIMATE = "Stintmon's estimate";
	/** The caveat that goes beside an estimated figure. */
	public static final String ESTIMATE_NOTE = "Stintmon's estimate from your usage, not an official figure";
	/** How the weighted figures are worked out. */
	public static final String HOW_ESTIMATE = "Stintmon works this out on your PC from your own usage readings and "
			+ "token counts. It's an estimate, not an official figure.";
	/** The same, for the 5-hour line, which varies more. */
	public static final String HOW_ESTIMATE_FIVE = HOW_ESTIMATE.replace("official figure.",
			"official figure, and it varies more than the weekly one.");
	public static final String WEIGHTED_FIGURES = "Token figures weighted by model";

	public static final String PLAIN_COUNTS = "Plain token counts, not weighted by model";

	// The rate card: how many weighted tokens 1% of a limit covers.
	public static final String RATE_TITLE_WEEKLY = "How far 1% of your weekly limit goes";
	public static final String RATE_TITLE_FIVE = "How far 1% of your 5-hour limit goes";
	// What stands where the weekly line would while there are too few readings.
	public static final String RATE_NONE_WEEKLY = "Not enough weekly readings yet (a week counts once it reaches 10%).";

	// Added to the caveat on the 5-hour line.
	private static final String VARIES_MORE = ", and it varies more than the weekly one";

	// What the takeaway says while there are too few points to compare.
	public static final String RATE_TOO_FEW = "Not enough readings yet to compare.";

	// The "What's this?" text for the weekly line and for the 5-hour line.
	public static final String RATE_EXPLAINER = "What's this? Stintmon's estimate of how many "
			+ "weighted tokens 1% of your weekly limit has covered lately. If the line drops, the "
			+ "same work is using up your limit faster. That can happen if your plan or its limits "
			+ "change, if you use different models, or just from normal ups and downs in the "
			+ "estimate. It doesn't show why it changed. Not an official figure.";
	private static final String RATE_EXPLAINER_FIVE = "What's this? Stintmon's estimate of how "
			+ "many weighted tokens 1% of your 5-hour limit has covered lately. If the line drops, "
			+ "the same work is using up your limit faster. That can happen if your plan or its "
			+ "limits change, if you use different models, or just from normal ups and downs in "
			+ "the estimate. The 5-hour limit resets often, so this line jumps around more than "
			+ "the weekly one. It doesn't show why it changed. Not an official figure.";

	// A change smaller than this share is called about the same; the 5-hour line is noisier.
	public static final double RATE_SAME_BELOW = 0.05;
	public static final double RATE_SAME_BELOW_FIVE = 0.1;
	// How many points the 5-hour line needs before it compares.
	public static final int RATE_FEW_FIVE = 4;

	/** The rate card's title for the account's line, weekly or 5-hour. */
	public static String rateTitle(HistoryNumbers.Account a) {
		return a.weekly ? RATE_TITLE_WEEKLY : RATE_TITLE_FIVE;
	}

	/**
	 * Without a current ratio, says why no line is shown. The "changed" wording needs both a shift
	 * time and an earlier ratio.
	 */
	public static String rateLine(HistoryNumbers.Account a) {
		if (a.now == null)
			return a.weekly ? RATE_NONE_WEEKLY
				: "Not enough finished 5-hour windows yet (each must reach 10%).";
		var basis = ESTIMATE_NOTE + (a.weekly ? "" : VARIES_MORE);
		return a.shiftSince != null && a.before != null
			? "Your ratio changed: 1% now \u2248 " + compact(a.now) + " weighted tokens, was "
				+ compact(a.before) + " (" + basis + ")."
			: "1% \u2248 " + compact(a.now) + " weighted tokens lately (" + basis + ").";
	}

	/** The rate line as spoken: the plain weekly ratio with its figure said in words, otherwise
	 *  the drawn line. */
	public static String rateSaid(HistoryNumbers.Account a) {
		// Takes the same plain-ratio case as rateLine's last branch, so the two conditions must
		// stay in step.
		return a.weekly && a.now != null && (a.shiftSince == null || a.before == null)
			? "1% is about " + spoken(a.now) + " weighted tokens lately, "
				+ ESTIMATE_NOTE + "."
			: rateLine(a);
	}

	/** The explainer for the weekly line or the 5-hour line. */
	public static String rateExplainer(boolean weekly) {
		return weekly ? RATE_EXPLAINER : RATE_EXPLAINER_FIVE;
	}

	/** The weekly chart's takeaway: how the first and last points compare. */
	public static String rateTakeaway(List<HistoryNumbers.RatePoint> curve, ZoneId zone) {
		return rateTakeaway(curve, true, zone);
	}

	public static String rateTakeawaySaid(List<HistoryNumbers.RatePoint> curve, ZoneId zone) {
		return rateTakeawaySaid(curve, true, zone);
	}

	/** {@link #rateTakeaway} for either line, as drawn. */
	public static String rateTakeaway(List<HistoryNumbers.RatePoint> curve, boolean weekly,
			ZoneId zone) {
		return takeaway(curve, weekly, zone, false);
	}

	public static String rateTakeawaySaid(List<HistoryNumbers.RatePoint> curve, boolean weekly,
			ZoneId zone) {
		return takeaway(curve, weekly, zone, true);
	}

	private static String takeaway(List<HistoryNumbers.RatePoint> curve,
			boolean weekly, ZoneId zone, boolean said) {
		// The weekly line compares from two points, the 5-hour line from four
		if (curve.size() < (weekly ? 2 : RATE_FEW_FIVE) || curve.get(0).perPct() <= 0)
			return RATE_TOO_FEW;
		var first = curve.get(0).perPct();
		// A share of the first point: 200k falling to 170k gives -0.15, drawn as "Down 15%".
		double change = (double) (curve.get(curve.size() - 1).perPct() - first) / first;
		var since = " since " + day(curve.get(0).at(), zone, said);
		// Weekly changes under 5% and 5-hour changes under 10% read as about the same.
		if (Math.abs(change) < (weekly ? RATE_SAME_BELOW : RATE_SAME_BELOW_FIVE))
			return "About the same" + since + (said ? ", estimated." : " (estimated).");
		var word = change > 0 ? "Up " : "Down ";
		// A rising line means each 1% of the limit covers more tokens.
		var effect = change > 0 ? "more" : "less";
		long pct = Math.round(Math.abs(change) * 100);
		return said
			? word + pct + " percent" + since + ", estimated. Each 1 percent now covers "
				+ effect + " of your usage."
			: word + pct + "%" + since + " (estimated): each 1% now covers "
				+ effect + " of your usage.";
	}

	/** The weekly rate chart as spoken: what it measures and its two ends with their days. */
	public static String rateChartSaid(List<HistoryNumbers.RatePoint> curve, ZoneId zone) {
		return rateChartSaid(curve, true, zone);
	}

	/** The spoken chart for either line; an empty chart says only its title. */
	public static String rateChartSaid(List<HistoryNumbers.RatePoint> curve, boolean weekly,
			ZoneId zone) {
		if (curve.isEmpty())
			return weekly ? RATE_TITLE_WEEKLY : RATE_TITLE_FIVE;
		var first = curve.get(0);
		var last = curve.get(curve.size() - 1);
		return "Line chart, estimated weighted tokens per 1 percent of your "
			+ (weekly ? "weekly" : "5-hour") + " limit, from " + spoken(first.perPct()) + " on "
			+ day(first.at(), zone, true) + " to " + spoken(last.perPct()) + " on "
			+ day(last.at(), zone, true) + ".";
	}

	/** A day: "Jul 1" when drawn, "July 1" when spoken. */
	private static String day(long epochMillis, ZoneId zone, boolean said) {
		var when = Instant.ofEpochMilli(epochMillis).atZone(zone);
		// An English locale keeps month names English whatever the machine's default locale is.
		var style = DateTimeFormatter.ofPattern(said ? "MMMM d" : "MMM d", Locale.ENGLISH);
		return when.format(style);
	}

	/** Tokens against a baseline, signed: "+280%", "\u221215%"; null without a baseline. */
	public static String pace(long tokens, long baseline) {
		if (baseline <= 0)
			return null;
		// 380 tokens against a baseline of 100 gives "+280%", and 85 gives "−15%". The minus is
		// U+2212, not a hyphen.
		long delta = Math.round(100.0 * tokens / baseline) - 100;
		return (delta >= 0 ? "+" : "\u2212") + Math.abs(delta) + "%";
	}

	/** "Shifted +15% · held 21 days"; in hours below two days, never under 24 h. */
	public static String shiftChip(HistoryNumbers.Account a, long now) {
		if (a.shiftSince == null)
			return null;
		long shift = Math.round(a.shift() * 100);
		// Whole hours, rounded down and at least 24. For example, 30 h reads "30 h" and 50 h reads
		// "2 days".
		long hours = Math.max(24, (now - a.shiftSince) / 3600000L);   // never "held 0 h"
		var held = hours >= 48 ? (hours / 24) + " days" : hours + " h";
		return "Shifted " + (shift >= 0 ? "+" : "\u2212") + Math.abs(shift) + "% \u00b7 held " + held;
	}

	/** Token counts, compact: "999", "24.3M", "120k". */
	public static String compact(long n) {
		// Negative counts read "0".
		if (n < 1000)
			return Long.toString(Math.max(0, n));
		String[] units = {"k", "M", "B", "T"};
		int u = -1;
		double v = (double) n;
		// 999,499 stays "999k", but 999,500 goes on to 0.9995 and reads "1M". Past "T" the loop
		// stops, and the figure can exceed 1000T.
		while (v >= 999.5 && u < units.length - 1) {   // 999.5 and up moves on, so it never reads "1000k"
			v /= 1000;
			u++;
		}
		String num;
		// From 99.95 up, one decimal would round to "100.0", so whole numbers are used instead.
		if (v >= 99.95)
			num = String.valueOf(Math.round(v));
		else {
			num = String.format(Locale.ROOT, "%.1f", v);
			if (num.endsWith(".0"))
				num = num.substring(0, num.length() - 2);   // drop a trailing ".0"
		}
		return num + units[u];
	}

	private static final String[][] UNITS = {
		{"k", " thousand"}, {"M", " million"},
		{"B", " billion"}, {"T", " trillion"}};

	/** The same figure as {@link #compact}, with its unit in words: "24.3M" becomes "24.3 million". */
	public static String spoken(long n) {
		var c = compact(n);
		// Every compact unit is one character and a bare number ends in a digit, so cutting one
		// character drops just the unit.
		for (var u : UNITS)
			if (c.endsWith(u[0]))
				return c.substring(0, c.length() - 1) + u[1];
		return c;
	}

	/**
	 * A window's title: a 7-day window by its dates, any other by its day ("Today", "Yesterday" or
	 * the date) and its clock times.
	 */
	public static String windowTitle(HistoryNumbers.Win win, long now, ZoneId zone, boolean is24h) {
		ZonedDateTime start = Instant.ofEpochMilli(win.start()).atZone(zone);
		ZonedDateTime end = Instant.ofEpochMilli(win.end()).atZone(zone);
		if ("7d".equals(win.kind())) {
			var from = start.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH));
			// Same month gives "Jul 1–7", otherwise "Jul 28 – Aug 3".
			return start.getMonth() == end.getMonth() ? from + "\u2013" + end.getDayOfMonth()
				: from + " \u2013 " + end.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH));
		}
		LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
		var dayWord = start.toLocalDate().equals(today) ? "Today"
			: start.toLocalDate().equals(today.minusDays(1)) ? "Yesterday"
			: start.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH));
		var clock = is24h ? "HH:mm" : "h:mm";
		// On a 12-hour clock the start only carries AM/PM when the end is in the other half of the day
		var startClock = is24h || start.getHour() / 12 == end.getHour() / 12 ? clock : clock + " a";
		return dayWord + " " + start.format(DateTimeFormatter.ofPattern(startClock, Locale.ENGLISH)) + "\u2013"
			+ end.format(DateTimeFormatter.ofPattern(is24h ? clock : clock + " a", Locale.ENGLISH));
	}

	/** "IN PROGRESS" before a window ends, "HIT LIMIT" after one that hit it, otherwise nothing. */
	public static String windowState(HistoryNumbers.Win win, long now) {
		// A window ending exactly now already counts as ended.
		return now < win.end() ? "IN PROGRESS" : win.hit() ? "HIT LIMIT" : "";
	}

	/** How many windows hit the limit in the last 30 days; null when none did. */
	public static String hitCount(HistoryNumbers numbers, long now) {
		long count = numbers.windows.stream()
			.filter(w -> w.hit() && now - w.end() <= 2592000000L)   // 30 days
			.count();
		return count == 0 ? null : count + " hit limit \u00b7 30 d";
	}

	/** The keep setting's label: years, months or days, whichever divides evenly. */
	public static String keep(int days) {
		// 365 gives "1 year" and 730 gives "2 years". 90 gives "3 months", but 30 stays "30 days"
		// because months need at least 60.
		var when = days % 365 == 0 ? (days / 365) + (days == 365 ? " year" : " years")
			: days % 30 == 0 && days >= 60 ? (days / 30) + " months"
			: days + " days";
		return "Keep " + when + " \u00b7 only on this PC";
	}
}
