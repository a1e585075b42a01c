package usagemonitor.android.logic;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import usagemonitor.core.NotifyPrefs;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.scripts.ScriptList;
import usagemonitor.core.text.HistoryWords;

/**
 * The phone's own alerts, computed from the newest data on the phone. An alert key is told once and not
 * again while it stays active from one check to the next; reset notices are tracked per limit window instead.
 */
public final class PhoneAlerts
{
	/** Says which PC a line or session came from; null from either method means "no PC context". */
	public interface PcNamer
	{
		/** The PC that readout line came from, or null to leave it out. */
		String pc(int row, boolean hour5);
		/** The PC that session came from, or null to leave it out. */
		String sessionPc(int sessionIndex);
		/** The PC that alias came from, or null if unknown. */
		default String pcName(String alias) { return null; }
	}
	/** One alert to show - also what the recent-alerts list keeps. {@code generic} is a needs-you alert's
	 *  unnamed phrasing, used to group error alerts; {@code named} says the session had a name of its own. */
	public record Alert(Kind kind, String title, String text, long atMillis, String account, String sessionTag,
			String sessionName, String limit, String generic, boolean named)
	{
		public Alert(Kind kind, String title, String text, long atMillis)
		{
			this(kind, title, text, atMillis, null, null, null);
		}
		public Alert(Kind kind, String title, String text, long atMillis, String account, String sessionTag,
			String sessionName)
		{
			this(kind, title, text, atMillis, account, sessionTag, sessionName, null);
		}
		/** Same alert but naming the limit it concerns (5-hour / weekly). */
		public Alert(Kind kind, String title, String text, long atMillis, String account, String sessionTag,
			String sessionName, String limit)
		{
			this(kind, title, text, atMillis, account, sessionTag, sessionName, limit, null, false);
		}
		/** Is this something that should ring, not just appear quietly? */
		public boolean loud() { return kind == Kind.LIMIT || kind == Kind.NEEDS_YOU; }
	}
	public enum Kind { CLOSE, LIMIT, PACE, NEEDS_YOU, RESET, SCRIPT, PC_LOST, RATIO, RESET_SOON }
	/** The Settings choices. A value outside these lists falls back to the default. */
	public static final java.util.List<Integer> CLOSE_CHOICES = java.util.List.of(70, 75, 80, 85, 90);
	public static final java.util.List<Integer> LIMIT_CHOICES = java.util.List.of(90, 95, 98, 100);
	public record Rules(boolean close, int closePct, boolean limit, int limitPct, boolean pace, boolean needsYou)
	{
		/** The defaults: close at 85%, at the limit at 95%. */
		public static final Rules DEFAULT = new Rules(true, 85, true, 95, true, true);
		/** These rules as notification preferences. */
		public NotifyPrefs prefs()
		{
			return NotifyPrefs.legacy(close, closePct, limit, limitPct, pace, needsYou);
		}
		public Rules
		{
			// A value that is not one of the offered choices falls back to the default.
			closePct = CLOSE_CHOICES.contains(closePct) ? closePct : 85;
			// The record stores the normalized values, so a prefs() built from it only ever gets
			// offered choices.
			limitPct = LIMIT_CHOICES.contains(limitPct) ? limitPct : 95;
		}
	}
	private final Set<String> active = new HashSet<>();
	private final java.util.List<Alert> recent = new ArrayList<>();
	/** How many recent alerts are kept. */
	public static final int RECENT = 20;
	/** Running window per limit line: {resetsAt, highest seen %, flags}. */
	private final java.util.Map<String, long[]> windows = new HashMap<>();
	public static final long WAITING_QUIET_MS = 150_000;
	public static final long PROBLEM_HOLD_MS = 60_000;
	public static final String QUIET_CHANNEL_TEXT = "Alerts about pace and resets of your limits.";
	public static final String LOUD_CHANNEL_TEXT = "Alerts when a limit looks reached, a session may be waiting for you, or a session reports an error.";
	static final String ERROR_BODY = "Check it on your computer.";
	public static final String WAITING_LINE = "A session may be waiting for you.";
	public static final String STOPPED_LINE = "A session stopped with an error.";
	public static final String REPORTED_LINE = "A session reported an error.";
	static final String ANSWER_IT = "Answer it on your computer.";
	public static final boolean MERGE_ERRORS = true;
	/** While a waiting spell goes on, the quiet period is at least this long. */
	public static final long LONGER_WAIT_MS = 600_000;
	/** Waiting again within this time after the last alert counts as the same spell. */
	public static final long AGAIN_WITHIN_MS = 1_800_000;
	/** After an alert that came during a spell, waiting again within this time still counts as that spell. */
	public static final long BACK_AFTER_MS = 3_600_000;
	/** Each waiting session's last alert: {millis, 1 if its quiet period had been lengthened}. */
	private final java.util.Map<String, long[]> lastWaiting = new HashMap<>();
	/**
	 * -1 means no offline time is being counted.
	 */
	private long lostSince = -1;
	private boolean lostTold;
	/** Whether {@link #check} runs the clock-based reset checks and sets the "told" flags of new windows. */
	private final boolean resetClock;

	public PhoneAlerts() { this(true); }
	public PhoneAlerts(boolean resetClock) { this.resetClock = resetClock; }

	/** Stamps every alert from position {@code from} on with the PC it came from (when there is one).
	 *  Returns how many alerts there are now. */
	private static int applyPc(Map<String, Alert> out, int from, String pc)
	{
		if (pc != null)
		{
			int i = 0;
			for (var e : out.entrySet())
			{
				// Alerts before position from are already stamped and are kept as they are.
				if (i++ < from) continue;
				Alert a = e.getValue();
				e.setValue(new Alert(a.kind(), MultiPc.onPc(a.title(), pc), a.text(), a.atMillis(),
					a.account(), a.sessionTag(), a.sessionName(), a.limit(), a.generic(), a.named()));
			}
		}
		return out.size();
	}
	/** The quiet period for one waiting session. While a spell of waiting goes on, the configured delay
	 *  is lengthened to at least {@link #LONGER_WAIT_MS}. */
	private long waitingNeed(String key, PhoneOverview.Row row, NotifyPrefs.Waits w, long now)
	{
		long[] seen = lastWaiting.get(key);
		boolean spell = w.longer() && seen != null && row.quietFor != null;
		// idle is the gap between the last alert and when the session went quiet. For example,
		// last alert at 1,000,000, now 3,000,000 and quietFor 500,000 give idle 1,500,000. That is
		// under AGAIN_WITHIN_MS, so the spell still goes on.
		long idle = spell ? now - row.quietFor - seen[0] : -1;
		boolean stillGoing = spell && idle >= 0
			&& (idle < AGAIN_WITHIN_MS || (seen[1] == 1 && idle < BACK_AFTER_MS));
		// A spell never shortens the configured delay; it only raises it to 600,000 ms.
		return stillGoing ? Math.max(LONGER_WAIT_MS, w.waitingMs()) : w.waitingMs();
	}
	static boolean isError(Alert a)
	{
		return a.kind() == Kind.NEEDS_YOU
			&& (STOPPED_LINE.equals(a.generic()) || REPORTED_LINE.equals(a.generic()));
	}
	/** Folds two or more error alerts into one, placed where the first of them was. {@code headline}
	 *  turns a PC name into its display word when every error came from that one PC, or returns null. */
	public static List<Alert> mergeErrors(List<Alert> alerts, Function<String, String> headline)
	{
		List<Alert> sessions = alerts.stream().filter(PhoneAlerts::isError).toList();
		// With fewer than two errors, the same list is returned unchanged.
		if (sessions.size() < 2) return alerts;
		// The PC part of each session tag ("pc/label"); null for a tag without one.
		var pcs = new java.util.HashSet<String>();
		for (Alert a : sessions) {
			int s = a.sessionTag() == null ? -1 : a.sessionTag().indexOf('/');
			// A tag without '/' adds null, so tagless errors count as one more PC.
			pcs.add(s < 0 ? null : a.sessionTag().substring(0, s));
		}
		// single is null both when the PCs differ and when the only "PC" is the null of tagless
		// tags. In either case no headline is asked for.
		String single = pcs.size() == 1 ? pcs.iterator().next() : null;
		String headed = single != null && headline != null ? headline.apply(single) : null;
		String text = pcs.size() > 1 ? "Check them on your computers."
			: headed != null ? AlertWaitWords.mergedOnPc(headed)
			: "Check them on your computer.";
		// The account is kept only when every error shares it.
		String one = sessions.stream().map(Alert::account).distinct().count() == 1
			? sessions.get(0).account() : null;
		Alert merged = new Alert(Kind.NEEDS_YOU, AlertWaitWords.mergedTitle(sessions.size()), text,
			sessions.get(0).atMillis(), one, null, null, null, "Sessions reported an error.", false);
		List<Alert> out = new ArrayList<>();
		boolean placed = false;
		for (Alert a : alerts)
		{
			if (!isError(a)) { out.add(a); continue; }
			// The merged alert takes the first error's place; later errors are dropped.
			if (!placed) { out.add(merged); placed = true; }
		}
		return out;
	}
	/**
	 * The Rules form goes through its NotifyPrefs, so both entry points share one set of alert
	 * state.
	 */
	public synchronized List<Alert> check(PhoneView view, Rules r, long now, ZoneId zone, boolean h24)
	{ return check(view, r.prefs(), now, zone, h24); }
	public synchronized List<Alert> check(PhoneView view, NotifyPrefs r, long now, ZoneId zone, boolean h24)
	{ return check(view, r, now, zone, h24, null); }
	public synchronized List<Alert> check(PhoneView view, NotifyPrefs r, long now, ZoneId zone, boolean h24,
			PcNamer pcs)
	{
		// A stale or empty view tells nothing and leaves the active set, windows and waiting
		// history untouched, so alerts still active when fresh data returns are not told again.
		if (view.stale || view.accounts.isEmpty()) return List.of();
		Map<String, Alert> out = new LinkedHashMap<>();
		// Waiting alert keys whose quiet period was lengthened this round.
		Set<String> examined = new HashSet<>();
		// Waiting alert key -> the session identity it belongs to.
		Map<String, String> waitingKeys = new HashMap<>();
		// How many rows share each alias, so rows with one alias get distinct identities.
		Map<String, Integer> aliasCount = new HashMap<>();
		int counted = 0;        // how much of `out` is already stamped
		String routedPc = null; // the PC that produced what is not yet stamped
		for (int i = 0; i < view.accounts.size(); i++)
		{
			PhoneView.AccountRow a = view.accounts.get(i);
			// Rows sharing an alias get ids alias, alias\01, alias\02 and so on, so their limit
			// windows and keys stay apart.
			int occurrence = aliasCount.merge(a.alias, 1, Integer::sum) - 1;
			String id = occurrence == 0 ? a.alias : a.alias + "\0" + occurrence;
			// Each limit line can come from a different PC, so each is stamped separately.
			for (boolean h5 : new boolean[] { true, false })
			{
				// Stamp what the previous line produced before moving on to this one.
				counted = applyPc(out, counted, routedPc);
				routedPc = pcs == null ? null : pcs.pc(i, h5);
				PhoneView.LimitLine ln = h5 ? a.fiveHour : a.weekly;
				String key = id + "|" + (h5 ? "h5" : "d7");
				// The clock check runs even when the line is not current, so a reset is still told
				// when no new reading arrives.
				if (resetClock) clockCheck(out, key, a.alias, h5, ln, r, now, zone, h24);
				if (!ln.current()) continue;
				String span = h5 ? "5-hour" : "Weekly";
				// The window key carries the reset time, so the same alert is told again in each
				// new window.
				String win = key + "|" + ln.resetsAt;
				String line = (h5 ? "5-hour" : "Weekly") + " at " + Math.round(ln.value) + "%"
					+ (ln.resetsAt != null && ln.resetsAt > now
						? ", resets " + PhoneOverview.clock(ln.resetsAt, now, zone, h24) : "");
				resetCheck(out, key, a.alias, h5, ln, r, now);
				// LIMIT and the close alerts exclude each other, so a line at the limit gets no
				// close alert.
				if (r.wants(NotifyPrefs.Type.LIMIT) && ln.value >= r.limitPct)
					out.put("limit|" + win, new Alert(Kind.LIMIT, a.alias + " is at the limit", line, now, a.alias, null, null, span));
				else if (r.wants(NotifyPrefs.Type.THRESHOLD))
				{
					// The highest threshold crossed this window - one alert per line per window, escalating.
					Integer crossed = null;
					// crossed ends as the last listed level the value reaches.
					for (int t : r.levels(a.alias, h5)) if (ln.value >= t) crossed = t;
					if (crossed != null)
						out.put("close|" + win + "|" + crossed, new Alert(Kind.CLOSE,
							crossed >= 75 ? a.alias + " is close" : a.alias + " passed " + crossed + "%",
							line, now, a.alias, null, null, span));
				}
				if (r.wants(NotifyPrefs.Type.PACE))
				{
					// The run-out math is the overview's; here we only turn it into a heads-up.
					PhoneOverview.RunOut rn = PhoneOverview.runOut(i, a.alias, h5, ln, h5 ? PhoneOverview.FIVE_HOURS : PhoneOverview.WEEK, now);
					// No heads-up when the run-out has already happened.
					if (rn != null && !rn.already)
						out.put("pace|" + win, new Alert(Kind.PACE, "Pace warning", "At this pace you may reach the limit around "
							+ PhoneOverview.clock(rn.atMillis, now, zone, h24) + ", before its "
							+ PhoneOverview.clock(rn.resetsAt, now, zone, h24) + " reset. This is an estimate.", now, a.alias, null, null, span));
				}
			}
		}
		// Stamp what the last line produced.
		applyPc(out, counted, routedPc);
		// A ratio change, keyed by when the shift began so each shift is told once. Only when the history
		// lines up with the account list.
		if (r.wants(NotifyPrefs.Type.RATIO) && view.history != null && view.history.accounts.size() == view.accounts.size())
			for (int i = 0; i < view.accounts.size(); i++)
			{
				HistoryNumbers.Account ha = view.history.accounts.get(i);
				String why = HistoryWords.shiftChip(ha, now);
				if (why == null) continue;
				String alias = view.accounts.get(i).alias;
				// The key includes shiftSince, so a new shift is a new key.
				out.put("ratio|" + alias + "|" + ha.shiftSince,
					new Alert(Kind.RATIO, alias + ": your ratio changed", why + ". " + HistoryWords.rateLine(ha),
					now, alias, null, null));
			}
		// One alert per session that is waiting for you or reported an error, once its quiet period has passed.
		if (r.wants(NotifyPrefs.Type.NEEDS_YOU))
		{
			Map<String, Integer> nameUse = new HashMap<>();
			for (PhoneOverview.Row row : PhoneOverview.sessions(view))
			{
				String alias = view.accounts.get(row.account).alias;
				String base = alias + "|" + row.label;
				int use = nameUse.merge(base, 1, Integer::sum) - 1;
				// Sessions sharing a name each get their own identity.
				String name = use == 0 ? base : base + "\0" + use;
				// "a" is waiting; "r" is an error.
				boolean waiting = row.code.equals("a");
				// Errors use the configured error delay; waiting sessions may get the longer spell
				// delay.
				long need = waiting ? waitingNeed(name, row, r.waits, now) : r.waits.errorMs();
				// A key is marked only when its delay really changed. If waitingMs is already at
				// least LONGER_WAIT_MS, the need equals it and the mark is skipped.
				if (waiting && need != r.waits.waitingMs()) examined.add("needs|" + name + "|a");
				// Recorded before the quiet check, so the key can be matched in the fresh loop
				// below.
				if (waiting) waitingKeys.put("needs|" + name + "|a", name);
				if (!waiting && !row.code.equals("r")) continue;
				// A session with no quiet time is told at once.
				if (row.quietFor != null && row.quietFor < need) continue;
				String detailName = row.detail == null ? null : row.detail.name;
				String title = waiting ? row.name() + " may be waiting for you" : row.name()
					+ (row.ended != null ? " stopped with an error" : " reported an error");
				String who = waiting
					? alias + " (" + PhoneOverview.badge(row.account) + ") \u00b7 may be waiting for you"
					: ERROR_BODY;
				String generic = waiting ? WAITING_LINE : row.ended != null ? STOPPED_LINE : REPORTED_LINE;
				boolean named = detailName != null;
				String pcName = pcs == null ? null : pcs.sessionPc(row.index);
				// The session tag is "pc/label", or just the label without a PC.
				String tag = (pcName == null ? "" : pcName + "/") + row.label;
				// The row code is part of the key, so a waiting alert and an error alert for one
				// session are separate keys.
				out.put("needs|" + name + "|" + row.code, new Alert(Kind.NEEDS_YOU, title, who, now, alias,
						tag, row.name(), null, generic, named));
			}
		}
		// A key that was already active at the last check is not told again; reset alerts are tracked per
		// window instead and never join `active`.
		List<Alert> fresh = new ArrayList<>();
		for (var e : out.entrySet())
		{
			// Reset keys are told every time they are put. The window flags keep each from being
			// put twice.
			if (active.contains(e.getKey()) && !e.getKey().startsWith("reset|")) continue;
			fresh.add(e.getValue());
			String session = waitingKeys.get(e.getKey());
			// A session's waiting history changes only when its alert is actually told.
			if (session != null) lastWaiting.put(session, new long[] { now, examined.contains(e.getKey()) ? 1 : 0 });
		}
		// Two hours is past any spell that could still be going.
		lastWaiting.values().removeIf(seen -> now - seen[0] > BACK_AFTER_MS * 2);
		// active becomes exactly this round's keys. A key that drops out for one check and then
		// returns is told again.
		active.clear();
		out.keySet().stream().filter(k -> !k.startsWith("reset|")).forEach(active::add);
		remember(fresh);
		return fresh;
	}
	private void remember(List<Alert> fresh)
	{
		// Newest first; the oldest beyond RECENT are dropped.
		for (Alert a : fresh) recent.add(0, a);
		while (recent.size() > RECENT) recent.remove(recent.size() - 1);
	}
	/** The first level a line is warned about; 50 when no levels are set. */
	private static int firstLevel(NotifyPrefs r, String alias, boolean h5)
	{
		java.util.List<Integer> levels = r.levels(alias, h5);
		return levels.isEmpty() ? 50 : levels.get(0);
	}
	/** Detects a fresh window by its reset time moving more than ten minutes later. RESET is announced only
	 *  if the old window's tracked high reached this account's first close-to-limit level, its reset time
	 *  has passed and the clock check has not told it already. */
	private void resetCheck(Map<String, Alert> out, String key, String alias, boolean h5,
		PhoneView.LimitLine ln, NotifyPrefs r, long now)
	{
		if (ln.resetsAt == null) return;
		long[] w = windows.get(key);
		// A reset time that moves earlier, or later by at most 600,000 ms (ten minutes), counts as
		// the same window.
		if (w == null || ln.resetsAt > w[0] + 600_000)
		{
			// Nothing is told for the very first window seen on a line.
			if (w != null && r.wants(NotifyPrefs.Type.RESET) && w[1] >= firstLevel(r, alias, h5) && w[0] <= now && (w[2] & 1L) == 0)
			{
				out.put("reset|" + key + "|" + w[0], new Alert(Kind.RESET,
					alias + ": new " + (h5 ? "5-hour" : "weekly") + " window",
					"It reset after reaching " + w[1] + "%" + estimated((w[2] & 4L) != 0)
						+ ". Now at " + Math.round(ln.value) + "%" + estimated(ln.estimate) + ".",
					now, alias, null, null, h5 ? "5-hour" : "Weekly"));
			}
			// Flags: 1 = reset already passed, 2 = reset is within 15 minutes (both only with the clock),
			// 4 = the value is an estimate.
			w = new long[] { ln.resetsAt, Math.round(ln.value), (!resetClock ? 0
				: ln.resetsAt <= now ? 1 : ln.resetsAt - now <= 900_000 ? 2 : 0) | (ln.estimate ? 4 : 0) };
			windows.put(key, w);
			return;
		}
		long cur = Math.round(ln.value);
		// The highest value wins, and at a tie a measured value replaces an estimated one.
		if (cur > w[1] || (cur == w[1] && !ln.estimate))
		{
			w[1] = cur;
			w[2] = ln.estimate ? w[2] | 4 : w[2] & ~4L;
		}
	}

	/** Tells a reset from the clock: once the tracked window's reset time has passed (at most an hour
	 *  late), and a "resets soon" notice within its last 15 minutes. Either is told only when the window
	 *  reached the line's first warning level. */
	private void clockCheck(Map<String, Alert> out, String key, String alias, boolean h5,
		PhoneView.LimitLine ln, NotifyPrefs r, long now, ZoneId zone, boolean h24)
	{
		long[] w = windows.get(key);
		// No window tracked yet, or its reset was already handled.
		if (w == null || (w[2] & 1) != 0) return;
		String span = h5 ? "5-hour" : "Weekly";
		boolean hit = w[1] >= firstLevel(r, alias, h5);
		if (now >= w[0])
		{
			// The flag is set even when nothing is told, so a reset over an hour late is skipped
			// for good.
			w[2] |= 1;
			if (r.wants(NotifyPrefs.Type.RESET) && hit && now - w[0] <= 3_600_000)
				out.put("reset|" + key + "|" + w[0], new Alert(Kind.RESET,
					alias + ": new " + (h5 ? "5-hour" : "weekly") + " window",
					resetText(w[0], w[1] < 0 ? null : (int) w[1], (w[2] & 4) != 0, false, now, zone, h24),
					now, alias, null, null, span));
			return;
		}
		// The reading only counts when it describes the tracked window: a reset time more than ten
		// minutes off means a different window.
		Double cur = null;
		// Only a reading within 600,000 ms of the tracked reset time counts. Otherwise the current
		// value is left out of the text.
		if (ln.current() && ln.resetsAt != null && Math.abs(ln.resetsAt - w[0]) <= 600_000)
			cur = ln.value;
		boolean worth = hit || (cur != null && Math.round(cur) >= firstLevel(r, alias, h5));
		// Flag 2 makes "resets soon" a one-time notice per window, told at most 900,000 ms (15
		// minutes) ahead.
		if ((w[2] & 2) == 0 && w[0] - now <= 900_000 && r.wants(NotifyPrefs.Type.RESET_SOON) && worth)
		{
			w[2] |= 2;
			out.put("reset|soon|" + key + "|" + w[0], new Alert(Kind.RESET_SOON,
				alias + ": " + (h5 ? "5-hour" : "weekly") + " limit resets soon",
				soonText(w[0], cur, cur != null && ln.estimate, false, now, zone, h24), now, alias, null, null, span));
		}
	}
	/** "It resets at HH:MM, in N min." with the current value when known. */
	static String soonText(long resetsAt, Double pct, long now, ZoneId z, boolean h24)
	{ return soonText(resetsAt, pct, false, false, now, z, h24); }
	static String soonText(long resetsAt, Double pct, boolean estimate, boolean overdue,
		long now, ZoneId z, boolean h24)
	{
		// Minutes are rounded up and are at least 1. For example, 61,000 ms left reads "in 2 min",
		// and a reset already passed reads "in 1 min".
		long min = Math.max(1, (resetsAt - now + 59_999) / 60_000);
		String about = overdue ? "about " : "";
		return "It resets at " + about + PhoneOverview.clock(resetsAt, now, z, h24) + ", in "
			+ about + min + " min."
			+ (pct == null ? "" : " Now at " + Math.round(pct) + "%" + estimated(estimate) + ".");
	}
	static String resetText(long resetsAt, Integer peak, boolean peakEstimated, boolean overdue,
		long t, ZoneId z, boolean h24)
	{
		return "It reset at " + (overdue ? "about " : "") + PhoneOverview.clock(resetsAt, t, z, h24)
			+ (peak == null ? "" : " after reaching " + peak + "%" + estimated(peakEstimated)) + ".";
	}
	/** Marks a number that is an estimate. */
	private static String estimated(boolean b) { return b ? " (estimated)" : ""; }
	private final Map<Integer, String> scriptState = new HashMap<>();
	/** A background script's running->stopped and ->failed transitions. */
	public synchronized List<Alert> scripts(ScriptList list, NotifyPrefs r, long now)
	{
		if (list == null) return List.of();
		// On the very first list, or after an empty one, failures already present are not told.
		boolean seenBefore = !scriptState.isEmpty();
		List<Alert> out = new ArrayList<>();
		Map<Integer, String> next = new HashMap<>();
		for (ScriptList.Item it : list.items)
		{
			String before = scriptState.get(it.number());
			next.put(it.number(), it.state());
			boolean finished = ("run".equals(before) || "wait".equals(before)) && !it.running();
			// A failure is told when the state changed to it, or when a new script shows up failed in a list
			// seen before.
			boolean broke = "fail".equals(it.state()) && !"fail".equals(before)
				&& (before != null || seenBefore);
			if (!finished && !broke) continue;
			// State is still recorded when script alerts are off, so turning them on later does
			// not replay old transitions.
			if (!r.wants(NotifyPrefs.Type.SCRIPT)) continue;
			String state = it.state().equals("fail") ? "could not start" : "stopped";
			// Tagged by the script's alias.
			out.add(new Alert(Kind.SCRIPT, it.alias() + " " + state,
				"On the computer: " + PhoneScripts.stateText(it.state()) + ".",
				now, null, "script:" + it.alias(), it.alias()));
		}
		// Scripts missing from this list are forgotten.
		scriptState.clear();
		scriptState.putAll(next);
		remember(out);
		return out;
	}

	/** PC_LOST is told once, when the connection has stayed offline for {@link #LOST_AFTER_MS} while
	 *  watching. A connected, relayed, unpaired or paused connection, or not watching, starts over. */
	public synchronized List<Alert> connection(PhoneView.Conn c, boolean watching, NotifyPrefs r, long lostSince)
	{
		boolean startOver = c == PhoneView.Conn.CONNECTED || c == PhoneView.Conn.RELAY
			|| c == PhoneView.Conn.NOT_PAIRED || c == PhoneView.Conn.PAUSED || !watching;
		if (startOver)
		{
			this.lostSince = -1;
			lostTold = false;
			return List.of();
		}
		// States outside the start-over list and other than OFFLINE keep the count but tell
		// nothing.
		if (c == PhoneView.Conn.OFFLINE)
		{
			// Count from the earliest time seen.
			if (this.lostSince < 0 || this.lostSince > lostSince) this.lostSince = lostSince;
			// The time counted is the value passed now minus the earliest one held. Five minutes
			// (300,000 ms) must pass, and the alert is told once until a start-over.
			if (!lostTold && lostSince - this.lostSince >= PhoneAlerts.LOST_AFTER_MS && r.wants(NotifyPrefs.Type.PC_LOST))
			{
				lostTold = true;
				List<Alert> out = List.of(new Alert(Kind.PC_LOST, "Computer connection lost",
					"Out of reach for " + PhoneOverview.compact(lostSince - this.lostSince)
						+ ". The numbers shown are from before.", lostSince));
				remember(out);
				return out;
			}
		}
		return List.of();
	}
	/** How long the connection must stay lost before PC_LOST is told. */
	public static final long LOST_AFTER_MS = 300_000;

	/** Runs a check so the current set counts as already told, and keeps it out of the recent list. */
	public synchronized void prime(PhoneView view, Rules r, long now, ZoneId zone, boolean h24)
	{ prime(view, r.prefs(), now, zone, h24); }
	public synchronized void prime(PhoneView view, NotifyPrefs r, long now, ZoneId zone, boolean h24)
	{
		// The check still updates the active keys and windows. Only the alerts it told are removed
		// from the recent list.
		recent.removeAll(check(view, r, now, zone, h24));
	}
	public synchronized List<Alert> recent() { return List.copyOf(recent); }
	public synchronized void clear() { active.clear(); recent.clear(); windows.clear(); scriptState.clear(); lostSince = -1; lostTold = false; }
}
