package usagemonitor.core.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.LinkPayload;

/**
 * Builds a history export: a CSV table with the export's info as its first rows, or a Markdown
 * summary. Pure functions over a snapshot: the caller supplies the aliases, zone, and clock.
 */
public final class HistoryExport {

	private HistoryExport() {
	}

	/* ------------------------------------------------------------------ */
	/* What to export: a type of time (span), what's inside it (group), and the format. */
	/* ------------------------------------------------------------------ */

	/** The time spans an export can cover. */
	public enum Span {
		/** The last 24 hours. */
		HOUR("Hour"),
		/** The latest day, by hour. */
		DAY("Day"),
		/** The last 7 days. */
		WEEK("Week"),
		/** The last 30 days. */
		MONTH("Month"),
		/** The months the history holds. */
		YEAR("Year"),
		/** A span between two days. */
		CUSTOM("Custom");

		public final String label;

		Span(String label) {
			this.label = label;
		}
	}

	// Milliseconds in one hour.
	private static final long HOUR = 3_600_000L;

	/** What the rows of an export break down by. */
	public enum Group {
		HOUR("Hour"),
		DAY("Day"),
		MONTH("Month"),
		ACCOUNT("Account"),
		SESSION("Session"),
		KIND("Token type"),
		MODEL("Model"),
		PROJECT("Project");

		public final String label;

		Group(String label) {
			this.label = label;
		}

		/** The HistoryView breakdown this group reads. */
		HistoryView.By by() {
			return switch (this) {
			case SESSION -> HistoryView.By.SESSION;
			case KIND -> HistoryView.By.KIND;
			case MODEL -> HistoryView.By.MODEL;
			case PROJECT -> HistoryView.By.PROJECT;
			// The four time and account groups map to ACCOUNT. The code here only calls by() for
			// the four breakdown groups.
			default -> HistoryView.By.ACCOUNT;
			};
		}

		/** Whether this is a breakdown inside a shown period rather than rows for each time step. */
		boolean breakdown() {
			return this == SESSION || this == KIND || this == MODEL || this == PROJECT;
		}
	}

	/** The two file formats Stintmon can write. */
	public enum Format {
		// Comma-separated, CRLF line ends (see csv).
		CSV("CSV (one table)", "text/csv", ".csv"),
		/** A Markdown summary. */
		SUMMARY("Summary (text)", "text/markdown", ".md");

		public final String label;
		public final String type;
		public final String extension;

		Format(String label, String type, String extension) {
			this.label = label;
			this.type = type;
			this.extension = extension;
		}
	}

	/** Where each count came from: Claude Code reported it, or Stintmon estimated it. */
	public static final String FROM_CLAUDE = "From Claude";

	public static final String ESTIMATED = "Estimated";

	/** The column naming where each token count came from. */
	public static final String SOURCE = "Source";

	/** Note on the sources, written at the top of each export. */
	public static final String NOTE =
			"Note: " + FROM_CLAUDE + " = values Claude Code reported; " + ESTIMATED + " = Stintmon's estimate. "
					+ "These are not official figures. Stintmon is not affiliated with Anthropic.";

	/** Note on what weighted tokens are. */
	public static final String WEIGHTED_NOTE =
			"Weighted tokens = Stintmon's estimate that adjusts token counts by model. It is not a Claude or Anthropic figure or bill.";

	/** The column giving each row's share of the total. */
	public static final String SHARE = "Share (% of total)";

	/** Token types in the order an account's kinds list them. */
	private static final String[] TOKEN_TYPES = {"Input", "Cache write", "Cache read", "Output"};

	/** Start of the row naming the time zone when exported on the phone. */
	static final String TIMES_ON_PHONE = "Times are in this phone's time zone (";

	/** Start of the row naming the time zone when exported on the PC. */
	public static final String TIMES_ON_PC = "Times are in this PC's time zone (";

	/**
	 * The export file's text for the given choice, led by the app version, export time, time zone,
	 * accounts, range and grouping.
	 */
	public static String of(HistoryNumbers numbers, List<String> aliases, Choice choice, ZoneId zone,
			long nowMillis) {
		return of(numbers, aliases, choice, zone, nowMillis, false);
	}

	/** As {@link #of(HistoryNumbers, List, Choice, ZoneId, long)}; {@code onPc} names the PC's time zone instead of the phone's. */
	public static String of(HistoryNumbers numbers, List<String> aliases, Choice choice, ZoneId zone, long nowMillis,
			boolean onPc) {
		// A group the span doesn't offer falls back to the span's first group.
		choice = fit(numbers, choice);
		var table = table(numbers, aliases, choice, zone);
		// The row with a null label writes its text alone in both formats. The preview passes no
		// info rows at all.
		var info = List.of(
				new String[] {"App version", "1.0"},
				new String[] {"Exported", MINUTE.format(Instant.ofEpochMilli(nowMillis).atZone(zone))},
				new String[] {"Time zone", timeZone(nowMillis, zone)},
				new String[] {"Accounts", String.join("; ", names(aliases, picked(numbers, choice)))},
				new String[] {"Range", table.range},
				new String[] {null, timesIn(zone, onPc)},
				new String[] {"Group by", choice.group().label});
		return choice.format() == Format.SUMMARY ? summary(info, table, choice) : csv(info, table, choice);
	}

	/**
	 * The preview's rows: the CSV table with thousands separators, or the summary's lines from its
	 * first section on. Holds at most {@code limit + 1} rows.
	 */
	public static List<List<String>> preview(HistoryNumbers numbers, List<String> aliases, Choice choice, ZoneId zone,
			int limit) {
		choice = fit(numbers, choice);
		// Only the preview groups digits. The exported file keeps plain digits so spreadsheets can
		// read them as numbers.
		var table = grouped(table(numbers, aliases, choice, zone));
		var out = new ArrayList<List<String>>();
		if (choice.format() == Format.SUMMARY) {
			var info = List.<String[]>of();
			var lines = summary(info, table, choice);
			// The preview passes no info rows, so the text is just the notes and title followed by
			// the sections. Cutting at the first "\n## " drops the notes and title. The "## Total"
			// heading is always written, so the search always finds a match.
			for (var line : lines.substring(lines.indexOf("\n## ") + 1).split("\n"))
				if (out.size() <= limit && !line.isEmpty())
					out.add(List.of(line));
		} else {
			out.add(table.header);
			for (var row : table.flat()) {
				// The header counts toward the cap, so this keeps the header plus limit rows.
				if (out.size() > limit)
					break;
				out.add(row);
			}
		}
		return out;
	}

	/** First day the history holds. */
	public static LocalDate firstDay(HistoryNumbers numbers, ZoneId zone) {
		// This needs at least one held day, as does lastDay.
		return date(numbers.dayStarts.get(0), zone);
	}

	/** Last day the history holds. */
	public static LocalDate lastDay(HistoryNumbers numbers, ZoneId zone) {
		return date(numbers.dayStarts.get(numbers.dayStarts.size() - 1), zone);
	}

	/** The file name for the current format. */
	public static String fileName(Choice choice) {
		return "stintmon-history" + choice.format().extension;
	}

	/* ------------------------------------------------------------------ */
	/* What the export offers and contains, and the table it is written from. */
	/* ------------------------------------------------------------------ */

	/** The export's choices; {@link #save} and {@link #parse} keep them as one string. */
	public record Choice(
			Span span,
			java.time.LocalDate from,
			java.time.LocalDate to,
			Group group,
			List<Integer> accounts,
			Format format,
			boolean bom) {

		public static final Choice DEFAULT = new Choice(Span.MONTH, null, null, Group.DAY, List.of(), Format.CSV,
				false);

		public Choice {
			// List.copyOf rejects a null list or null ids with NullPointerException, and parse
			// catches that as a RuntimeException. The copy also keeps the choice unchanged if the
			// caller's list changes.
			accounts = List.copyOf(accounts);
		}

		public String save() {
			var ids = new StringBuilder();
			for (int account : accounts)
				ids.append(ids.length() == 0 ? "" : ",").append(account);
			// DEFAULT saves as "MONTH|||DAY||CSV|0". Enum names are written and read back with
			// valueOf, so renaming a constant makes older saved choices parse to DEFAULT.
			return span + "|" + (from == null ? "" : from) + "|" + (to == null ? "" : to) + "|" + group + "|"
					+ ids + "|" + format + "|" + (bom ? 1 : 0);
		}

		public static Choice parse(String saved) {
			if (saved == null)
				return DEFAULT;
			try {
				// The split needs "[|]" because a bare | is regex alternation. The -1 limit keeps
				// empty fields, so the length check always sees all seven.
				var f = saved.split("[|]", -1);
				if (f.length != 7)
					return DEFAULT;
				var ids = new java.util.ArrayList<Integer>();
				for (var id : f[4].isEmpty() ? new String[0] : f[4].split(","))
					ids.add(Integer.parseInt(id));
				return new Choice(Span.valueOf(f[0]), f[1].isEmpty() ? null : java.time.LocalDate.parse(f[1]),
						f[2].isEmpty() ? null : java.time.LocalDate.parse(f[2]), Group.valueOf(f[3]), ids,
						Format.valueOf(f[5]), "1".equals(f[6]));
			} catch (RuntimeException e) {
				return DEFAULT; // a corrupt saved choice falls back to the default
			}
		}

		/** This choice with another group. */
		Choice withGroup(Group group) {
			return new Choice(span, from, to, group, accounts, format, bom);
		}
	}

	/**
	 * The groups offered for a span: its time step, by account, and for the month the breakdowns
	 * the history holds data for.
	 */
	public static List<Group> groups(HistoryNumbers numbers, Span span) {
		var out = new ArrayList<Group>();
		out.add(switch (span) {
		case HOUR, DAY -> Group.HOUR;
		case YEAR -> Group.MONTH;
		default -> Group.DAY;
		});
		out.add(Group.ACCOUNT);
		// Breakdowns are offered only for MONTH, and only those the history has data for.
		if (span == Span.MONTH)
			for (var g : new Group[] {Group.SESSION, Group.KIND, Group.MODEL, Group.PROJECT})
				if (HistoryView.has(numbers, g.by()))
					out.add(g);
		return out;
	}

	/** The choice, with its group replaced by the span's first group when the span doesn't offer it (see {@link #groups}). */
	public static Choice fit(HistoryNumbers numbers, Choice choice) {
		// The span's first group is always its time step, so the fallback always exists and is
		// always offered.
		return groups(numbers, choice.span()).contains(choice.group()) ? choice
				: choice.withGroup(groups(numbers, choice.span()).get(0));
	}

	/** An export table: range title, header, account sections and the total row. */
	private record Table(String range, boolean weighted, List<String> header, List<Section> sections,
			List<String> total, String unit) {

		/** All rows in one list, led by their section's account name when it has one, then the total. */
		List<List<String>> flat() {
			var all = new ArrayList<List<String>>();
			for (var s : sections) {
				for (var row : s.rows)
					all.add(s.account == null ? row : join(s.account, row));
				if (s.subtotal != null)
					all.add(join(s.account, s.subtotal));
			}
			all.add(total);
			return all;
		}
	}

	/** The cells with the account name put in front. */
	private static List<String> join(String account, List<String> cells) {
		var out = new ArrayList<String>();
		out.add(account);
		out.addAll(cells);
		return out;
	}

	private static List<Integer> picked(HistoryNumbers numbers, Choice choice) {
		var out = new ArrayList<Integer>();
		for (int i = 0; i < numbers.accounts.size(); i++)
			if (choice.accounts().isEmpty() || choice.accounts().contains(i))
				out.add(i);
		return out;
	}

	/** The export's names for the picked accounts: their saved aliases when valid, else numbered. */
	private static List<String> names(List<String> aliases, List<Integer> picked) {
		var out = new ArrayList<String>();
		for (int i : picked) {
			// Aliases missing at an index, null, or rejected by LinkPayload.isAlias fall back to a
			// 1-based number. For example, index 2 becomes "Account 3".
			var alias = i < aliases.size() ? aliases.get(i) : null;
			out.add(alias != null && LinkPayload.isAlias(alias) ? alias : "Account " + (i + 1));
		}
		return out;
	}

	/**
	 * Time steps in rows per account with subtotals, accounts ranked by total for the Account group,
	 * or a breakdown.
	 */
	private static Table table(HistoryNumbers numbers, List<String> aliases, Choice c, ZoneId zone) {
		var picked = picked(numbers, c);
		var names = names(aliases, picked);
		if (c.group().breakdown())
			return breakdown(numbers, c, picked, names, zone);
		var steps = new ArrayList<Step>();
		var range = steps(numbers, c, zone, steps);
		// Drop leading steps where no account has any count, unless all are empty.
		int from = 0;
		// The check looks at every account in the history, not only the picked ones. A step where
		// only an unpicked account has counts is therefore kept.
		while (from < steps.size() && unused(numbers, c.span(), steps.get(from).index))
			from++;
		// When every step is empty, all steps stay, so the table still lists the span rather than
		// nothing.
		if (from < steps.size())
			steps.subList(0, from).clear();
		var sections = new ArrayList<Section>();
		long grand = 0;
		if (c.group() == Group.ACCOUNT) {
			// One row per account with its total over the steps.
			var sums = new ArrayList<long[]>(); // {sum, picked index}, ranked before writing
			for (int a = 0; a < picked.size(); a++) {
				long sum = 0;
				for (var s : steps)
					sum += series(numbers.accounts.get(picked.get(a)), c.span()).get(s.index);
				sums.add(new long[] {sum, a});
				grand += sum;
			}
			// List.sort is stable, so accounts with equal sums keep their picked order.
			sums.sort((x, y) -> Long.compare(y[0], x[0])); // largest first
			var rows = new ArrayList<List<String>>();
			for (var sum : sums)
				rows.add(List.of(names.get((int) sum[1]), Long.toString(sum[0]), FROM_CLAUDE));
			sections.add(new Section(null, rows, null));
			return new Table(range, false, List.of("Account", "Tokens", SOURCE), sections,
					List.of("Total", Long.toString(grand), sourceOf(rows)), "tokens");
		}
		// Steps in rows, accounts in blocks: each block's rows sum to one subtotal.
		var all = new ArrayList<List<String>>();
		for (int a = 0; a < picked.size(); a++) {
			var series = series(numbers.accounts.get(picked.get(a)), c.span());
			var rows = new ArrayList<List<String>>();
			long subtotal = 0;
			for (var s : steps) {
				long v = series.get(s.index);
				rows.add(List.of(s.name, Long.toString(v), FROM_CLAUDE));
				subtotal += v;
			}
			grand += subtotal;
			all.addAll(rows);
			sections.add(new Section(names.get(a), rows, List.of("Subtotal", Long.toString(subtotal),
					sourceOf(rows))));
		}
		return new Table(range, false, List.of("Account", c.group().label, "Tokens", SOURCE), sections,
				List.of("Total", "", Long.toString(grand), sourceOf(all)), "tokens");
	}

	/** Whether no account has a count at this step. */
	private static boolean unused(HistoryNumbers numbers, Span span, int index) {
		for (var a : numbers.accounts) {
			var series = series(a, span);
			if (index < series.size() && series.get(index) > 0)
				return false;
		}
		return true;
	}

	/** The table with thousands separators in its token column, for the preview. */
	private static Table grouped(Table table) {
		// When neither column exists, t is -1 and the cell helper leaves every row unchanged.
		int t = table.header.indexOf("Tokens") >= 0
				? table.header.indexOf("Tokens") : table.header.indexOf("Weighted tokens");
		var sections = new ArrayList<Section>();
		for (var s : table.sections) {
			// Section rows lack the Account cell, so their columns sit one to the left.
			int o = s.account == null ? 0 : 1;
			var rows = new ArrayList<List<String>>();
			for (var row : s.rows)
				rows.add(grouped(row, t - o));
			sections.add(new Section(s.account, rows,
					s.subtotal == null ? null : grouped(s.subtotal, t - o)));
		}
		// The total row always carries the Account cell, so it uses t without an offset.
		return new Table(table.range, table.weighted, table.header, sections,
				grouped(table.total, t), table.unit);
	}

	// The cells with thousands separators in the given column, when it holds a whole number of four or more digits.
	private static List<String> grouped(List<String> cells, int col) {
		// The digit count starts at 4 because shorter numbers need no separator. It stops at 18
		// because every 18-digit number fits in a long, so parseLong cannot overflow. Locale.ROOT
		// uses commas, so 1234567 becomes "1,234,567".
		if (col >= 0 && col < cells.size() && cells.get(col).matches("[0-9]{4,18}")) {
			var out = new ArrayList<>(cells);
			out.set(col, String.format(Locale.ROOT, "%,d", Long.parseLong(cells.get(col))));
			return out;
		}
		return cells;
	}

	/** A time step: its label and its index into the accounts' series. */
	private record Step(String name, int index) {
	}

	/** One block of rows: {@code account} is null when the rows name the accounts themselves. */
	private record Section(String account, List<List<String>> rows, List<String> subtotal) {
	}

	/** An account's series for the span: hourly, monthly or daily. */
	private static List<Long> series(HistoryNumbers.Account a, Span span) {
		return switch (span) {
		case HOUR, DAY -> a.hours;
		case YEAR -> a.months;
		default -> a.days;
		};
	}

	/** Collects the span's time steps and returns its range title. */
	private static String steps(HistoryNumbers numbers, Choice c, ZoneId zone, List<Step> steps) {
		switch (c.span()) {
		case HOUR, DAY -> {
			// The last 24 hours, or the hours since the latest day's start.
			int filled = numbers.hourCount();
			// This is the latest day's start, which DAY uses both as its cutoff and in its title.
			long dayStart = numbers.dayStarts.get(numbers.dayStarts.size() - 1);
			for (int i = 0; i < filled; i++) {
				// HOUR is a long, so i * HOUR is computed in long arithmetic and cannot overflow
				// int.
				long h = numbers.hourStart + i * HOUR;
				// HOUR keeps the last 24 hourly indices. DAY keeps the hours starting at or after
				// the latest day's start.
				if (c.span() == Span.HOUR ? i >= filled - 24 : h >= dayStart)
					steps.add(new Step(minute(h, zone), i));
			}
			return c.span() == Span.DAY
					? "Day: " + day(dayStart, zone)
					: "Last 24 hours: " + minute(numbers.hourStart + Math.max(0, filled - 24) * HOUR, zone)
					+ " to " + minute(numbers.hourStart + filled * HOUR - 60_000L, zone);
		}
		case YEAR -> {
			for (int i = 0; i < numbers.monthStarts.size(); i++)
				steps.add(new Step(month(numbers.monthStarts.get(i), zone), i));
			// This reads the first and last step, so it needs the history to hold at least one
			// month.
			return "Year: " + steps.get(0).name + " to " + steps.get(steps.size() - 1).name;
		}
		default -> {
			int n = numbers.dayStarts.size();
			var firstDay = date(numbers.dayStarts.get(0), zone);
			var lastDay = date(numbers.dayStarts.get(n - 1), zone);
			// WEEK starts at the seventh-from-last day, or at the first day when fewer are held.
			// MONTH, and CUSTOM without both dates, cover every day the history holds.
			var from = c.span() == Span.WEEK ? date(numbers.dayStarts.get(Math.max(0, n - 7)), zone) : firstDay;
			var to = lastDay;
			// Both dates must be set for a custom range to apply. With only one, the whole history
			// is used.
			if (c.span() == Span.CUSTOM && c.from() != null && c.to() != null) {
				// A custom range, in either order, clips to the days the history holds.
				var lo = c.from().isBefore(c.to()) ? c.from() : c.to();
				var hi = c.from().isBefore(c.to()) ? c.to() : c.from();
				from = lo.isBefore(firstDay) ? firstDay : lo;
				to = hi.isAfter(lastDay) ? lastDay : hi;
			}
			for (int i = 0; i < n; i++) {
				var day = date(numbers.dayStarts.get(i), zone);
				if (!day.isBefore(from) && !day.isAfter(to))
					steps.add(new Step(day.toString(), i));
			}
			var range = from + " to " + to;
			return c.span() == Span.MONTH ? "Month: last 30 days (" + range + ")" : c.span().label + ": " + range;
		}
		}
	}

	/**
	 * A {@link Group#breakdown breakdown}: one block per account, its items ranked by size with their
	 * share of the total over all picked accounts, ending with the account's subtotal; then the
	 * grand total. Groups other than token type count weighted tokens, labeled Estimated.
	 */
	private static Table breakdown(HistoryNumbers numbers, Choice c, List<Integer> picked, List<String> names,
			ZoneId zone) {
		// Only token types are reported counts. Every other breakdown is in weighted tokens.
		boolean weighted = c.group() != Group.KIND;
		String unit = weighted ? "Weighted tokens" : "Tokens";
		// Token types are Claude Code's counts; the other groups are Stintmon's weighted estimate.
		var source = weighted ? ESTIMATED : FROM_CLAUDE;
		var sections = new ArrayList<Section>();
		var allRows = new ArrayList<List<String>>();
		long grand = 0;
		// The base of every share: all items of all picked accounts.
		long total = 0;
		// Every share shares this base, so an account's subtotal share is its part of all picked
		// accounts together.
		for (int t = 0; t < picked.size(); t++)
			for (long v : shares(numbers.accounts.get(picked.get(t)), c.group()).values())
				total += v;
		for (int a = 0; a < picked.size(); a++) {
			var sums = shares(numbers.accounts.get(picked.get(a)), c.group());
			var entries = new ArrayList<>(sums.entrySet());
			// Largest first, by name among ties.
			entries.sort((x, y) -> y.getValue().equals(x.getValue())
					? x.getKey().compareTo(y.getKey())
					: Long.compare(y.getValue(), x.getValue()));
			long subtotal = 0;
			for (var e : entries)
				subtotal += e.getValue();
			// The subtotal is already summed by this point, but an idle account adds no section
			// and nothing to the grand total.
			if (entries.isEmpty())
				continue; // an idle account has nothing to rank
			var rows = new ArrayList<List<String>>();
			for (var e : entries)
				rows.add(List.of(e.getKey(), Long.toString(e.getValue()), share(e.getValue(), total), source));
			grand += subtotal;
			allRows.addAll(rows);
			sections.add(new Section(names.get(a), rows,
					List.of("Subtotal", Long.toString(subtotal), share(subtotal, total), sourceOf(rows))));
		}
		int n = numbers.dayStarts.size();
		// The title always covers every held day. Breakdowns are only offered for MONTH (see
		// groups).
		var range = "Month: last 30 days ("
				+ date(numbers.dayStarts.get(0), zone) + " to "
				+ date(numbers.dayStarts.get(n - 1), zone) + ")";
		var header = List.of("Account", c.group().label, unit, SHARE, SOURCE);
		return new Table(range, weighted, header, sections,
				List.of("Total", "", Long.toString(grand), share(grand, total), sourceOf(allRows)),
				weighted ? "weighted tokens" : "tokens");
	}

	/** The total's Source cell names Estimated as soon as any single row was estimated. */
	static String totalSource(List<String> sources) {
		return sources.contains(ESTIMATED) ? ESTIMATED : FROM_CLAUDE;
	}

	/** {@link #totalSource} over rows whose last cell names their source. */
	private static String sourceOf(List<List<String>> rows) {
		var sources = new ArrayList<String>();
		for (var r : rows)
			sources.add(r.get(r.size() - 1));
		return totalSource(sources);
	}

	/** An account's counts per item of the group: nonzero token types in their fixed order, other groups from HistoryView. */
	private static Map<String, Long> shares(HistoryNumbers.Account a, Group group) {
		if (group != Group.KIND)
			return HistoryView.names(a, group.by());
		var out = new LinkedHashMap<String, Long>();
		// Only the first four kinds are read, and a zero kind gets no row. Items keep the Input,
		// Cache write, Cache read, Output order before ranking.
		for (int k = 0; k < a.kinds.size() && k < TOKEN_TYPES.length; k++)
			if (a.kinds.get(k) > 0)
				out.put(TOKEN_TYPES[k], a.kinds.get(k));
		return out;
	}

	/**
	 * The part as a percentage of the total: a whole number from 0.95 up and for an empty part, one
	 * decimal with a % sign below that, "<0.1%" for tiny parts; empty when there is no total.
	 */
	private static String share(long part, long total) {
		if (total <= 0)
			return "";
		double pct = 100.0 * part / total;
		// Shares below 0.95% keep one decimal with a % sign, and larger shares round to a whole
		// number with no sign. For example, 3 of 400 gives "0.8%", 1 of 2000 gives "<0.1%", and 19
		// of 2000 gives "1". A zero part falls through and prints "0".
		if (part > 0 && !(pct >= 0.95))
			return pct < 0.1 ? "<0.1%" : String.format(Locale.ROOT, "%.1f%%", pct);
		return Long.toString(Math.round(pct));
	}

	/** The CSV: info rows, the notes, a blank row, then the table with shares as plain numbers. */
	private static String csv(List<String[]> info, Table table,
			Choice choice) {
		// A leading U+FEFF marks the file as UTF-8 for spreadsheet apps that would otherwise guess
		// another encoding.
		var csv = new StringBuilder(choice.bom() ? "\ufeff" : "");
		for (var row : info)
			// A row without a label writes its value alone.
			csv.append(row[0] == null ? "" : cell(row[0]) + ",").append(cell(row[1])).append(CRLF);
		csv.append(cell(NOTE)).append(CRLF)
				.append(cell(WEIGHTED_NOTE))
				.append(CRLF).append(CRLF); // a blank row splits the notes from the table
		line(csv, table.header);
		int shareCol = table.header.indexOf(SHARE);
		for (var row : table.flat())
			line(csv, plain(row, shareCol));
		return csv.toString();
	}

	/** The row with the % sign dropped from its share cell. */
	private static List<String> plain(List<String> row, int shareCol) {
		// Only decimal shares and "<0.1%" carry a %, so only they change here ("<0.1%" becomes
		// "<0.1"). Whole-number shares already lack the sign.
		if (shareCol < 0 || shareCol >= row.size() || !row.get(shareCol).endsWith("%"))
			return row;
		var out = new ArrayList<>(row);
		out.set(shareCol, row.get(shareCol).substring(0, row.get(shareCol).length() - 1));
		return out;
	}

	private static void line(StringBuilder csv, List<String> cells) {
		for (int i = 0; i < cells.size(); i++)
			csv.append(i == 0 ? "" : ",").append(cell(cells.get(i)));
		csv.append(CRLF);
	}

	/** The Markdown summary: the notes, a title, the info list, one table per section, then the total. */
	private static String summary(List<String[]> info, Table table,
			Choice choice) {
		var s = new StringBuilder(
				md(NOTE) + '\n' + md(WEIGHTED_NOTE)
				+ "\n\n# " + "Stintmon" + " history\n\n");
		for (var p : info)
			s.append("- ").append(p[0] == null ? "" : md(p[0]) + ": ").append(md(p[1])).append('\n');
		// Within one account, the columns skip the Account name: it heads the section.
		var inner = table.header.subList(1, table.header.size());
		for (var sec : table.sections) {
			s.append("\n## ").append(md(sec.account == null ? "Accounts" : sec.account)).append("\n\n");
			row(s, sec.account == null ? table.header : inner);
			// The separator row needs one cell per column, or Markdown will not treat the lines as
			// a table.
			s.append("|---".repeat(sec.account == null ? table.header.size() : inner.size())).append("|\n");
			for (var row : sec.rows)
				row(s, row);
			if (sec.subtotal != null)
				row(s, sec.subtotal);
		}
		// The total's token count sits after the label, and after the empty group cell when there is one.
		String totalTokens = table.total.get(choice.group() == Group.ACCOUNT ? 1 : 2);
		s.append("\n## Total\n\n").append(totalTokens).append(' ').append(table.unit).append(" (")
				.append(md(table.total.get(table.total.size() - 1))).append(")\n"); // total, then Source
		return s.toString();
	}

	private static void row(StringBuilder s, List<String> cells) {
		s.append('|');
		for (var c : cells)
			s.append(' ').append(md(c)).append(" |");
		s.append('\n');
	}

	/** One summary-table cell: a pipe would end the cell, a line break the row. */
	static String md(String s) {
		// A backslash escapes itself, or it would un-escape the pipe after it.
		return s.replace("\\", "\\\\").replace("|", "\\|").replace('\r', ' ').replace('\n', ' '); // line breaks fold into a space
	}

	/** CSV line end. */
	private static final String CRLF = "\r\n";

	/**
	 * RFC 4180: quote when the value holds comma, quote or line break, doubling inner quotes, so a
	 * name like {@code A, B} survives instead of shifting columns.
	 */
	public static String cell(String s) {
		if (s == null)
			return "";
		// The apostrophe goes in before the quoting check, so it ends up inside the quotes when
		// the value also needs them. For example, a leading CR still gets quoted because the value
		// contains a CR.
		if (!s.isEmpty() && "=+-@\t\r".indexOf(s.charAt(0)) >= 0)
			s = "'" + s; // prevent spreadsheets from executing formula-looking cells
		// Quoting is needed for comma, quote, LF and CR. Any of these unquoted would split a cell
		// or a row.
		boolean q = s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0;
		return q ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
	}

	/* ------------------------------------------------------------------ */
	/* Private formatting helpers (time zone, minutes, days, months). */
	/* ------------------------------------------------------------------ */

	/** The row naming the time zone the times are in: the phone's, or the PC's when {@code onPc}. */
	private static String timesIn(ZoneId z, boolean onPc) {
		return (onPc ? TIMES_ON_PC : TIMES_ON_PHONE) + z.getId() + ").";
	}

	/** The zone's ID with its offset at the given moment. */
	private static String timeZone(long atMs, ZoneId zone) {
		var now = Instant.ofEpochMilli(atMs).atZone(zone);
		String off = now.getOffset().getTotalSeconds() == 0 ? "+00:00" : now.getOffset().getId(); // "Z" → +00:00
		return zone.getId() + " (UTC" + off + ")";
	}

	// Minute format for the export time and hourly steps.
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private static String minute(long atMs, ZoneId zone) {
		return MINUTE.format(Instant.ofEpochMilli(atMs).atZone(zone));
	}

	private static LocalDate date(long atMs, ZoneId zone) {
		return HistoryView.named(atMs, HistoryView.Range.DAY, zone).toLocalDate();
	}

	private static String day(long atMs, ZoneId zone) {
		return date(atMs, zone).toString();
	}

	private static String month(long atMs, ZoneId zone) {
		return YearMonth.from(HistoryView.named(atMs, HistoryView.Range.MONTH, zone)).toString();
	}
}
