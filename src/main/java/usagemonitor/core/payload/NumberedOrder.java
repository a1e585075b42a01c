package usagemonitor.core.payload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.SessionOrder;
import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;

/**
 * A {@link SessionOrder} with every session id replaced by a number.
 */
public record NumberedOrder(SessionOrder.Mode mode, List<Integer> pins, List<Integer> mine, long at) {

	/**
	 * fromMap refuses a map whose keys are not exactly these.
	 */
	static final Set<String> KEYS = Set.of("mode", "pins", "mine", "at");

	public NumberedOrder {
		pins = List.copyOf(pins);
		mine = List.copyOf(mine);
	}

	/** Numbers the order's ids; an id with no number is left out. */
	public static NumberedOrder of(SessionOrder order, long at, Map<String, Integer> numbers) {
		// pins and mine keep their order. The check in numbered keeps only the first place of any
		// number.
		return new NumberedOrder(order.mode(), numbered(order.pins(), numbers), numbered(order.mine(), numbers), at);
	}

	private static List<Integer> numbered(List<String> ids, Map<String, Integer> numbers) {
		var out = new ArrayList<Integer>();
		for (var id : ids) {
			var n = numbers.get(id);
			// Two ids with the same number keep only the first one's place.
			if (n != null && !out.contains(n)) out.add(n);
		}
		return out;
	}

	/**
	 * Turns the order back into ids. A number with no id in {@code ids} is dropped.
	 */
	public SessionOrder toOrder(Map<Integer, String> ids) {
		var pins = new ArrayList<String>();
		for (var number : this.pins) if (ids.containsKey(number)) pins.add(ids.get(number));
		var mine = new ArrayList<String>();
		for (var number : this.mine) if (ids.containsKey(number)) mine.add(ids.get(number));
		return new SessionOrder(mode, pins, mine);
	}

	/** The order with each number written as its text, in place of an id. */
	public SessionOrder byNumber() {
		return new SessionOrder(mode, pins.stream().map(String::valueOf).toList(),
				mine.stream().map(String::valueOf).toList());
	}

	/** Reads an order whose ids are numbers back as numbers; anything else is left out. */
	public static NumberedOrder fromNumbers(SessionOrder order, long at) {
		return new NumberedOrder(order.mode(), numbers(order.pins()), numbers(order.mine()), at);
	}

	private static List<Integer> numbers(List<String> strings) {
		var out = new ArrayList<Integer>();
		for (var s : strings) {
			// Only 1 to 999 with no leading zero or sign. For example, "07", "0" and "1000" are
			// left out. Three digits always fit an int.
			if (s.matches("[1-9][0-9]{0,2}") && !out.contains(Integer.valueOf(s))) out.add(Integer.valueOf(s));
		}
		return out;
	}

	/** The keys are written in a fixed order. */
	Map<String, Object> toMap() {
		var map = new LinkedHashMap<String, Object>();
		// Every mode other than MY_ORDER is written as "auto".
		map.put("mode", mode == SessionOrder.Mode.MY_ORDER ? "mine" : "auto");
		map.put("pins", pins.stream().map(Integer::longValue).toList());
		map.put("mine", mine.stream().map(Integer::longValue).toList());
		map.put("at", at);
		return map;
	}

	/**
	 * Reads an order back out.
	 *
	 * @param current the numbers that may appear, or {@code null} to accept any number in range. Range
	 *                and shape are checked either way.
	 */
	static NumberedOrder fromMap(Object value, Set<Integer> current, String where) throws PayloadException {
		var map = LinkPayload.map(value, where);
		// One extra key or one missing key is enough to refuse the order.
		if (!KEYS.equals(map.keySet())) throw new PayloadException(where + ": unknown or missing keys");

		var mode = map.get("mode");
		if (!"mine".equals(mode) && !"auto".equals(mode)) throw new PayloadException(where + ".mode: unknown");

		return new NumberedOrder(
				"mine".equals(mode) ? SessionOrder.Mode.MY_ORDER : SessionOrder.Mode.AUTOMATIC,
				labels(map.get("pins"), current, where + ".pins"),
				labels(map.get("mine"), current, where + ".mine"),
				LinkPayload.integer(map.get("at"), where + ".at", 0, Long.MAX_VALUE));
	}

	private static List<Integer> labels(Object value, Set<Integer> current, String where) throws PayloadException {
		var values = LinkPayload.list(value, where, LinkPayload.MAX_SESSIONS);
		var out = new ArrayList<Integer>();
		// A number listed twice would give one session two places in the order.
		var seen = new HashSet<Integer>();
		for (var label : values) {
			// Numbers start at 1, the same lower bound that numbers enforces.
			var n = (int) LinkPayload.integer(label, where, 1, LinkPayload.MAX_LABEL);
			if (!seen.add(n)) throw new PayloadException(where + ": a number twice");
			if (current != null && !current.contains(n)) throw new PayloadException(where + ": a session not listed");
			out.add(n);
		}
		return out;
	}

	public byte[] encode() {
		// Only numbers and fixed words, so this write cannot fail.
		return Json.write(toMap()).getBytes(StandardCharsets.UTF_8);
	}

	public static NumberedOrder decode(byte[] bytes) throws PayloadException {
		Object parsed;
		try {
			parsed = Json.parse(new String(bytes, StandardCharsets.UTF_8));
		} catch (JsonException e) {
			throw new PayloadException("order: not JSON");
		}
		// null here lets decode accept any number in range, since there is no list of current
		// sessions to check against.
		return fromMap(parsed, null, "order");
	}
}
