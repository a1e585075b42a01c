package usagemonitor.core.payload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import usagemonitor.core.TokenBreakdown;

/** What the guest screen can say about a session. */
public final class SessionDetail {

	/** The longest text field, in code points. */
	public static final int MAX_TEXT = 200;

	/** The most files a detail carries. */
	public static final int MAX_FILES = 8;

	/** The longest file name. */
	public static final int MAX_FILE = 80;
	/**
	 * The longest project name.
	 */
	public static final int MAX_PROJECT = 80;

	/** The largest task count a detail can carry. */
	public static final int MAX_TASKS = 500;

	/** The largest token count any one kind, row or hour can carry. */
	public static final long MAX_TOKENS = 1_000_000_000_000L;
	/**
	 * The longest session name.
	 */
	public static final int MAX_NAME = 80;

	/** The keys every detail has. */
	static final Set<String> KEYS = Set.of("w", "task", "said", "done", "of", "files", "proj", "start", "active", "tok");

	/**
	 * Keys a detail may lack. toMap leaves them out when they are null.
	 */
	static final Set<String> OPTIONAL_KEYS = Set.of("name", "spent");

	static final Set<String> SPENT_KEYS = Set.of("rows", "n", "in", "cw", "cr", "out");

	/** Where each row spent by hour, present only when some row has that. */
	static final Set<String> OPTIONAL_SPENT_KEYS = Set.of("drill");

	/** The most hours one drill carries. */
	public static final int MAX_HOURS = 193;

	/**
	 * One hour in milliseconds: 60 × 60 × 1000.
	 */
	static final long HOUR = 3_600_000;

	/** The most rows a breakdown carries. */
	public static final int MAX_SPENT_ROWS = 10;

	/** The longest tool name. */
	public static final int MAX_TOOL_NAME = 60;

	/** The largest folded tool count accepted. */
	public static final int MAX_FOLDED = 10_000;

	/** What the session spent, by tool and by kind; null when there is none. */
	public final TokenBreakdown spent;

	/** The session's name; null when there is none. */
	public final String name;

	/** What the session is working on now. */
	public final String workingOn;

	/** The session's task; may be null. */
	public final String task;

	/** What the session said last; may be null. */
	public final String said;

	/** How many of {@link #of} tasks are done. */
	public final int done;
	/**
	 * decode keeps done between 0 and of.
	 */
	public final int of;

	/** The file names the session shows. */
	public final List<String> files;

	/** The project name; null when there is none. */
	public final String project;

	/** When the run began and when it was last active, as epoch millis; null when unknown. */
	public final Long started;
	public final Long active;

	/** The session's tokens; null when unknown. */
	public final Long tokens;

	public SessionDetail(String workingOn, String task, String said, int done, int of,
			List<String> files, String project, Long started, Long active, Long tokens) {
		this(workingOn, task, said, done, of, files, project, started, active, tokens, null);
	}

	public SessionDetail(String workingOn, String task, String said, int done, int of,
			List<String> files, String project, Long started, Long active, Long tokens, String name) {
		this(workingOn, task, said, done, of, files, project, started, active, tokens, name, null);
	}

	private SessionDetail(String workingOn, String task, String said, int done, int of,
			List<String> files, String project, Long started, Long active, Long tokens,
			String name, TokenBreakdown spent) {
		this.workingOn = workingOn;
		this.task = task;
		this.said = said;
		this.done = done;
		this.of = of;
		// List.copyOf refuses null elements, so no file name is null.
		this.files = List.copyOf(files);
		this.project = project;
		this.started = started;
		this.active = active;
		this.tokens = tokens;
		this.name = name;
		this.spent = spent;
	}

	/** A copy without the task, what was said and the files. */
	public SessionDetail brief() {
		// The name and the breakdown are kept.
		return new SessionDetail(workingOn, null, null, done, of, List.of(), project, started, active, tokens, name, spent);
	}

	/** The same detail, with the breakdown attached. */
	public SessionDetail withSpent(TokenBreakdown spent) {
		return new SessionDetail(workingOn, task, said, done, of, files, project, started, active, tokens, name, spent);
	}

	Map<String, Object> toMap() {
		var map = new LinkedHashMap<String, Object>();
		map.put("w", workingOn);
		map.put("task", task);
		map.put("said", said);
		map.put("done", (long) done);
		map.put("of", (long) of);
		map.put("files", new ArrayList<Object>(files));
		map.put("proj", project);
		map.put("start", started);
		map.put("active", active);
		map.put("tok", tokens);
		// Left out rather than written as null.
		if (name != null) map.put("name", name);
		if (spent != null) map.put("spent", spentMap(spent));
		return map;
	}

	/** Whether the breakdown, once written, would be read back without breaking a rule. */
	public static boolean carries(TokenBreakdown spent) {
		try {
			spent(spentMap(spent), "spent");
			return true;
		} catch (PayloadException e) {
			return false;
		}
	}

	static Map<String, Object> spentMap(TokenBreakdown spent) {
		var map = new LinkedHashMap<String, Object>();
		var rows = new ArrayList<Object>();
		// Each row is written as [name, tokens]. decode reads the Row's third value back as 0.
		for (var row : spent.rows()) rows.add(new ArrayList<>(List.of(row.name(), row.tokens())));
		map.put("rows", rows);
		map.put("n", (long) spent.other().tools());
		map.put("in", spent.input());
		map.put("cw", spent.cacheWrites());
		map.put("cr", spent.cacheReads());
		map.put("out", spent.output());
		// Written only when some row has a history, one entry per row.
		if (spent.hasDrills()) {
			var drills = new ArrayList<Object>();
			for (var row : spent.rows()) drills.add(drillList(spent.drill(row.name())));
			map.put("drill", drills);
		}
		return map;
	}

	/** Four kinds, the start, and the hours as {@code [hoursAfterStart, tokens]} - the start is written
	 * once so each hour is a small number. */
	private static List<Object> drillList(TokenBreakdown.Drill drill) {
		// The TreeSet sorts the hours ascending, so the slice below keeps the latest ones.
		List<Long> hours = new ArrayList<>(new TreeSet<>(drill.byHour().keySet()));
		// Only the latest hours a reader accepts are kept.
		if (hours.size() > MAX_HOURS) hours = hours.subList(hours.size() - MAX_HOURS, hours.size());
		// The earliest kept hour becomes the start, or 0 when there are none.
		var start = hours.isEmpty() ? 0 : hours.get(0);

		var hoursOut = new ArrayList<Object>();
		// For example, a start of 7,200,000 and an hour at 18,000,000 give 3. The division rounds
		// down, so a time that is not a whole number of hours after the start reads back earlier.
		for (var hour : hours) hoursOut.add(new ArrayList<>(List.of((hour - start) / HOUR, drill.byHour().get(hour))));

		return new ArrayList<>(List.of(
				drill.input(), drill.cacheWrites(), drill.cacheReads(), drill.output(), start, hoursOut));
	}

	/**
	 * @param place names the row that carried this, for the error message
	 */
	private static TokenBreakdown.Drill drill(Object value, String place, long row) throws PayloadException {
		var drill = LinkPayload.list(value, place, 6);
		// Exactly six entries: four kinds, the start and the hours.
		if (drill.size() != 6) throw new PayloadException(place + ": must be four kinds, a start and its hours");

		var kinds = new long[4];
		var sum = 0L;
		for (var i = 0; i < 4; i++) {
			kinds[i] = LinkPayload.integer(drill.get(i), place + "[" + i + "]", 0, MAX_TOKENS);
			sum += kinds[i];
		}
		// The kinds must add up to the row's tokens, give or take a little rounding.
		if (Math.abs(sum - row) > 4) throw new PayloadException(place + ": its kinds don't add up to its row");

		// The bound on start keeps start + hours × HOUR from overflowing. At most 1930 hours is
		// about 6.9 × 10^9 ms, far below half of a long.
		var start = LinkPayload.integer(drill.get(4), place + "[4]", 0, Long.MAX_VALUE >> 1);
		var raw = LinkPayload.list(drill.get(5), place + "[5]", MAX_HOURS);

		var byHour = new LinkedHashMap<Long, Long>();
		var hourSum = 0L;
		var last = -1L;
		for (var i = 0; i < raw.size(); i++) {
			var pair = LinkPayload.list(raw.get(i), place + "[5][" + i + "]", 2);
			if (pair.size() != 2) throw new PayloadException(place + "[5][" + i + "]: must be an hour and a number");
			var hours = LinkPayload.integer(pair.get(0), place + "[5][" + i + "][0]", 0, 1930);
			// Strictly forward, so no hour is named twice.
			if (hours <= last) throw new PayloadException(place + "[5][" + i + "]: the hours must go forward");
			last = hours;

			var tokens = LinkPayload.integer(pair.get(1), place + "[5][" + i + "][1]", 0, MAX_TOKENS);
			hourSum += tokens;
			// This rebuilds the hour's time. For example, a start of 7,200,000 plus 3 hours gives
			// 18,000,000.
			byHour.put(start + hours * HOUR, tokens);
		}

		// The hours may not hold more than the kinds, give or take rounding.
		if (hourSum > sum + 4) throw new PayloadException(place + ": its hours hold more than the row");

		return new TokenBreakdown.Drill(kinds[0], kinds[1], kinds[2], kinds[3], byHour);
	}

	static TokenBreakdown spent(Object value, String place) throws PayloadException {
		var spent = LinkPayload.map(value, place);
		LinkPayload.keys(spent, SPENT_KEYS, OPTIONAL_SPENT_KEYS, place);
		var input = LinkPayload.integer(spent.get("in"), place + ".in", 0, MAX_TOKENS);
		var cacheWrites = LinkPayload.integer(spent.get("cw"), place + ".cw", 0, MAX_TOKENS);
		var cacheReads = LinkPayload.integer(spent.get("cr"), place + ".cr", 0, MAX_TOKENS);
		var output = LinkPayload.integer(spent.get("out"), place + ".out", 0, MAX_TOKENS);
		// The bound of 10,000 makes the int cast lossless.
		var folded = (int) LinkPayload.integer(spent.get("n"), place + ".n", 0, MAX_FOLDED);

		// Each kind is bounded, so the sum cannot overflow a long.
		var total = input + cacheWrites + cacheReads + output;

		// The rows together may not hold more than all the tokens.
		var rows = LinkPayload.list(spent.get("rows"), place + ".rows", MAX_SPENT_ROWS);
		var tools = new ArrayList<TokenBreakdown.Row>();
		var visible = 0L;
		for (var i = 0; i < rows.size(); i++) {
			var slot = place + ".rows[" + i + "]";
			var pair = LinkPayload.list(rows.get(i), slot, 2);
			if (pair.size() != 2) throw new PayloadException(slot + ": must be a name and a number");
			var name = LinkPayload.name(pair.get(0), slot + "[0]", MAX_TOOL_NAME);
			var count = LinkPayload.integer(pair.get(1), slot + "[1]", 0, MAX_TOKENS);
			visible += count;
			tools.add(new TokenBreakdown.Row(name, count, 0));
		}
		// At most ten rows of at most 10^12 tokens each cannot overflow visible.
		if (visible > total) throw new PayloadException(place + ": the rows hold more than all the tokens");

		var drills = new LinkedHashMap<String, TokenBreakdown.Drill>();
		if (spent.containsKey("drill")) {
			var given = LinkPayload.list(spent.get("drill"), place + ".drill", MAX_SPENT_ROWS);
			// Positional: one drill per row, in the rows' order.
			if (given.size() != tools.size()) throw new PayloadException(place + ".drill: one for each row");
			for (var i = 0; i < given.size(); i++) {
				// Each drill is checked against its own row's tokens. If two rows share a name,
				// only the later drill is kept.
				drills.put(tools.get(i).name(), drill(given.get(i), place + ".drill[" + i + "]", tools.get(i).tokens()));
			}
		}
		return TokenBreakdown.of(tools, folded, input, cacheWrites, cacheReads, output, drills);
	}

	static SessionDetail decode(Object value, String place) throws PayloadException {
		var detail = LinkPayload.map(value, place);
		LinkPayload.keys(detail, KEYS, OPTIONAL_KEYS, place);
		// Only "w" must be present as text. task and said may be null.
		var workingOn = text(detail.get("w"), place + ".w", true);
		var task = text(detail.get("task"), place + ".task", false);
		var said = text(detail.get("said"), place + ".said", false);
		var of = (int) LinkPayload.integer(detail.get("of"), place + ".of", 0, MAX_TASKS);
		// done is bounded by of, so of must be read first.
		var done = (int) LinkPayload.integer(detail.get("done"), place + ".done", 0, of);
		var rawFiles = LinkPayload.list(detail.get("files"), place + ".files", MAX_FILES);
		var files = new ArrayList<String>();
		for (int i = 0; i < rawFiles.size(); i++) {
			files.add(LinkPayload.name(rawFiles.get(i), place + ".files[" + i + "]", MAX_FILE));
		}
		var proj = detail.get("proj");
		var project = proj == null ? null : LinkPayload.name(proj, place + ".proj", MAX_PROJECT);

		// Absent means the session has no name.
		String name = null;
		if (detail.containsKey("name")) name = LinkPayload.name(detail.get("name"), place + ".name", MAX_NAME);

		return new SessionDetail(workingOn, task, said, done, of, files, project,
				time(detail.get("start"), place + ".start"),
				time(detail.get("active"), place + ".active"),
				detail.get("tok") == null ? null : LinkPayload.integer(detail.get("tok"), place + ".tok", 0, MAX_TOKENS),
				name,
				detail.containsKey("spent") ? spent(detail.get("spent"), place + ".spent") : null);
	}

	static String text(Object value, String place, boolean required) throws PayloadException {
		// A null value for a required field goes on to fail the text check below.
		if (value == null && !required) return null;
		if (!(value instanceof String s)) throw new PayloadException(place + ": must be text");

		// Counted in code points, not chars.
		var length = s.codePointCount(0, s.length());
		// For example, a character outside the Basic Multilingual Plane is two chars but one code
		// point. Leading or trailing whitespace is refused.
		if (length < 1 || length > MAX_TEXT || !s.strip().equals(s)) {
			throw new PayloadException(place + ": must be 1-" + MAX_TEXT + " characters");
		}
		// Control and format characters and the line and paragraph separators are refused.
		for (var i = 0; i < s.length(); i++) {
			var ch = s.charAt(i);
			if (Character.isISOControl(ch) || Character.getType(ch) == Character.FORMAT
					|| ch == '\u2028' || ch == '\u2029') {
				throw new PayloadException(place + ": has a character that is not allowed");
			}
		}
		return s;
	}

	private static Long time(Object value, String place) throws PayloadException {
		// A time, when present, is 0 or more.
		return value == null ? null : LinkPayload.integer(value, place, 0, Long.MAX_VALUE);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SessionDetail d
				&& d.workingOn.equals(workingOn) && Objects.equals(d.task, task) && Objects.equals(d.said, said)
				&& d.done == done && d.of == of && d.files.equals(files) && Objects.equals(d.project, project)
				&& Objects.equals(d.started, started) && Objects.equals(d.active, active)
				&& Objects.equals(d.tokens, tokens)
				&& Objects.equals(d.name, name)
				// Breakdowns compare by their written form.
				&& Objects.equals(d.spent == null ? null : spentMap(d.spent), spent == null ? null : spentMap(spent));
	}

	@Override
	public int hashCode() {
		// spent is left out of the hash, so details that are equal still hash alike.
		return Objects.hash(workingOn, task, said, done, of, files, project, started, active, tokens, name);
	}
}
