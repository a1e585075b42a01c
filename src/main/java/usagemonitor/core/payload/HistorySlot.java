package usagemonitor.core.payload;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.json.Json;
import usagemonitor.core.json.JsonException;

/**
 * One saved slot: what one span of use looked like. It keeps each account's tokens, a breakdown, the
 * largest sessions, each account's weekly share, the span it is measured against ({@code previous})
 * and the length of its budget ({@code period}).
 */
public record HistorySlot(
		long from,
		long to,
		List<Long> accounts,
		HistoryMore.Breakdown spent,
		List<Session> sessions,
		List<Double> weekPct,
		long previous,
		long period) {

	/**
	 * decode refuses a slot whose "v" is any other number, so changing this makes every slot
	 * already written unreadable.
	 */
	static final int VERSION = 1;

	/** The most sessions a slot keeps. */
	public static final int MAX_SESSIONS = 8;

	/** The largest encoded slot that is read. */
	public static final int MAX_BYTES = 16384;

	/** The largest weekly share accepted for one account. */
	static final double MAX_PCT = 10_000;

	/**
	 * The exact keys encode writes and decode checks a slot against.
	 */
	static final Set<String> KEYS = Set.of("v", "from", "to", "a", "brk", "s", "wk", "prev", "period");

	public record Session(String id, String name, int account, long tokens) {}

	public HistorySlot {
		// List.copyOf refuses null elements, so no account total and no session may be null.
		accounts = List.copyOf(accounts);
		sessions = List.copyOf(sessions);
		// A weekly share may be null, which List.copyOf would reject, so it is copied this way.
		weekPct = Collections.unmodifiableList(new ArrayList<>(weekPct));
		// decode enforces the same rule, one weekly share per account, from the other side.
		if (weekPct.size() != accounts.size()) throw new IllegalArgumentException("a weekly share per account");
	}

	/** All the tokens the accounts used in this span, added up. */
	public long total() {
		long sum = 0;
		for (long tokens : accounts) sum += tokens;
		return sum;
	}

	/** How far through the budget this span got, as a percentage; 0 when the span has no budget. */
	public double spanPct() {
		// For example, 50,000 tokens against a period of 200,000 gives 25.0. A span that overran
		// its budget gives more than 100.
		return period <= 0 ? 0 : 100.0 * total() / period;
	}

	/** Where a session's bar stands, relative to the biggest session in this slot, from 0 to 1. */
	public double sessionBar(Session session) {
		// Starting at 1 means an empty slot or one whose sessions all have 0 tokens divides by 1,
		// not 0. For example, a session of 100 tokens under a largest of 400 gives 0.25.
		long largest = 1;
		for (Session candidate : sessions) largest = Math.max(largest, candidate.tokens());
		// The cap keeps a session larger than any in this slot at 1.
		return Math.min(1, (double) session.tokens() / largest);
	}

	public byte[] encode() throws PayloadException {
		var map = new LinkedHashMap<String, Object>();
		map.put("v", VERSION);
		map.put("from", from);
		map.put("to", to);
		map.put("a", new ArrayList<Object>(accounts));
		map.put("brk", spent.toMap());

		var rows = new ArrayList<Object>();
		for (var session : sessions) {
			var row = new ArrayList<Object>();
			// A session with no name is written with a null name, and so is a session with no id
			// that is named "Other".
			row.add(session.name() == null || session.id() == null && "Other".equals(session.name()) ? null : session.name());
			row.add(session.account());
			row.add(session.tokens());
			rows.add(row);
		}
		map.put("s", rows);

		// A null share is written as null, so there is still one entry per account.
		map.put("wk", new ArrayList<Object>(weekPct));
		map.put("prev", previous);
		map.put("period", period);

		byte[] out;
		try {
			out = Json.write(map).getBytes(StandardCharsets.UTF_8);
		} catch (JsonException e) {
			// Something in the slot that JSON cannot write.
			throw new PayloadException("slot: " + e.getMessage());
		}
		// A slot that could not be read back is rejected now, when it is written.
		decode(out, accounts.size());
		return out;
	}

	/**
	 * @param accountCount how many accounts the slot must hold.
	 */
	public static HistorySlot decode(byte[] bytes, int accountCount) throws PayloadException {
		var where = "slot";
		// Checked before parsing, so an oversized slot is never parsed.
		if (bytes.length > MAX_BYTES) throw new PayloadException(where + ": too long");
		Map<String, Object> map;
		try {
			map = Json.parseObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (JsonException e) {
			throw new PayloadException(where + ": not JSON");
		}
		LinkPayload.keys(map, KEYS, where);
		if (LinkPayload.integer(map.get("v"), where + ".v", 0, Integer.MAX_VALUE) != VERSION) {
			throw new PayloadException(where + ".v: not this version");
		}
		var from = LinkPayload.integer(map.get("from"), where + ".from", 0, Long.MAX_VALUE);
		// The lower bound is from, so to is never before from.
		var to = LinkPayload.integer(map.get("to"), where + ".to", from, Long.MAX_VALUE);

		var rawAccounts = LinkPayload.list(map.get("a"), where + ".a", LinkPayload.MAX_ACCOUNTS);
		// The caller says how many accounts there are, and the slot must match it exactly.
		if (rawAccounts.size() != accountCount) throw new PayloadException(where + ".a: one per account");
		var accounts = new ArrayList<Long>();
		for (var a : rawAccounts) accounts.add(LinkPayload.integer(a, where + ".a", 0, HistoryNumbers.MAX_TOKENS));

		var sessions = new ArrayList<Session>();
		for (var rawRow : LinkPayload.list(map.get("s"), where + ".s", MAX_SESSIONS)) {
			// A row has at most three entries, and the next check demands exactly three.
			var row = LinkPayload.list(rawRow, where + ".s", 3);
			if (row.size() != 3) throw new PayloadException(where + ".s: name, account and tokens");
			// The id is not stored, so a session read back has none.
			String name = null;
			if (row.get(0) != null) {
				if (!(row.get(0) instanceof String s) || !LinkPayload.isName(s, 40)) {
					throw new PayloadException(where + ".s: a name that is not allowed");
				}
				name = s;
			}
			// The account is an index into the accounts, so it runs from 0 to accountCount - 1.
			sessions.add(new Session(null, name,
					(int) LinkPayload.integer(row.get(1), where + ".s", 0, accountCount - 1),
					LinkPayload.integer(row.get(2), where + ".s", 0, HistoryNumbers.MAX_TOKENS)));
		}

		var rawWeek = LinkPayload.list(map.get("wk"), where + ".wk", LinkPayload.MAX_ACCOUNTS);
		if (rawWeek.size() != accountCount) throw new PayloadException(where + ".wk: one per account");
		var week = new ArrayList<Double>();
		// A null share is kept. NaN, infinities, negative shares and shares above MAX_PCT are
		// refused.
		for (var e : rawWeek) {
			if (e == null) {
				week.add(null);
			} else if (e instanceof Number n && Double.isFinite(n.doubleValue())
					&& n.doubleValue() >= 0 && n.doubleValue() <= MAX_PCT) {
				week.add(n.doubleValue());
			} else {
				throw new PayloadException(where + ".wk: out of range");
			}
		}

		// previous may be -1, and period is at least 0.
		return new HistorySlot(from, to, accounts,
				HistoryMore.breakdown(map.get("brk"), where + ".brk"), sessions, week,
				LinkPayload.integer(map.get("prev"), where + ".prev", -1, HistoryNumbers.MAX_TOKENS),
				LinkPayload.integer(map.get("period"), where + ".period", 0, HistoryNumbers.MAX_TOKENS));
	}

	/** A copy without session names or the breakdown's names. */
	public HistorySlot withoutNames() {
		// The sessions go too, since they carry names.
		return new HistorySlot(from, to, accounts, spent.withoutNames(), List.of(), weekPct, previous, period);
	}

	/**
	 * The sessions are dropped here as well, and only the breakdown method differs from
	 * withoutNames.
	 */
	public HistorySlot withoutProjects() {
		return new HistorySlot(from, to, accounts, spent.withoutProjects(), List.of(), weekPct, previous, period);
	}
}
