/*
 * Holds the script items and watched entries the collector reports, plus whether phone edits are
 * accepted, and turns them into JSON and back. encode builds ordered maps, writes them with
 * Json.write, then runs its own output through decode, so it can only produce bytes that decode
 * would read back. decode parses one JSON object, checks the root keys exactly, and checks every
 * item field by field. It rejects the whole list on the first bad entry or on a script number used
 * twice. Both lists are copied on construction and cannot be changed afterwards.
 */
package usagemonitor.core.scripts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;
import usagemonitor.core.payload.LinkPayload;
import usagemonitor.core.payload.PayloadException;

/**
 * The scripts the collector shows the phone, and what each one is doing.
 *
 * Each script is shown under a name that is a {@link LinkPayload#isAlias alias}.
 */
public final class ScriptList {

	public static final int VERSION = 1;

	/**
	 * These are only the required root keys: decode adds "watched" and "edits" to its copy when
	 * they are present, and then demands an exact match.
	 */
	static final Set<String> ROOT_KEYS = Set.of("v", "scripts");

	static final Set<String> ITEM_KEYS = Set.of("n", "alias", "state");

	/** Keys a script may have besides the required ones. */
	static final Set<String> ITEM_OPTIONAL = Set.of("about", "next", "code");

	/**
	 * Item.running treats "run" and "wait" as running, and the other three states as not running.
	 */
	public static final Set<String> STATES = Set.of("run", "wait", "stop", "end", "fail");

	/** Most characters written about a script. */
	public static final int MAX_ABOUT = 200;

	public static final int MAX_WATCHED = 60;

	static final Set<String> WATCHED_KEYS = Set.of("label", "state", "last");

	public static final Set<String> WATCH_STATES = Set.of("run", "ready", "queued", "off", "missing", "stopped", "unknown");

	public static final int MAX_SCRIPTS = 50;

	public final List<Item> items;

	/** Watched items, listed apart from the scripts. */
	public final List<Watched> watched;

	/**
	 * Whether the collector will accept edits to a script from the phone.
	 */
	public final boolean edits;

	/**
	 * With this constructor there are no watched entries and edits are off.
	 */
	public ScriptList(List<Item> items) {
		this(items, List.of());
	}

	public ScriptList(List<Item> items, List<Watched> watched) {
		this(items, watched, false);
	}

	public ScriptList(List<Item> items, List<Watched> watched, boolean edits) {
		// List.copyOf gives unmodifiable copies and rejects null elements, so later changes to the
		// caller's lists are not seen here.
		this.items = List.copyOf(items);
		this.watched = List.copyOf(watched);
		this.edits = edits;
	}

	/**
	 * @param next the moment of the next scheduled run, if there is one.
	 * @param code a run that has ended says how it ended.
	 */
	public record Item(int number, String alias, String state, String about, Long next, Integer code) {

		public Item(int number, String alias, String state) {
			this(number, alias, state, null);
		}

		public Item(int number, String alias, String state, String about) {
			this(number, alias, state, about, null, null);
		}

		/**
		 * This reads state without a null check, so it relies on state having been set, as decode
		 * always does.
		 */
		public boolean running() { return state.equals("run") || state.equals("wait"); }
	}

	/**
	 * @param lastRun when it last ran, if ever.
	 */
	public record Watched(String label, String state, Long lastRun) {}

	public byte[] encode() throws PayloadException {
		var scripts = new ArrayList<Object>();
		for (var s : items) {
			var o = new LinkedHashMap<String, Object>();
			// Numbers are put in as long, and decode reads them back as any Number, checking that
			// they are whole.
			o.put("n", (long) s.number());
			o.put("alias", s.alias());
			o.put("state", s.state());
			if (s.about() != null) o.put("about", s.about());
			if (s.next() != null) o.put("next", s.next());
			if (s.code() != null) o.put("code", (long) s.code());
			scripts.add(o);
		}
		var root = new LinkedHashMap<String, Object>();
		root.put("v", (long) VERSION);
		root.put("scripts", scripts);
		// An empty watched list is left out entirely; decode then yields List.of(), so equals
		// still holds after a round trip.
		if (!watched.isEmpty()) {
			var res = new ArrayList<Object>();
			for (var r : watched) {
				var o = new LinkedHashMap<String, Object>();
				o.put("label", r.label());
				o.put("state", r.state());
				// The "last" key is always written, even as null, because decode requires exactly
				// label, state and last.
				o.put("last", r.lastRun());// null when never
				res.add(o);
			}
			root.put("watched", res);
		}
		// Edits that are off are shown by the key being absent, since decode refuses any value for
		// "edits" other than true.
		if (edits) root.put("edits", true);
		// The decode that follows throws PayloadException for anything it would not accept, such
		// as an alias that fails LinkPayload.isAlias or a 201-character about.
		var bytes = Json.write(root).getBytes(StandardCharsets.UTF_8);
		// Only say what could be read back
		decode(bytes);
		return bytes;
	}

	/**
	 * Validates every entry. No number may be used twice.
	 */
	public static ScriptList decode(byte[] body) throws PayloadException {
		Map<String, Object> root;
		try {
			// Malformed UTF-8 is replaced by this String constructor rather than rejected, so bad
			// bytes only fail here if they break the JSON.
			root = Json.parseObject(new String(body, StandardCharsets.UTF_8));
		} catch (JsonException | IllegalArgumentException e) {
			throw new PayloadException("scripts: not JSON");
		}
		// Optional root keys are allowed when present
		var rootKeys = new HashSet<>(ROOT_KEYS);
		// For {"v":1,"scripts":[],"edits":true} the expected set becomes {v, scripts, edits}; an
		// extra key such as "x" still fails the exact comparison.
		for (var optional : List.of("watched", "edits")) {
			if (root.containsKey(optional)) rootKeys.add(optional);
		}
		keys(root, rootKeys, "scripts");
		if (root.containsKey("edits") && !Boolean.TRUE.equals(root.get("edits"))) {
			throw new PayloadException("scripts.edits: must be true when there");
		}
		// The comparison is done on doubles, so 1 and 1.0 both pass.
		if (!(root.get("v") instanceof Number v) || v.doubleValue() != VERSION) {
			throw new PayloadException("scripts.v: must be " + VERSION);
		}
		if (!(root.get("scripts") instanceof List<?> scripts) || scripts.size() > MAX_SCRIPTS) {
			throw new PayloadException("scripts.scripts: must be a list of at most " + MAX_SCRIPTS);
		}
		var items = new ArrayList<Item>();
		for (var entry : scripts) {
			if (!(entry instanceof Map<?, ?> o)) {
				throw new PayloadException("scripts.scripts: items must be objects");
			}
			itemKeys(o);
			// The rint test turns away 3.5, and the range turns away 10000, so the later intValue
			// is exact.
			if (!(o.get("n") instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue()) || n.doubleValue() < ScriptControl.MIN_ID || n.doubleValue() > ScriptControl.MAX_ID) {
				throw new PayloadException("script.n: must be a whole number 1-9999");
			}
			if (!(o.get("alias") instanceof String alias) || !LinkPayload.isAlias(alias)) {
				throw new PayloadException("script.alias: not a valid alias");
			}
			if (!(o.get("state") instanceof String state) || !STATES.contains(state)) {
				throw new PayloadException("script.state: must be one of " + new TreeSet<>(STATES));
			}
			Object about = o.get("about");
			if (about != null && (!(about instanceof String a) || !aboutOk(a))) {
				throw new PayloadException("script.about: must be one line of 1-" + MAX_ABOUT + " characters");
			}
			Object next = o.get("next");
			// A "next" key that is present must hold a number from 0 to 9e15; unlike "about", a
			// null value is refused here.
			if (o.containsKey("next") && (!(next instanceof Number nx) || nx.doubleValue() != Math.rint(nx.doubleValue()) || nx.doubleValue() < 0 || nx.doubleValue() > 9e15)) {
				throw new PayloadException("script.next: must be a time");
			}
			Object code = o.get("code");
			// The bounds keep the value within int, so intValue below does not wrap.
			if (o.containsKey("code") && (!(code instanceof Number cd) || cd.doubleValue() != Math.rint(cd.doubleValue()) || cd.doubleValue() < Integer.MIN_VALUE || cd.doubleValue() > Integer.MAX_VALUE)) {
				throw new PayloadException("script.code: must be a whole number");
			}
			int number = n.intValue();
			// This scans the items already read, so the cost grows with the square of the count,
			// but there are at most 50 scripts.
			if (items.stream().anyMatch(s -> s.number() == number)) {
				throw new PayloadException("script.n: used twice");
			}
			items.add(new Item(number, alias, state, (String) about, next == null ? null : ((Number) next).longValue(), code == null ? null : ((Number) code).intValue()));
		}
		var watched = root.containsKey("watched") ? watched(root.get("watched")) : List.<Watched> of();
		// Key presence is enough here because the check above already refused any value other than
		// true.
		return new ScriptList(items, watched, root.containsKey("edits"));
	}

	/** One line of 1-200 characters, without surrounding whitespace. */
	public static boolean aboutOk(String s) {
		// Code points are counted rather than chars, so 200 characters outside the Basic
		// Multilingual Plane (400 chars) still pass.
		int n = s.codePointCount(0, s.length());
		if (n < 1 || n > MAX_ABOUT) return false;
		// strip removes leading and trailing Unicode whitespace, so " note" or "note " is
		// rejected.
		if (!s.strip().equals(s)) return false;
		// The check goes char by char, so a line separator such as U+2028 or a zero-width format
		// character anywhere in the text fails.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// No control, line or paragraph separator, or invisible format character
			if (Character.isISOControl(c)
					|| Character.getType(c) == Character.LINE_SEPARATOR
					|| Character.getType(c) == Character.PARAGRAPH_SEPARATOR
					|| Character.getType(c) == Character.FORMAT) {
				return false;
			}
		}
		return true;
	}

	private static List<Watched> watched(Object v) throws PayloadException {
		if (!(v instanceof List<?> l) || l.size() > MAX_WATCHED) {
			throw new PayloadException("scripts.watched: must be a list of at most " + MAX_WATCHED);
		}
		var out = new ArrayList<Watched>();
		for (var e : l) {
			if (!(e instanceof Map<?, ?> o)) {
				throw new PayloadException("scripts.watched: items must be objects");
			}
			// Exact keys apply here, so an entry with no "last" key fails even though null is
			// allowed as its value.
			keys(o, WATCHED_KEYS, "watched");
			if (!(o.get("label") instanceof String label) || !LinkPayload.isAlias(label)) {
				throw new PayloadException("watched.label: not a valid label");
			}
			if (!(o.get("state") instanceof String state) || !WATCH_STATES.contains(state)) {
				throw new PayloadException("watched.state: must be one of " + new TreeSet<>(WATCH_STATES));
			}
			Object last = o.get("last");
			if (last != null && (!(last instanceof Number t) || t.doubleValue() != Math.rint(t.doubleValue()) || t.doubleValue() < 0 || t.doubleValue() > 9e15)) {
				throw new PayloadException("watched.last: must be a time or null");
			}
			out.add(new Watched(label, state, last == null ? null : ((Number) last).longValue()));
		}
		return out;
	}

	/**
	 * Optional keys may be absent, unknown keys fail, and all three required keys must be present.
	 */
	private static void itemKeys(Map<?, ?> o) throws PayloadException {
		for (var k : o.keySet()) {
			if (!ITEM_KEYS.contains(k) && !ITEM_OPTIONAL.contains(k)) {
				throw new PayloadException("script: unknown key " + k);
			}
		}
		if (!o.keySet().containsAll(ITEM_KEYS)) {
			throw new PayloadException("script: must have the keys " + new TreeSet<>(ITEM_KEYS));
		}
	}

	private static void keys(Map<?, ?> o, Set<String> keys, String where) throws PayloadException {
		// Set equality ignores order but fails on any missing or extra key.
		if (!o.keySet().equals(keys)) {
			throw new PayloadException(where + ": must have exactly the keys " + new TreeSet<>(keys));
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ScriptList l && l.items.equals(items) && l.watched.equals(watched) && l.edits == edits;
	}

	/**
	 * Doubling and adding the edits bit lets two lists that differ only in edits usually hash
	 * differently, which fits equals comparing edits too.
	 */
	@Override
	public int hashCode() { return (items.hashCode() * 31 + watched.hashCode()) * 2 + (edits ? 1 : 0); }
}
