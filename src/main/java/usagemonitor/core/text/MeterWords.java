package usagemonitor.core.text;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import usagemonitor.core.ContextFill;
import usagemonitor.core.MeterPrefs;

/**
 * The meter picker's rows and chrome: which meter sits big on a card and which small, each row
 * with its name, value and caption.
 */
public final class MeterWords {

	public static final String HEAD = "BIG METER ON THIS CARD";
	public static final String HEAD_SMALL = "SMALL METER ON THIS CARD", FOOT_SMALL = "Only on this card.";
	public static final String SWAP = "Swap sides";
	/** The small-meter picker's empty choice. */
	public static final String NO_FIVE_HOUR = "No 5-hour limit";
	/** The five-hour meter's row name. */
	public static final String FIVE_HOUR = "5-hour";

	public static final String WEEKLY = "Weekly \u00b7 all models";
	public static final String CONTEXT = "Context \u00b7 busiest session";
	/** A row shown but never offered, with the caption saying when it would be there. */
	public static final String ONE_MODEL = "Weekly \u00b7 one model";
	public static final String ONE_MODEL_WHEN = "When Claude Code's local data has it";

	public static final String FOOT_PC = "Also on this account's phone card, widget and notification.";
	public static final String FOOT_PHONE = "Also on this account's widget and notification, and on the computer.";
	public static final String FOOT_NO_FIVE = "No 5-hour limit on this account, so it isn't offered. If one comes back, your choice stays.";

	/** A limit bar that can be picked as the small meter. */
	public record Tile(String name, Double pct, boolean fresh, String sub) {}

	/** What the account currently reads: the five-hour and weekly meters, the busiest session's
	 *  context fill and the limit bars. */
	public record Meters(boolean hasFiveHour, Double fiveHour, long fiveHourResets,
			Double weekly, long weeklyResets,
			String session, ContextFill fill, List<Tile> tiles) {

		public Meters(boolean hasFiveHour, Double fiveHour, long fiveHourResets,
				Double weekly, long weeklyResets,
				String session, ContextFill fill) {
			this(hasFiveHour, fiveHour, fiveHourResets, weekly, weeklyResets, session, fill, List.of());
		}

		public Meters {
			// List.copyOf throws on a null list or a null tile. The shorter constructor passes
			// List.of() for that reason.
			tiles = List.copyOf(tiles);   // a copy, not the list it was handed
		}

		/** A context meter needs both a session and its fill. */
		boolean hasContext() {
			return session != null && fill != null;
		}

		/** The names of the tiles that have a reading. */
		public List<String> offeredTiles() {
			// The same non-null-reading filter decides which tile rows small() adds, so offered
			// names and rows agree.
			return tiles.stream().filter(t -> t.pct() != null).map(Tile::name).toList();
		}
	}

	/** One row of the picker. A null meter with a tile is a limit bar; a null meter without one is
	 *  the empty choice or a row that is not offered. */
	public record Row(MeterPrefs.Meter meter, String name, String value, String sub, boolean chosen, boolean offered, String tile) {
		public Row(MeterPrefs.Meter meter, String name, String value, String sub, boolean chosen, boolean offered) {
			this(meter, name, value, sub, chosen, offered, null);
		}
	}

	public record Choices(java.util.List<Row> rows, String foot, MeterPrefs.Meter shown, String head,
			boolean swap, String tile) {
		public Choices(java.util.List<Row> rows, String foot, MeterPrefs.Meter shown, String head, boolean swap) {
			this(rows, foot, shown, head, swap, null);
		}
	}

	/** The big meter's choices, with the foot saying where else the choice shows. */
	public static Choices of(Meters m, MeterPrefs prefs, String hostId, boolean onPhone,
			long now, ZoneId zone, boolean is24h) {
		// Big and small choices are both resolved by MeterPrefs from the host and the meters this
		// account has.
		var shown = prefs.shownFor(hostId, m.hasFiveHour, m.hasContext());
		var rows = rows(m, shown, now, zone, is24h);
		return new Choices(rows,
			!m.hasFiveHour ? FOOT_NO_FIVE : onPhone ? FOOT_PHONE : FOOT_PC,
			shown, HEAD, false);
	}

	/** The small meter's choices: the meters, without the one shown big when no small one is
	 *  chosen, and the limit bars. */
	public static Choices small(Meters m, MeterPrefs prefs, String hostId, long now, ZoneId zone, boolean is24h) {
		var shown = prefs.smallFor(hostId, m.hasFiveHour, m.hasContext());
		var tile = prefs.smallTileFor(hostId, m.offeredTiles());
		var rows = new ArrayList<Row>();
		if (prefs.emptyByDefault(hostId, m.hasFiveHour, m.hasContext()))
			// The empty choice, chosen while neither a meter nor a tile is
			rows.add(new Row(null, NO_FIVE_HOUR, null, "",
				 shown == null && tile == null, true));
		// While a tile is the small choice, no meter row is marked chosen.
		rows.addAll(rows(m, tile == null ? shown : null, now, zone, is24h));
		if (shown == null) {
			// The meter already shown big is not offered again as the small one
			var bigWhere = prefs.shownFor(hostId, m.hasFiveHour, m.hasContext());
			rows.removeIf(r -> r.meter() == bigWhere);
		}
		// The limit bars go before the last row, which stays last
		var hasTile = tile != null;
		// Tiles go in at one position that advances, so they keep their list order.
		int at = rows.size() - 1;
		for (var t : m.tiles) if (t.pct() != null)
			rows.add(at++, new Row(null, t.name(), t.fresh() ? pct(t.pct()) : "-",
				t.sub(), t.name().equals(tile), true, t.name()));
		// Swapping sides is offered only when a meter, not a tile, is the small choice.
		return new Choices(java.util.List.copyOf(rows), FOOT_SMALL, shown, HEAD_SMALL, shown != null && !hasTile, tile);
	}

	private static java.util.List<Row> rows(Meters m, MeterPrefs.Meter shown, long now, ZoneId zone, boolean is24h) {
		var rows = new ArrayList<Row>();
		if (m.hasFiveHour)
			rows.add(new Row(MeterPrefs.Meter.FIVE_HOUR, FIVE_HOUR, pct(m.fiveHour),
				m.fiveHourResets <= 0 ? "Reset time not known yet"
					: ResetWords.withClock("Resets in "
						+ ResetWords.countdown(m.fiveHourResets, now, false),
						m.fiveHourResets, now, zone, is24h),
				shown == MeterPrefs.Meter.FIVE_HOUR, true));
		rows.add(new Row(MeterPrefs.Meter.WEEKLY, WEEKLY, pct(m.weekly),
			// the row's name already says weekly, so the caption only says "Resets ..."
			ResetWords.limitResets(m.weeklyResets, true, now, zone, is24h)
				.replace("Weekly limit resets ", "Resets "),
			shown == MeterPrefs.Meter.WEEKLY, true));
		if (m.hasContext()) rows.add(new Row(MeterPrefs.Meter.CONTEXT, CONTEXT, pct(m.fill.pct()),
			m.session + " \u00b7 " + m.fill.of(), shown == MeterPrefs.Meter.CONTEXT, true));
		// Always shown, never offered
		rows.add(new Row(null, ONE_MODEL, null, ONE_MODEL_WHEN, false, false));
		return java.util.List.copyOf(rows);
	}

	/**
	 * Words fitted to a width: unchanged when they fit or have no " · " caption; otherwise the part
	 * before the last " · " is cut back with an ellipsis, and if nothing fits only the caption is
	 * left.
	 */
	public static String fit(String words, ToIntFunction<String> width, int maxPx) {
		int sep = words.lastIndexOf(" \u00b7 ");
		// sep <= 0 covers a missing separator and one at the very start, where there is no name to
		// shorten.
		if (width.applyAsInt(words) <= maxPx || sep <= 0) return words;
		var head = words.substring(0, sep);
		var tail = words.substring(sep);
		// Cuts go from longest to shortest, so the first fit keeps the most text. At least one
		// character is always kept.
		for (int cut = head.length() - 1; cut >= 1; cut--) {
			var candidate = head.substring(0, cut).strip() + "\u2026" + tail;
			if (width.applyAsInt(candidate) <= maxPx) return candidate;
		}
		// tail starts with the three-character " · ", so "Fix login bug · 12k of 200k" falls back
		// to "12k of 200k". That may still be wider than maxPx.
		return tail.substring(3);   // nothing fits: the caption alone
	}

	/** A meter with no reading says "-" rather than 0. */
	public static String pct(Double p) {
		// NaN also reads "-". Other values round half up, so 49.5 reads "50%".
		return p == null || p.isNaN() ? "-" : Math.round(p) + "%";
	}

	private MeterWords() {}
}
