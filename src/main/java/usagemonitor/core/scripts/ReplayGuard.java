package usagemonitor.core.scripts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import usagemonitor.core.noise.Primitives;

/**
 * Lets one start request in: a {@link #SKEW_MS clock window} around
 * this computer's clock, and a memory of what has already been asked for so
 * the same message can't be played back later. The window catches the
 * recording of yesterday's request; the memory only has to outlast the
 * window, or it would forget before the request stopped being acceptable.
 * A guard that empties itself on restart still can't be fooled across one: the
 * window shuts the old message out.
 *
 * The memory is bounded: the window lets in only what was said just now, so
 * if the memory is full of it and more comes, the request is turned away.
 */
public final class ReplayGuard {

	public enum Verdict {
		OK("ok"),
		CLOCK("clock too far off"),
		REPEATED("repeated request"),
		BUSY("too many requests");

		public final String reason;

		Verdict(String reason) { this.reason = reason; }
	}

	/** How far a request's time may be from this computer's clock. */
	public static final long SKEW_MS = 120_000L;

	/** How long a message is kept to be recognised again. */
	public static final long KEEP_MS = 300_000L;

	/** More than one window's worth of messages acceptable at once is abuse. */
	public static final int MAX_KEPT = 10_000;

	private final Map<String, Long> seen = new HashMap<>();

	/**
	 * Order matters: the clock is checked first, so a stale request never takes a slot. Expired
	 * entries are then pruned before the repeat and size checks, so they neither block a fresh
	 * request nor count towards MAX_KEPT.
	 */
	public synchronized Verdict check(byte[] request, long atMillis, long nowMillis) {
		// A request is accepted up to 120000 ms either side of its own time. That span of 240000
		// ms is shorter than KEEP_MS of 300000.
		if (Math.abs(nowMillis - atMillis) > SKEW_MS) return Verdict.CLOCK;
		// A message too old to still be inside the window is forgotten with it
		for (Iterator<Long> it = seen.values().iterator(); it.hasNext();) {
			if (nowMillis - it.next() > KEEP_MS) it.remove();
		}
		// Entries are keyed by the whole request in hex and stamped with the time it was received,
		// not its own time.
		if (seen.containsKey(Primitives.toHex(request))) return Verdict.REPEATED;
		// This comes after the repeat test, so a replay is still reported as REPEATED when the
		// memory is full.
		if (seen.size() >= MAX_KEPT) return Verdict.BUSY;
		seen.put(Primitives.toHex(request), nowMillis);
		return Verdict.OK;
	}
}
