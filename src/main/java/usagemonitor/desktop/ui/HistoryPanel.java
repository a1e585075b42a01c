/*
 * Builds the Swing history page for one account or for all of them. show() stores the numbers,
 * aliases, time and zone, resets any filter the new numbers no longer support, and then rebuilds
 * the whole component tree through build(). Filter clicks and the openers (bar, rate point, heat
 * cell, breakdown row, limit window) only change fields such as range, by, account, slotBar,
 * heatCell, openModel, openWindow and openRate, then rebuild, so every card is recreated from
 * those fields each time. Sheets for opened items get their data on demand from Actions.slot, and
 * the user's commands go out through Actions.keepDays, deleteAll, exportCsv and openSession.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import usagemonitor.core.ContextFill;
import usagemonitor.core.payload.HistoryMore;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.payload.HistorySlot;
import usagemonitor.core.text.HistorySlotWords;
import usagemonitor.core.text.HistorySpentWords;
import usagemonitor.core.text.HistoryView;
import usagemonitor.core.text.HistoryWords;
import usagemonitor.core.text.SpentWords;
import usagemonitor.desktop.ui.look.BesideOrUnder;
import usagemonitor.desktop.ui.look.Chip;
import usagemonitor.desktop.ui.look.DropList;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.FlowWrap;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.Neon;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;

/**
 * The HISTORY page: usage, spend, rate, breakdown, busiest hours and limit
 * windows, for one account or all of them. It renders what it is handed and
 * reports filter and action clicks back through {@link Actions}.
 */
final class HistoryPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	static final String TITLE = "Usage history";
	static final String KICKER = "HISTORY";
	/**
	 * Shown when build finds no positive value in any account's days, hours or months, or when
	 * there are no numbers at all.
	 */
	static final String EMPTY = "No history yet. It fills in as you work; it is kept on this PC only.";
	static final String DELETE_QUESTION = "Delete all saved usage history on this PC? Your limits and sessions are not touched, and history starts again from the next hour.";
	/** A disclosure next to the export button naming the file's contents. */
	static final String EXPORT_NOTE = "The file lists your hours of use with model and project folder names. Keep it private.";
	/**
	 * KEEP_WORDS and KEEP_DAYS are parallel lists: the drop-down's index i maps to
	 * KEEP_DAYS.get(i). Picking "6 months" at index 2 gives 180, so both lists must keep the same
	 * length and order.
	 */
	static final java.util.List<String> KEEP_WORDS = java.util.List.of("30 days", "3 months", "6 months", "1 year");
	static final java.util.List<Integer> KEEP_DAYS = java.util.List.of(30, 90, 180, 365);

	/**
	 * Marked transient, as are the other non-serializable fields, so serializing the panel skips
	 * them.
	 */
	private final transient Theme theme;
	private final transient Actions actions;
	/**
	 * Forwarded to every time-formatting call, choosing 24-hour labels over 12-hour ones.
	 */
	private final boolean h24;
	/**
	 * When true, the range list comes from HistoryView.ranges with this flag, and the
	 * where-the-tokens-went card is built.
	 */
	private final boolean spentCleared;
	/** Whether bars, rate points, map cells and windows open a usage sheet. */
	private final boolean slotsCleared;
	/**
	 * Index of the opened usage bar, or -1. It is paired with slotRange and slotAccount, which are
	 * recorded when a bar is clicked, so that slotBar() can ignore a bar opened under another
	 * view.
	 */
	private int slotBar = -1;
	private HistoryView.Range slotRange;
	private int slotAccount;
	/** Whether the Export CSV button is shown. */
	private final boolean export;
	/**
	 * The last data shown. Null counts as empty in build, and controls then falls back to a 90-day
	 * keep setting and no account picks.
	 */
	private transient HistoryNumbers numbers;
	private transient java.util.List<String> aliases = java.util.List.of();
	/**
	 * Epoch milliseconds of the latest show call. It serves as "now" for spans, window titles and
	 * hit counts.
	 */
	private transient long now;
	private transient java.time.ZoneId zone = java.time.ZoneId.systemDefault();
	/** The view the user has chosen. */
	private HistoryView.Range range = HistoryView.Range.DAY;
	/**
	 * Which split the breakdown ring uses. show falls back to ACCOUNT when the numbers lack the
	 * current split.
	 */
	private HistoryView.By by = HistoryView.By.ACCOUNT;
	/** -1 is ALL accounts. */
	private int account = -1;
	/**
	 * False until the first show, so the first call always builds, even when it is handed null
	 * numbers that equal the initial null.
	 */
	private boolean built;
	static final boolean EXPORT_ON = true;

	/** The map hint. */
	static final String HEAT_HINT = "Click the map for more.";

	/** The breakdown row opened to show its split by account, null when none. */
	private String openModel;
	/** The heat opener: -1 shut, else an opened cell. */
	private int heatCell = -1;
	/** Labels under every sixth hour of the day chart. */
	private static final String[] HOUR_MARKS = {"12a", "6a", "12p", "6p"};
	/** The opened limit window's key, null shut. */
	private String openWindow;
	/** The rate opener's point: {account, index}, null shut. */
	private int[] openRate;

	/** Click handlers the page reports to. */
	interface Actions {
		/**
		 * Called only with a value that differs from the current keep setting; see the drop-down
		 * listener in controls.
		 */
		void keepDays(int days);

		void deleteAll();

		void exportCsv();

		/** Usage of the given accounts over the spans; null when not available. */
		default HistorySlot slot(java.util.List<Integer> accounts, java.util.List<long[]> spans,
				java.util.List<long[]> before, long from, long to) { return null; }

		/**
		 * With this default, canOpen answers false, and every session row is drawn as a plain
		 * panel instead of a button.
		 */
		default boolean canOpen(String sessionId) { return false; }

		default void openSession(String sessionId) {}
	}

	/**
	 * Defaults: no spend card, bars and windows can be opened, and the export button is shown.
	 */
	HistoryPanel(Theme theme, Actions actions, boolean h24) { this(theme, actions, h24, false); }

	HistoryPanel(Theme theme, Actions actions, boolean h24, boolean spentCleared) {
		this(theme, actions, h24, spentCleared, true, true);
	}

	HistoryPanel(Theme theme, Actions actions, boolean h24, boolean spentCleared,
			boolean slotsCleared, boolean export) {
		// The constructor only records settings and sets the layout. The page gets its content on
		// the first show call.
		this.export = export;
		this.theme = theme;
		this.actions = actions;
		this.h24 = h24;
		this.spentCleared = spentCleared;
		this.slotsCleared = slotsCleared;
		setName("historyPage");
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(18, 22, 22, 22));
	}

	/** Shows the given history; a no-op when nothing shown has changed, to the minute. */
	void show(HistoryNumbers numbers, java.util.List<String> aliases, long now, java.time.ZoneId zone) {
		// Rebuilds only when the data, aliases or zone differ, or when now has crossed a minute
		// boundary. For example, 125_000 ms and 179_999 ms both divide to 2, so nothing happens,
		// while 180_000 ms gives 3 and rebuilds. Numbers are compared with Objects.equals because
		// either side may be null.
		if (built
				&& Objects.equals(numbers, this.numbers)
				&& aliases.equals(this.aliases)
				&& zone.equals(this.zone)
				&& now / 60_000L == this.now / 60_000L)
			return;

		built = true;
		this.numbers = numbers;
		// Stores an unmodifiable copy, so later changes to the caller's list cannot affect the
		// next equality check. List.copyOf also rejects null elements.
		this.aliases = java.util.List.copyOf(aliases);
		this.now = now;
		this.zone = zone;

		// An account index beyond the new account list, or any index when there are no numbers,
		// goes back to ALL (-1).
		if (numbers == null || account >= numbers.accounts.size()) account = -1;
		if (numbers != null && !HistoryView.has(numbers, by)) by = HistoryView.By.ACCOUNT;
		// Runs after numbers is stored, so ranges() reflects the new data. A range that is no
		// longer offered falls back to DAY.
		if (!ranges().contains(range)) range = HistoryView.Range.DAY;

		rebuild();
	}
	HistoryView.Range range() { return range; }

	/** The ranges offered for these numbers. */
	private java.util.List<HistoryView.Range> ranges() {
		return HistoryView.ranges(numbers, spentCleared);
	}
	int account() { return account; }
	HistoryView.By by() { return by; }

	/** The account's accent, violet when the theme has none. */
	private Color accent(int index) {
		var color = theme.accent(index);
		return color != null ? color : theme.violet;
	}

	/** Rebuilds the page keeping keyboard focus, so a filter click does not lose the user's place. */
	private void rebuild() { KeepFocus.over(this, this::build); }

	/**
	 * All children are discarded and created again. Opened or chosen states therefore live only in
	 * the fields, never in the components.
	 */
	private void build() {
		removeAll();

		add(left(header()));
		add(Box.createVerticalStrut(14));
		add(left(controls()));
		add(Box.createVerticalStrut(14));

		// noneMatch on an empty stream is true, so an account list with no entries also counts as
		// empty.
		var empty = numbers == null
				|| numbers.accounts.stream()
						.noneMatch(a -> a.days.stream().anyMatch(v -> v > 0)
								|| a.hours.stream().anyMatch(v -> v > 0)
								|| a.months.stream().anyMatch(v -> v > 0));

		if (empty) {
			var card = card();
			card.add(left(text(EMPTY, "historyEmpty", theme.textDim)));
			add(left(card));
		} else if (heatCell >= 0) {
			// An opened heat cell replaces every card below the controls with the expanded
			// busiest-hours card.
			add(left(heatOpen()));
		} else {
			add(left(usage()));

			// The opened bar's sheet, kept only while the range and account it was opened on
			// are still the ones shown.
			final var bar = slotBar();
			// slotBar() already drops a bar opened under another range or account. slot may still
			// return null, for example with the default Actions.slot, and then no sheet is added.
			final var slot = bar < 0 ? null : slot(bar);
			if (slot != null) {
				add(Box.createVerticalStrut(14));
				add(left(slotSheet(bar, slot)));
			}
			// HistoryView.spent is asked only when the spend card is enabled. A null result leaves
			// the card out.
			final var spent = spentCleared ? HistoryView.spent(numbers, range, account) : null;
			if (spent != null) {
				add(Box.createVerticalStrut(14));
				add(left(spent(spent)));
			}
			add(Box.createVerticalStrut(14));
			add(left(pair(rate(), breakdown())));
			add(Box.createVerticalStrut(14));
			add(left(pair(heat(), windows())));
		}

		// Both calls are needed after removeAll and add, otherwise Swing keeps the old layout and
		// pixels until something else invalidates them.
		revalidate();
		repaint();
	}

	// region header

	private JComponent header() {
		var row = row();
		// label sets a plain font first. The next line replaces it with the same face plus 0.1
		// letter tracking.
		var heading = label(KICKER, "kicker", StatePanel.NEON_HEADING, Font.BOLD, 30f);
		heading.setFont(theme.text(Font.BOLD, 30f).deriveFont(java.util.Map.of(TextAttribute.TRACKING, 0.1f)));
		row.add(heading);
		row.add(Box.createHorizontalStrut(18));
		var title = label(TITLE, "title", StatePanel.NEON_SUBLINE, Font.PLAIN, 16f);
		title.setFont(theme.text(Font.PLAIN, 16f).deriveFont(java.util.Map.of(TextAttribute.TRACKING, 0.18f)));
		row.add(title);
		// Capping the maximum height at the preferred height keeps the vertical BoxLayout from
		// stretching the header row when there is spare space.
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
		return row;
	}

	// endregion
	// region controls

	private JComponent controls() {
		// BesideOrUnder places the filter group and the keep group side by side, or one under the
		// other. The numbers passed are its gaps.
		var column = new FitPanel(new BesideOrUnder(12, 8));

		var ranges = new JPanel(new FlowWrap(FlowLayout.LEFT, 6, 0));
		ranges.setOpaque(false);

		// One toggle per offered range. Its name is "range:" plus the lower-cased constant, for
		// example "range:day". Its action stores the range and rebuilds.
		for (var value : ranges())
			ranges.add(pick("range:" + value.name().toLowerCase(java.util.Locale.ROOT), value.label,
					range == value, theme.violet, () -> { range = value; rebuild(); }));

		ranges.add(Box.createHorizontalStrut(14));
		// "All accounts" is shown as chosen whenever account is negative, which is the -1 ALL
		// value.
		ranges.add(pick("account:all", "All accounts", account < 0, theme.violet, () -> { account = -1; rebuild(); }));

		final var accounts = numbers == null ? 0 : numbers.accounts.size();
		// A filter with one account in it filters nothing.
		if (accounts > 1) {
			for (int i = 0; i < accounts; i++) {
				// A copy of i that the lambda can capture, since i itself changes on each pass.
				final int which = i;
				var colour = accent(i);
				ranges.add(pick("account:" + i, alias(i), account == i, colour, () -> { account = which; rebuild(); }));
			}
		}

		column.add(ranges);

		var keep = new JPanel(new FlowWrap(FlowLayout.RIGHT, 8, 0));
		keep.setOpaque(false);

		// 90 is used as the keep setting when there are no numbers.
		final var kept = numbers == null ? 90 : numbers.keepDays;
		keep.add(label(HistoryWords.keep(kept), "keepLine", theme.textFaint, Font.PLAIN, 12.5f));

		final var select = new DropList(theme, KEEP_WORDS.toArray(String[]::new));
		select.setName("keepDays");
		select.getAccessibleContext().setAccessibleName("Keep history for");
		// indexOf returns -1 for a value not in KEEP_DAYS, and Math.max clamps that to 0. A stored
		// value of 45, for example, shows as "30 days".
		select.setSelectedIndex(Math.max(0, KEEP_DAYS.indexOf(kept)));
		// The listener is added after setSelectedIndex, so the initial selection does not fire it.
		// Only a later user choice reaches the listener.
		select.addActionListener(e -> {
			int chosen = KEEP_DAYS.get(select.getSelectedIndex());
			// Comparing with kept stops a re-pick of the current value from being reported. With
			// the clamp above, a stored 45 followed by a pick of "30 days" does report 30.
			if (chosen != kept) actions.keepDays(chosen);
		});
		keep.add(select);

		// EXPORT_NOTE goes into the accessible description, so a screen reader hears what the file
		// holds.
		if (export) {
			var exportButton = Ghost.style(new JButton("Export CSV"), theme);
			exportButton.setName("exportCsv");
			exportButton.getAccessibleContext().setAccessibleDescription(EXPORT_NOTE);
			exportButton.addActionListener(e -> actions.exportCsv());
			keep.add(exportButton);
		}

		// Delete reports straight to Actions.deleteAll. No confirmation is asked here.
		var delete = Ghost.style(new JButton("Delete history"), theme);
		delete.setName("deleteHistory");
		delete.addActionListener(e -> actions.deleteAll());
		keep.add(delete);

		column.add(keep);
		return column;
	}

	/**
	 * Falls back to a one-based label when no alias is known. Index 2 with only two aliases gives
	 * "Account 3".
	 */
	String alias(int index) { return index < aliases.size() ? aliases.get(index) : "Account " + (index + 1); }

	// endregion
	// region usage

	private JComponent usage() {
		var card = card();
		card.add(left(cardTitle("Usage", "usageTitle")));
		card.add(Box.createVerticalStrut(10));

		// One row of four equal columns with a 12 px gap. Each tile from HistoryView.tiles fills
		// one cell.
		var tiles = new FitPanel(new GridLayout(1, 4, 12, 0));
		for (var tile : HistoryView.tiles(numbers, range, account, zone)) {
			var cell = column();
			cell.add(left(label(tile.label(), "tileLabel", theme.textFaint, Font.BOLD, 11f)));
			var value = label(tile.value(), "tile:" + tile.label(), theme.text, Font.BOLD, 24f);
			value.setFont(theme.text(Font.BOLD, 24f));
			// Colours by the value's first character: "+" turns amber and the Unicode minus sign
			// U+2212 turns green. A plain hyphen matches neither and keeps the default colour.
			if (tile.value().startsWith("+"))
				value.setForeground(theme.amber);
			else if (tile.value().startsWith("\u2212"))
				value.setForeground(theme.green);
			cell.add(left(value));
			tiles.add(cell);
		}
		card.add(left(tiles));

		card.add(Box.createVerticalStrut(12));
		var shown = HistoryView.shown(numbers, account);

		// One colour per shown account, using that account's accent, so the bar series and legend
		// chips agree.
		var colors = new Color[shown.size()];
		for (int i = 0; i < colors.length; i++) colors[i] = accent(shown.get(i));

		var parts = HistoryView.parts(numbers, range, account);
		// The first row's length is taken as the bar count, or zero when there are no rows. Each
		// bar gets its own spoken text.
		final var said = new String[parts.length == 0 ? 0 : parts[0].length];
		for (int i = 0; i < said.length; i++)
			said[i] = HistoryView.barSaid(numbers, range, account, i, zone, h24);

		final var chart = new HistoryCharts.Bars(theme, parts, colors,
				HistoryView.labels(numbers, range, zone, h24),
				HistoryView.describe(numbers, range, account, zone, h24), said);
		// Clicking the bar that is already open closes it (slotBar -1). Any other bar opens. Both
		// cases record the current range and account, so that slotBar() can later tell whether the
		// bar still belongs to what is shown.
		if (slotsCleared) chart.picking(slotBar(), bar -> {
			slotBar = bar == slotBar() ? -1 : bar;
			slotRange = range;
			slotAccount = account;
			KeepFocus.over(this, this::build, "historyBars");
		});
		card.add(left(chart));

		// The legend is drawn only with two or more series. A single account needs no key.
		if (shown.size() > 1) {
			card.add(Box.createVerticalStrut(8));
			var legend = new FitPanel(new FlowWrap(FlowLayout.LEFT, 10, 0));
			for (var index : shown) legend.add(new Chip(alias(index), accent(index), true, 12f));
			card.add(left(legend));
		}
		return card;
	}

	/** Where the tokens went over the chosen range. */
	private JComponent spent(HistoryMore.Breakdown spent) {
		var card = card();
		card.setName("historySpent");
		// The token tally that feeds the span line, the residual line and the kind bar.
		var tally = spent.tokens();

		// Eyebrow, then the span and the total inside it.
		card.add(left(label("WHERE THE TOKENS WENT", "spentTitle", theme.textDim, Font.BOLD, 12f)));
		card.add(Box.createVerticalStrut(4));
		// Maps the chosen range to a period by constant name. Every range offered here needs a
		// Period constant with the same name, or valueOf throws IllegalArgumentException.
		card.add(left(label(HistorySpentWords.span(HistoryMore.Period.valueOf(range.name()))
				+ " \u00b7 " + SpentWords.total(tally, true), "spentSpan", theme.text, Font.BOLD, 15f)));

		// Tools take the palette in order; talk has its own colour and the two aggregates the
		// rest colour, matched by their literal words.
		final var tools = HistoryView.toolShares(spent);
		var toolColors = new Color[tools.size()];
		// hue advances only for real tools, so talk and aggregate rows do not use up palette
		// colours. Tools [Talk, Read, Other, Edit] get TALK, TOOL_COLORS[0], REST and
		// TOOL_COLORS[1].
		int hue = 0;
		for (int i = 0; i < tools.size(); i++) {
			final var name = tools.get(i).name();
			toolColors[i] = name.equals("Talk (no tool)") ? SessionPanel.TALK
					: name.equals("Other") || name.equals("Not split by tool")
							? SessionPanel.REST : SessionPanel.TOOL_COLORS[hue++ % SessionPanel.TOOL_COLORS.length];
		}
		shareRows(card, "BY TOOL", tools, toolColors);

		// A line on tokens outside the listed tools. It is added only when SpentWords.other
		// returns text.
		final var residual = SpentWords.other(tally);
		if (residual != null) {
			card.add(Box.createVerticalStrut(4));
			card.add(left(text(residual, "spentOther", theme.textDim)));
		}

		card.add(Box.createVerticalStrut(14));
		card.add(left(label("BY KIND", "spentKicker", theme.textDim, Font.BOLD, 12f)));
		card.add(Box.createVerticalStrut(6));
		var kinds = SpentWords.kinds(tally);
		card.add(left(new HistoryCharts.KindBar(kinds)));
		card.add(Box.createVerticalStrut(6));
		var kindKey = new FitPanel(new FlowWrap(FlowLayout.LEFT, 12, 0));
		// Kind chips take KIND_COLORS by position, so there must be no more kinds than KIND_COLORS
		// has entries.
		for (int i = 0; i < kinds.size(); i++)
			kindKey.add(new Chip(kinds.get(i).label(), SessionPanel.KIND_COLORS[i], true, 12.5f));
		card.add(left(kindKey));

		// The split by account appears only under ALL with two or more accounts. Each row's colour
		// comes from finding its name among the aliases.
		if (account < 0 && numbers.accounts.size() > 1) {
			final var byAccount = HistoryView.accountShares(numbers, range, aliases);
			var colors = new Color[byAccount.size()];
			for (int i = 0; i < colors.length; i++)
				colors[i] = accent(aliases.indexOf(byAccount.get(i).name()));
			shareRows(card, "BY ACCOUNT", byAccount, colors);
		}
		// named skips a section that has no rows, so a tally without models or projects adds no
		// heading.
		named(card, "BY MODEL", HistoryView.nameShares(spent.models()));
		named(card, "BY PROJECT", HistoryView.nameShares(spent.projects()));

		card.add(Box.createVerticalStrut(12));
		card.add(left(text("From your local Claude Code files. Tool and server names only, as you named them.",
				"spentFoot", theme.textDim)));
		return card;
	}

	// endregion
	// region slots

	/** Share rows for names; the Other row wears the rest colour. Nothing when there are none. */
	private void named(GlassCard card, String kicker, java.util.List<HistoryView.Share> names) {
		// An empty list adds nothing at all, not even the kicker label.
		if (names.isEmpty()) return;
		var colors = new Color[names.size()];
		// Palette colours go by row position, counting the Other row too, unlike the tool rows,
		// which count only real tools.
		for (int i = 0; i < colors.length; i++)
			colors[i] = "Other".equals(names.get(i).name())
					? SessionPanel.REST
					: SessionPanel.TOOL_COLORS[i % SessionPanel.TOOL_COLORS.length];
		shareRows(card, kicker, names, colors);
	}

	/** The opened bar, or -1 when none, or when it was opened on another range or account. */
	private int slotBar() {
		// The bar count is the first series' length, or zero when there is no series.
		int count = HistoryView.parts(numbers, range, account).length == 0
				? 0 : HistoryView.parts(numbers, range, account)[0].length;
		// The stored slotBar is kept even when it is not shown. If the user switches from WEEK to
		// DAY and back, the bar opened on WEEK reappears. The count check hides it when the chart
		// now has fewer bars.
		return slotsCleared && slotRange == range && slotAccount == account && slotBar < count
				? slotBar : -1;
	}

	private HistorySlot slot(int index) {
		// Sends the shown accounts, the bar's own span, the comparison spans before it, and the
		// whole chart's start and end to Actions.slot.
		final var accounts = shownAccounts();
		final var span = HistoryView.chartSpan(numbers, range, now);
		return actions.slot(accounts, java.util.List.of(HistoryView.slotSpan(numbers, range, index, now)),
				HistoryView.before(numbers, range, index, now), span[0], span[1]);
	}

	/** The sheet for an opened bar of the usage chart. */
	private JComponent slotSheet(int index, HistorySlot slot) {
		var card = card();
		card.setName("historySlot");
		// Collects every line a screen reader should hear. These are joined into the card's
		// description at the end.
		final var said = new java.util.ArrayList<String>();

		final var heading = HistoryView.barSaid(numbers, range, account, index, zone, h24);
		// Keeps the spoken heading up to its last ": ". "Tue 9: 4.2k" gives "Tue 9". A heading
		// without ": " gives -1, which clamps to 0, so the title is empty.
		final var title = heading.substring(0, Math.max(0, heading.lastIndexOf(": ")));
		var eyebrow = new FitPanel(new BorderLayout(12, 0));
		eyebrow.add(label(title, "slotDate", theme.text, Font.BOLD, 15f), BorderLayout.WEST);
		final var close = Ghost.style(new JButton("Close"), theme);
		close.setName("slotClose");
		// Close clears only slotBar. Focus is kept on the bar chart by name so keyboard users stay
		// in place.
		close.addActionListener(e -> { slotBar = -1; KeepFocus.over(this, this::build, "historyBars"); });
		eyebrow.add(close, BorderLayout.EAST);
		card.add(left(eyebrow));
		said.add(title);

		// Same by-name mapping from range to period as in the spend card.
		final var period = HistoryMore.Period.valueOf(range.name());
		final var total = ContextFill.tokens(slot.total()) + " tokens";
		card.add(Box.createVerticalStrut(4));
		card.add(left(label(total, "slotTotal", theme.text, Font.BOLD, 15f)));
		said.add(total);
		// A bar sheet passes a span line and a change line, and asks for the by-account rows.
		slotBody(card, slot, shownAccounts(), HistorySlotWords.ofSpan(slot.spanPct(), period),
				HistorySlotWords.change(slot.total(), slot.previous(), period), true, said);
		card.getAccessibleContext().setAccessibleName(title);
		// Lines are joined with ". " and closed with one full stop, which is why slotBody strips a
		// trailing stop from its caveat.
		card.getAccessibleContext().setAccessibleDescription(String.join(". ", said) + ".");
		return card;
	}

	/** The chosen account, or every account when ALL is shown. */
	private java.util.List<Integer> shownAccounts() {
		// Needs non-null numbers under ALL. It is only reached from cards built when the page is
		// not empty.
		return account >= 0 ? java.util.List.of(account)
				: IntStream.range(0, numbers.accounts.size()).boxed().toList();
	}

	/** The body of a usage sheet; every spoken line is added to {@code said}. */
	private void slotBody(GlassCard card, HistorySlot slot, java.util.List<Integer> accounts,
			String spanLine, String changeLine, boolean withAccounts, java.util.List<String> said) {
		// slot.spent() holds this sheet's tokens. Its total decides whether the kind bar is drawn.
		final var spent = slot.spent().tokens();
		java.util.List<String> lines = new java.util.ArrayList<>();
		if (spanLine != null) lines.add(spanLine);
		// weekPct and accounts line up by position. The loop stops at the shorter list and skips
		// null entries. The alias prefix is added only when several accounts share the sheet.
		for (int i = 0; i < slot.weekPct().size() && i < accounts.size(); i++) {
			final var pct = slot.weekPct().get(i);
			if (pct != null) lines.add((accounts.size() > 1 ? alias(accounts.get(i)) + " \u00b7 " : "")
					+ HistorySlotWords.ofWeek(pct));
		}
		if (changeLine != null) lines.add(changeLine);

		// The visible lines are added first, and each spoken version is added after, in the same
		// order.
		for (var line : lines) {
			card.add(Box.createVerticalStrut(2));
			card.add(left(label(line, "slotLine", theme.textDim, Font.PLAIN, 13.5f)));
		}
		for (var line : lines) said.add(HistorySlotWords.said(line));

		// A zero total draws no kind bar and no key, and adds no kind words to said.
		if (spent.total() > 0) {
			card.add(Box.createVerticalStrut(12));
			card.add(left(label("BY KIND", "spentKicker", theme.textDim, Font.BOLD, 12f)));
			card.add(Box.createVerticalStrut(6));
			final var kinds = SpentWords.kinds(spent);
			card.add(left(new HistoryCharts.KindBar(kinds)));
			card.add(Box.createVerticalStrut(6));
			final var key = new FitPanel(new FlowWrap(FlowLayout.LEFT, 12, 0));
			for (int i = 0; i < kinds.size(); i++) {
				key.add(new Chip(kinds.get(i).label(), SessionPanel.KIND_COLORS[i], true, 12.5f));
				said.add(kinds.get(i).label());
			}
			card.add(left(key));
		}

		if (withAccounts && accounts.size() > 1) {
			final var byAccount = HistoryView.slotAccounts(slot, accounts, aliases);
			var colors = new Color[byAccount.size()];
			for (int i = 0; i < colors.length; i++)
				colors[i] = accent(Math.max(0, aliases.indexOf(byAccount.get(i).name())));
			if (!byAccount.isEmpty()) {
				shareRows(card, "BY ACCOUNT", byAccount, colors);
				said.add(spoken("BY ACCOUNT", byAccount));
			}
		}

		// sessionRows runs inside this concatenation, so the session rows are added to the card
		// here, before the tool, model and project rows. Moving it would move the rows.
		if (!slot.sessions().isEmpty()) {
			// The spoken caveat repeats the visible note, then each session's spoken row.
			final var caveat = "TOP SESSIONS: Session rows use weighted tokens, Stintmon's estimate. "
					+ "The total is a plain count. " + String.join(" ", sessionRows(card, slot, accounts));
			// The description is joined with full stops, so a trailing one is dropped here.
			said.add(caveat.endsWith(".") ? caveat.substring(0, caveat.length() - 1) : caveat);
		}

		// Tool colours follow the same rule as the spend card: talk, the two aggregates, then
		// palette colours counted only over real tools.
		final var tools = HistoryView.toolShares(slot.spent());
		if (!tools.isEmpty()) {
			var colors = new Color[tools.size()];
			int hue = 0;
			for (int i = 0; i < colors.length; i++) {
				final var name = tools.get(i).name();
				colors[i] = name.equals("Talk (no tool)") ? SessionPanel.TALK
						: name.equals("Other") || name.equals("Not split by tool")
								? SessionPanel.REST : SessionPanel.TOOL_COLORS[hue++ % SessionPanel.TOOL_COLORS.length];
			}
			shareRows(card, "BY TOOL", tools, colors);
			said.add(spoken("BY TOOL", tools));
		}
		// Models and projects are added to said only when they have rows, which matches named,
		// since it draws nothing for an empty list.
		final var models = HistoryView.nameShares(slot.spent().models());
		named(card, "BY MODEL", models);
		if (!models.isEmpty()) said.add(spoken("BY MODEL", models));
		final var projects = HistoryView.nameShares(slot.spent().projects());
		named(card, "BY PROJECT", projects);
		if (!projects.isEmpty()) said.add(spoken("BY PROJECT", projects));
	}

	/** The kicker followed by every row read whole. */
	private static String spoken(String kicker, java.util.List<HistoryView.Share> shares) {
		// One spoken row per share, joined with commas after the kicker, for example "BY TOOL: a,
		// b".
		java.util.List<String> rows = new java.util.ArrayList<>();
		for (int i = 0; i < shares.size(); i++) rows.add(HistoryView.spokenRow(shares, i));
		return kicker + ": " + String.join(", ", rows);
	}

	/** Top session rows; a row whose session can be opened is a button. Returns the spoken rows. */
	private java.util.List<String> sessionRows(GlassCard card, HistorySlot slot,
			java.util.List<Integer> accounts) {
		// Adds the heading, the note and one row per session to the card, and returns the spoken
		// rows for the caller's description.
		card.add(Box.createVerticalStrut(14));

		// The bars are weighted while the total is a plain count, so the note says so.
		final var head = new JPanel(new BorderLayout(12, 0));
		head.setOpaque(false);
		head.add(label("TOP SESSIONS", "spentKicker", theme.textDim, Font.BOLD, 12f), BorderLayout.WEST);
		head.add(label("Weighted tokens", "slotWeighted", theme.textDim, Font.PLAIN, 12f), BorderLayout.EAST);
		head.setMaximumSize(new Dimension(Integer.MAX_VALUE, head.getPreferredSize().height));
		card.add(left(head));
		card.add(Box.createVerticalStrut(2));
		card.add(left(label("Session rows use weighted tokens, Stintmon's estimate. The total is a plain count.", "slotWeightedNote", theme.textDim, Font.PLAIN, 12f)));
		card.add(Box.createVerticalStrut(6));

		final var said = new java.util.ArrayList<String>();
		for (final var session : slot.sessions()) {
			// A row is clickable only when the session has an id and Actions.canOpen accepts it.
			// Both are checked so canOpen never gets a null id.
			final var openable = session.id() != null && actions.canOpen(session.id());
			// Both row types are JComponents, so the layout code below is shared by both. Only the
			// button gets a click action.
			JComponent row = openable ? new JButton() : new JPanel();
			row.setLayout(new BorderLayout(12, 0));
			row.setOpaque(false);
			final var chatWord = HistorySlotWords.sessionSaid(session.name(),
					ContextFill.tokens(session.tokens()), openable);
			said.add(chatWord);
			if (openable) {
				var button = (JButton) row;
				button.setName("slotSession:" + session.id());
				button.setContentAreaFilled(false);
				button.setBorderPainted(false);
				button.setFocusPainted(true);
				button.setBorder(BorderFactory.createEmptyBorder());
				button.setMargin(new java.awt.Insets(0, 0, 0, 0));
				button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				button.addActionListener(e -> actions.openSession(session.id()));
			} else row.setName("slotSessionRow");

			row.getAccessibleContext().setAccessibleName(chatWord);
			// session.account() is a position in the accounts list, not an account index. It is
			// mapped through the list. A position out of range falls back to account index 0.
			final int index = session.account() >= 0 && session.account() < accounts.size()
					? accounts.get(session.account()) : 0;
			final var name = label(session.name(), null, openable ? theme.text : theme.textDim, Font.PLAIN, 14f);
			// A fixed scaled width for the name column keeps the tracks of all rows starting at
			// the same x.
			name.setPreferredSize(new Dimension(TextSize.px(170), name.getPreferredSize().height));
			row.add(name, BorderLayout.WEST);
			// Sessions without an id draw their track in the rest colour. The others use their
			// account's accent.
			row.add(new HistoryCharts.Track(slot.sessionBar(session),
					session.id() == null ? SessionPanel.REST : accent(index)), BorderLayout.CENTER);
			final var tokens = label(ContextFill.tokens(session.tokens()), null, theme.textDim, Font.PLAIN, 13f);
			tokens.setPreferredSize(new Dimension(TextSize.px(56), tokens.getPreferredSize().height));
			tokens.setHorizontalAlignment(SwingConstants.RIGHT);
			row.add(tokens, BorderLayout.EAST);
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			card.add(left(row));
			card.add(Box.createVerticalStrut(4));
		}
		return said;
	}

	// endregion
	// region rows

	/** Named legend rows over a track, for more slices than a ring reads well. */
	private void shareRows(GlassCard card, String kicker, java.util.List<HistoryView.Share> shares, Color[] colors) {
		// Adds a kicker, then one row per share: name, track, percentage and token count.
		card.add(Box.createVerticalStrut(14));
		card.add(left(label(kicker, "spentKicker", theme.textDim, Font.BOLD, 12f)));
		card.add(Box.createVerticalStrut(6));

		// largest starts at 1 so the division below never divides by zero. With amounts 300 and
		// 150 the tracks fill 1.0 and 0.5. All-zero amounts draw empty tracks.
		long largest = 1;
		for (var share : shares) largest = Math.max(largest, share.amount());

		for (int i = 0; i < shares.size(); i++) {
			final var share = shares.get(i);
			var row = new JPanel(new BorderLayout(12, 0));
			row.setOpaque(false);
			row.setName("spentRow");
			// Read whole, never position by position.
			row.getAccessibleContext().setAccessibleName(HistoryView.spokenRow(shares, i));
			var name = label(share.name(), null, theme.text, Font.PLAIN, 14f);
			name.setPreferredSize(new Dimension(TextSize.px(170), name.getPreferredSize().height));
			row.add(name, BorderLayout.WEST);
			row.add(new HistoryCharts.Track((double) share.amount() / largest, colors[i]), BorderLayout.CENTER);
			// The percentage and the token figure sit together on the right. The token label has a
			// fixed width so the figures line up.
			var figure = row();
			figure.add(label(HistoryView.pctText(shares, i), null, theme.text, Font.PLAIN, 14f));
			figure.add(Box.createHorizontalStrut(10));
			var tokens = label(ContextFill.tokens(share.amount()), null, theme.textDim, Font.PLAIN, 13f);
			tokens.setPreferredSize(new Dimension(TextSize.px(56), tokens.getPreferredSize().height));
			tokens.setHorizontalAlignment(SwingConstants.RIGHT);
			figure.add(tokens);
			row.add(figure, BorderLayout.EAST);
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			card.add(left(row));
			card.add(Box.createVerticalStrut(4));
		}
	}

	// endregion
	// region rate

	private JComponent rate() {
		var card = card();

		// rateAccount chooses which account the rate chart follows. -1 means none. The local
		// account shadows the field from here on.
		int pick = HistoryView.rateAccount(numbers, account);
		var account = pick < 0 ? null : numbers.accounts.get(pick);

		var head = new FitPanel(new BesideOrUnder(8, 4));
		// With no account, a generic title is used. With several accounts, the chosen account's
		// alias is added after a middle dot.
		var title = (account == null
				? "How far 1% of your 5-hour limit goes"
				: HistoryWords.rateTitle(account))
				+ (numbers.accounts.size() > 1 && pick >= 0 ? " \u00b7 " + alias(pick) : "");
		head.add(cardTitle(title, "rateTitle"));
		var shift = account == null ? null : HistoryWords.shiftChip(account, now);
		// The amber chip appears only when HistoryWords.shiftChip returns text for this account
		// and time.
		if (shift != null) {
			var chip = new Chip(shift, theme.amber, true, 11.5f).angular();
			chip.setName("shiftChip");
			head.add(chip);
		}
		card.add(left(head));
		card.add(Box.createVerticalStrut(8));

		// Without an account the card holds only its title.
		if (account == null) return card;

		var rate = account.rate;
		var takeaway = text(HistoryWords.rateTakeaway(rate, account.weekly, zone),
				"rateTakeaway", theme.text);
		// The visible takeaway and its spoken version come from separate word functions.
		takeaway.getAccessibleContext().setAccessibleName(HistoryWords.rateTakeawaySaid(rate, account.weekly, zone));
		card.add(left(takeaway));

		card.add(Box.createVerticalStrut(8));
		// The x axis names its ends.
		final var marks = rate.isEmpty() ? new String[0] : new String[] {
				java.time.Instant.ofEpochMilli(rate.get(0).at()).atZone(zone).format(
						java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.ENGLISH)),
				"Now"};

		// shiftSince is passed so the chart can mark where the shift began.
		final var chart = new HistoryCharts.RateLine(theme, rate, account.shiftSince, null,
				accent(pick), marks, HistoryWords.rateSaid(account),
				HistoryWords.rateChartSaid(rate, account.weekly, zone));
		// A point opened on another account is not opened here.
		final int selected = slotsCleared && openRate != null && openRate[0] == pick
				&& openRate[1] < rate.size() ? openRate[1] : -1;
		if (slotsCleared) chart.picking(selected, point -> {
			// Clicking the point that is open closes it, and any other point opens. If openRate is
			// {1,4} under pick 1, clicking 4 gives null and clicking 2 gives {1,2}. If openRate is
			// {0,4}, the current point counts as -1, so clicking 4 opens {1,4}.
			openRate = point == (openRate != null && openRate[0] == pick ? openRate[1] : -1)
					? null : new int[] {pick, point};
			KeepFocus.over(this, this::build, "historyRate");
		});
		card.add(left(chart));
		// The opened point's window is compared with the previous point's window. Point 0 has
		// none, so it is compared with nothing.
		final var slot = selected < 0 ? null
				: windowSlot(HistoryView.rateWindow(numbers, pick, selected),
						selected == 0 ? null : HistoryView.rateWindow(numbers, pick, selected - 1));
		if (slot != null) {
			final var window = HistoryView.rateWindow(numbers, pick, selected);
			card.add(Box.createVerticalStrut(8));
			// The same sheet as the windows card.
			final var sheet = windowSheet(window, slot);
			// The same sheet the windows card opens, renamed so it can be told apart.
			sheet.setName("rateSlot");
			card.add(left(label(HistoryWords.windowTitle(window, now, zone, h24), "rateSlotTitle", theme.text, Font.BOLD, 14f)));
			card.add(Box.createVerticalStrut(4));
			card.add(left(sheet));
		}
		card.add(Box.createVerticalStrut(8));
		// The rate line turns amber whenever the shift chip is shown.
		var line = text(HistoryWords.rateLine(account), "rateLine",
				shift != null ? theme.amber : theme.textDim);
		line.getAccessibleContext().setAccessibleName(HistoryWords.rateSaid(account));
		card.add(left(line));

		card.add(Box.createVerticalStrut(6));
		card.add(left(text(HistoryWords.rateExplainer(account.weekly), "rateExplainer", theme.textFaint)));
		return card;
	}

	// endregion
	// region breakdown

	private JComponent breakdown() {
		var card = card();

		var head = new FitPanel(new BesideOrUnder(8, 4));
		head.add(cardTitle("Breakdown \u00b7 30 days", "breakdownTitle"));

		// Only the splits that HistoryView.has reports for these numbers get a toggle.
		var types = new JPanel(new FlowWrap(FlowLayout.RIGHT, 4, 0));
		types.setOpaque(false);
		for (var value : HistoryView.By.values())
			if (HistoryView.has(numbers, value))
				types.add(pick("by:" + value.name().toLowerCase(java.util.Locale.ROOT),
						value.label, by == value, theme.violet,
						() -> { by = value; rebuild(); }));
		head.add(types);

		card.add(left(head));
		card.add(Box.createVerticalStrut(10));

		// Shares for the chosen split and account, with names that the ACCOUNT colouring looks up
		// among the aliases.
		var shares = HistoryView.breakdown(numbers, by, account, aliases);
		// When there are no shares, the colour array still gets one entry, which is left null,
		// while counts stays empty.
		var colors = new Color[shares.isEmpty() ? 1 : shares.size()];
		var counts = new long[shares.size()];
		for (int i = 0; i < shares.size(); i++) {
			counts[i] = shares.get(i).amount();
			// Account slices take account accents. Any other split takes palette colours, with the
			// Other slice faint.
			colors[i] = by == HistoryView.By.ACCOUNT
					? accent(aliases.indexOf(shares.get(i).name()))
					: sliceColor(i, "Other".equals(shares.get(i).name()));
		}

		// The sum of all slices, shown compactly in the ring's centre.
		long total = 0;
		for (long count : counts) total += count;

		var split = new FitPanel(new BorderLayout(14, 0));
		StringBuilder said = new StringBuilder();
		var keys = column();
		for (int i = 0; i < shares.size(); i++) {
			var share = shares.get(i);
			// Each key chip carries the name and the row text, and its accessible name is the full
			// spoken row.
			var key = new Chip(share.name() + "  " + HistoryView.rowText(shares, i),
					colors[i], true, 12.5f);
			key.getAccessibleContext().setAccessibleName(HistoryView.spokenRow(shares, i));
			// A row that can be split by account opens that split.
			if (HistoryView.opensByAccount(numbers, by, account, share.name())) {
				// Rows that can be split become buttons that toggle openModel, and the button
				// carries the spoken row.
				keys.add(left(opener(key, share.name(), HistoryView.spokenRow(shares, i))));
			} else {
				key.setName("share:" + share.name());
				keys.add(left(key));
			}
			keys.add(Box.createVerticalStrut(4));
			// The spoken rows are joined with spaces and trimmed, then given to the ring as its
			// accessible text.
			said.append(HistoryView.spokenRow(shares, i)).append(' ');
		}
		split.add(new HistoryCharts.Ring(theme, counts, colors, HistoryWords.compact(total),
				said.toString().trim()), BorderLayout.WEST);
		split.add(keys, BorderLayout.CENTER);
		card.add(left(split));

		// The opened row's split by account, beneath the keys.
		if (openModel != null && shares.stream().anyMatch(s -> s.name().equals(openModel))
				&& HistoryView.opensByAccount(numbers, by, account, openModel)) {
			// Drawn only while openModel is still among the current shares and can still be split.
			// openModel is not cleared otherwise, so the split returns when those conditions hold
			// again.
			card.add(Box.createVerticalStrut(10));
			card.add(left(label(HistoryView.byAccountTitle(openModel), "byAccountTitle",
					theme.text, Font.BOLD, 13f)));
			card.add(Box.createVerticalStrut(4));
			// Each chip is coloured by finding the account name among the aliases.
			var accountKeys = HistoryView.modelByAccount(numbers, openModel, aliases);
			var line = new FitPanel(new FlowWrap(FlowLayout.LEFT, 10, 0));
			for (int i = 0; i < accountKeys.size(); i++) {
				var key = accountKeys.get(i);
				var chip = new Chip(key.name() + "  " + HistoryView.rowText(accountKeys, i),
						accent(aliases.indexOf(key.name())), true, 12.5f);
				chip.getAccessibleContext().setAccessibleName(HistoryView.spokenRow(accountKeys, i));
				line.add(chip);
			}
			card.add(left(line));
		}

		card.add(Box.createVerticalStrut(6));
		card.add(left(text(HistoryView.figuresLine(by), "figuresLine", theme.textFaint)));
		var top = HistoryView.topLine(shares, by);
		// The top line is left out for the account split even when HistoryView.topLine returns
		// text.
		if (top != null && by != HistoryView.By.ACCOUNT) {
			card.add(Box.createVerticalStrut(8));
			card.add(left(text(top, "topLine", theme.textDim)));
		}
		// Only the splits other than ACCOUNT and KIND get the weighted-use note.
		if (by != HistoryView.By.ACCOUNT && by != HistoryView.By.KIND)
			card.add(left(text("Shares of weighted use (Stintmon's estimate).", "weightedNote", theme.textFaint)));
		return card;
	}

	private Color sliceColor(int index, boolean other) {
		// The Other slice is always faint, whatever its index.
		if (other) return theme.textFaint;
		var palette = new Color[] { theme.violet, theme.blue, theme.green, theme.amber, theme.red };
		// Cycles five colours. Index 6 gives 6 % 5 = 1, which is blue.
		return palette[index % palette.length];
	}

	// endregion
	// region heat

	private JComponent heat() {
		var card = card();
		card.add(left(cardTitle("Busiest hours", "heatTitle")));
		card.add(Box.createVerticalStrut(8));

		// Heat for the chosen account, or for all of them. The map's colour is violet under ALL,
		// otherwise the account's accent.
		var heat = HistoryView.heat(numbers, account);
		var busiest = HistoryView.busiest(heat, h24);
		// -1 means no cell is selected. A negative cell from the map opens the busiest hour of the
		// busiest day. Any other cell opens itself.
		card.add(left(new HistoryCharts.HeatMap(theme, heat,
				account < 0 ? theme.violet : accent(account),
				(busiest == null ? "No use in the last 4 weeks." : busiest) + " " + HEAT_HINT, -1,
				cell -> { heatCell = cell >= 0 ? cell : HistoryView.busiestHour(heat, HistoryView.busiestDay(heat)); rebuild(); })));
		// The busiest line appears only when HistoryView.busiest found use.
		if (busiest != null) {
			card.add(Box.createVerticalStrut(6));
			card.add(left(text(busiest, "busiest", theme.textDim)));
		}
		card.add(Box.createVerticalStrut(4));
		card.add(left(text(HEAT_HINT, "heatHint", theme.textFaint)));
		return card;
	}

	/** Wraps a breakdown key in a button that opens its split by account. */
	private JButton opener(Chip chip, String model, String saidWhole) {
		// Toggles openModel between this model and null, so a second click closes the split.
		final var button = new JButton();
		button.setName("share:" + model);
		button.setLayout(new BorderLayout());
		button.add(chip, BorderLayout.CENTER);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(true);
		button.setOpaque(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setMargin(new java.awt.Insets(0, 0, 0, 0));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.getAccessibleContext().setAccessibleName(saidWhole);
		// Copies the chip's preferred size so the wrapping button takes up no more room than the
		// chip.
		button.setPreferredSize(chip.getPreferredSize());
		button.addActionListener(e -> {
			openModel = model.equals(openModel) ? null : model;
			rebuild();
		});
		return button;
	}

	/** The busiest-hours card with a cell opened: its day, the day's hours and the hour's usage. */
	private JComponent heatOpen() {
		var card = card();
		card.setName("heatOpen");
		var head = new FitPanel(new BorderLayout(12, 0));
		head.add(cardTitle("Busiest hours", "heatTitle"), BorderLayout.WEST);
		var close = Ghost.style(new JButton("Close"), theme);
		close.setName("heatClose");
		close.addActionListener(e -> { heatCell = -1; KeepFocus.over(this, this::build, "historyHeat"); });
		head.add(close, BorderLayout.EAST);
		card.add(left(head));
		card.add(Box.createVerticalStrut(10));

		// Heat data, the busiest text and the opened hour are all taken for the current account.
		// open.day() drives the day picks and the day chart.
		var heat = HistoryView.heat(numbers, account);
		var busiest = HistoryView.busiest(heat, h24);
		var open = HistoryView.heatHour(numbers, account, heatCell, aliases);
		var headline = HistoryView.heatHourLine(open, h24);
		// Clicks on this map store the cell as given. Unlike the closed map, no busiest fallback
		// is applied.
		var map = new HistoryCharts.HeatMap(theme, heat,
				account < 0 ? theme.violet : accent(account),
				(busiest == null ? "No use in the last 4 weeks." : busiest) + " " + headline, heatCell,
				cell -> { heatCell = cell; rebuild(); });
		// A fixed width of 900 and a scaled 300 px height.
		map.setPreferredSize(new Dimension(900, TextSize.px(300)));
		card.add(left(map));
		card.add(Box.createVerticalStrut(12));

		// Choosing a day opens its busiest hour.
		var days = new JPanel(new FlowWrap(FlowLayout.LEFT, 6, 0));
		days.setOpaque(false);
		int day = open.day();
		// Seven day toggles. Picking one opens that day's busiest hour through
		// HistoryView.busiestHour.
		for (int d = 0; d < 7; d++) {
			final int dayOf = d;
			days.add(pick("day:" + d, HistoryCharts.DAYS[d], d == day, theme.violet,
					() -> { heatCell = HistoryView.busiestHour(heat, dayOf); rebuild(); }));
		}
		card.add(left(days));
		card.add(Box.createVerticalStrut(10));

		// The same day line is shown as text and passed to the day chart as its description.
		final var dayLine = HistoryView.dayLine(heat, day, h24);
		card.add(left(text(dayLine, "heatDayLine", theme.textDim)));
		// The chosen day's hours by account.
		final var shown = HistoryView.shown(numbers, account);
		final var dayColors = new Color[shown.size()];
		for (int i = 0; i < dayColors.length; i++) dayColors[i] = accent(shown.get(i));
		// A label every six hours; picking a bar opens that hour of the day.
		final var hourLabels = new String[24];
		// A label every six hours: hours 0, 6, 12 and 18 take HOUR_MARKS[0..3] ("12a", "6a",
		// "12p", "6p"). Every other hour stays blank.
		for (int i = 0; i < hourLabels.length; i++) hourLabels[i] = i % 6 == 0 ? HOUR_MARKS[i / 6] : "";
		var dayChart = new HistoryCharts.Bars(theme, HistoryView.heatDayParts(numbers, account, day),
				dayColors, hourLabels, dayLine);
		dayChart.setName("heatDayBars");
		// heatCell encodes day * 24 + hour, so % 24 gives the hour to preselect. Day 3, hour 14 is
		// stored as 86, and 86 % 24 = 14.
		if (slotsCleared) dayChart.picking(heatCell % 24, hourIndex -> {
			heatCell = day * 24 + hourIndex;
			KeepFocus.over(this, this::build, "heatDayBars");
		});
		card.add(left(dayChart));

		card.add(Box.createVerticalStrut(10));
		card.add(left(label(headline, "heatHourLine", theme.text, Font.BOLD, 14f)));
		if (!open.byAccount().isEmpty()) {
			card.add(Box.createVerticalStrut(6));
			var line = new FitPanel(new FlowWrap(FlowLayout.LEFT, 10, 0));
			for (int i = 0; i < open.byAccount().size(); i++) {
				var s = open.byAccount().get(i);
				var chip = new Chip(s.name() + "  " + HistoryView.rowText(open.byAccount(), i),
						accent(aliases.indexOf(s.name())), true, 12.5f);
				chip.getAccessibleContext().setAccessibleName(HistoryView.spokenRow(open.byAccount(), i));
				line.add(chip);
			}
			card.add(left(line));
		}
		// The opened hour's usage, as the same sheet the bars open.
		final var slot = slotsCleared ? heatSlot() : null;
		if (slot != null) {
			var sheet = card();
			sheet.setName("heatSlot");
			var said = new java.util.ArrayList<String>(java.util.List.of(headline));
			// The heat sheet has no change line and no by-account rows. The chips above already
			// give the split.
			slotBody(sheet, slot, shownAccounts(), HistorySlotWords.ofHeat(slot.spanPct()), null, false, said);
			sheet.getAccessibleContext().setAccessibleName(headline);
			sheet.getAccessibleContext().setAccessibleDescription(String.join(". ", said) + ".");
			card.add(Box.createVerticalStrut(8));
			card.add(left(sheet));
		}
		card.add(Box.createVerticalStrut(6));
		card.add(left(text("Plain token counts, not weighted by model", "figuresLine", theme.textFaint)));
		return card;
	}

	/** Usage in the opened cell's hours, or null when the cell has none. */
	private HistorySlot heatSlot() {
		// The opened cell's hours as spans. With none, no sheet is built and Actions.slot is not
		// called.
		final var spans = HistoryView.heatSpans(numbers, heatCell, zone, now);
		if (spans.isEmpty()) return null;
		final var span = HistoryView.heatSpan(numbers, now);
		// No comparison spans are passed, so the sheet has nothing earlier to compare against.
		return actions.slot(shownAccounts(), spans, java.util.List.of(), span[0], span[1]);
	}

	// endregion
	// region windows

	private JComponent windows() {
		var card = card();

		var head = new FitPanel(new BesideOrUnder(8, 4));
		head.add(cardTitle("Window history", "windowsTitle"));
		// A red chip counting limit hits. It is left out when HistoryWords.hitCount returns null.
		var hits = HistoryWords.hitCount(numbers, now);
		if (hits != null) head.add(new Chip(hits, theme.red, false, 11.5f).angular());
		card.add(left(head));
		card.add(Box.createVerticalStrut(8));

		var rows = HistoryView.windows(numbers, account);
		if (rows.isEmpty())
			card.add(left(text("No limit windows saved yet.", "noWindows", theme.textDim)));

		for (var window : rows) {
			// The key joins account, kind and end, for example "0:5h:1700000000000", so the opened
			// window survives a rebuild.
			final var key = window.account() + ":" + window.kind() + ":" + window.end();
			var row = windowRow(window);
			// When items can be opened, the row is wrapped in a button that toggles openWindow.
			// Focus is kept on that button by its name.
			if (slotsCleared) row = opens(row, "windowOpen:" + key, () -> {
				openWindow = key.equals(openWindow) ? null : key;
				KeepFocus.over(this, this::build, "windowOpen:" + key);
			});
			card.add(left(row));
			// Only the opened window asks Actions.slot for its sheet.
			final var slot = slotsCleared && key.equals(openWindow) ? windowSlot(window) : null;
			if (slot != null) {
				card.add(Box.createVerticalStrut(6));
				card.add(left(windowSheet(window, slot)));
			}
			card.add(Box.createVerticalStrut(8));
		}
		return card;
	}

	/** Wraps a row in a button that runs the action; the row's accessible name passes
	 *  through, so its spoken summary is the one a screen reader gets. */
	private static JButton opens(JComponent row, String name, Runnable action) {
		var open = new JButton();
		open.setName(name);
		open.setLayout(new BorderLayout());
		open.add(row, BorderLayout.CENTER);
		open.setContentAreaFilled(false);
		open.setBorderPainted(false);
		open.setFocusPainted(true);
		open.setOpaque(false);
		open.setBorder(BorderFactory.createEmptyBorder());
		open.setMargin(new Insets(0, 0, 0, 0));
		open.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Copies the row's accessible name when the row is wrapped, so it must be set before opens
		// is called. windowRow sets it before returning.
		open.getAccessibleContext().setAccessibleName(row.getAccessibleContext().getAccessibleName());
		open.addActionListener(e -> action.run());
		return open;
	}

	/** What the window used, against the window before it. */
	private HistorySlot windowSlot(HistoryNumbers.Win window) {
		// The comparison window comes from HistoryView.windowBefore. It may be null, and the next
		// overload handles that.
		return windowSlot(window, HistoryView.windowBefore(numbers, window));
	}

	/** What the window used up to now, against the given earlier window, if any. */
	private HistorySlot windowSlot(HistoryNumbers.Win window, HistoryNumbers.Win before) {
		// A window still running is counted only to one millisecond past now. If a window ends at
		// 18:00 and now is 15:30, the span ends at 15:30 plus 1 ms.
		var end = Math.min(window.end(), now + 1);
		// A null earlier window sends an empty comparison list.
		return actions.slot(java.util.List.of(window.account()),
				java.util.List.of(new long[] { window.start(), end }),
				before == null ? java.util.List.of() : java.util.List.of(new long[] { before.start(), before.end() }),
				window.start(), end);
	}

	private JComponent windowSheet(HistoryNumbers.Win window, HistorySlot slot) {
		var card = card();
		card.setName("windowSlot");
		final var said = new java.util.ArrayList<String>();

		final var total = ContextFill.tokens(slot.total()) + " tokens";
		card.add(left(label(total, "slotTotal", theme.text, Font.BOLD, 15f)));
		said.add(total);
		// The window sheet has no span line, only its own account, and a change line worded
		// against the earlier window.
		slotBody(card, slot, java.util.List.of(window.account()), null,
				HistorySlotWords.changeOnWindow(slot.total(), slot.previous()), false, said);
		card.getAccessibleContext().setAccessibleName(HistoryWords.windowTitle(window, now, zone, h24));
		card.getAccessibleContext().setAccessibleDescription(String.join(". ", said) + ".");
		return card;
	}

	private JComponent windowRow(HistoryNumbers.Win window) {
		var box = column();
		box.setName("window");

		var line = new FitPanel(new BesideOrUnder(8, 4));

		var titleRow = row();
		// Kind "5h" reads "5-hour". Any other kind reads "Weekly".
		titleRow.add(new Chip("5h".equals(window.kind()) ? "5-hour" : "Weekly",
				accent(window.account()), false, 11f).angular());
		titleRow.add(Box.createHorizontalStrut(8));
		var title = HistoryWords.windowTitle(window, now, zone, h24)
				+ (numbers.accounts.size() > 1 ? " \u00b7 " + alias(window.account()) : "");
		titleRow.add(label(title, "windowTitle", theme.text, Font.PLAIN, 13f));
		line.add(titleRow);

		var peak = row();
		// A state chip only when the window has a state to show.
		var outcome = HistoryWords.windowState(window, now);
		// The state chip is red for "HIT LIMIT" and blue for any other non-empty state.
		if (!outcome.isEmpty()) {
			var chip = new Chip(outcome,
					outcome.equals("HIT LIMIT") ? theme.red : theme.blue, false, 10.5f).angular();
			peak.add(chip);
			peak.add(Box.createHorizontalStrut(8));
		}
		peak.add(label("peak " + window.peak() + "%", "windowPeak", theme.textDim, Font.PLAIN, 12.5f));
		line.add(peak);

		box.add(left(line));
		box.add(Box.createVerticalStrut(4));
		box.add(left(new HistoryCharts.PeakBar(theme, window.peak())));

		// The spoken name joins the title, the peak and any state in lower case, for example "...,
		// peak 82%, hit limit".
		box.getAccessibleContext().setAccessibleName(title
				+ ", peak " + window.peak() + "%"
				+ (outcome.isEmpty() ? "" : ", " + outcome.toLowerCase(java.util.Locale.ROOT)));
		return box;
	}

	// endregion
	// region helpers

	private JComponent pair(JComponent left, JComponent right) {
		// Side by side when there is room.
		var row = new JPanel(new StatePanel.CardGrid(14));
		// CardGrid with a 14 px gap decides whether the two cards sit side by side.
		row.setOpaque(false);
		row.add(left);
		row.add(right);
		return row;
	}

	private GlassCard card() {
		// Every card stacks its children vertically. Callers add them in reading order.
		var card = new GlassCard(theme, null, 16);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		return card;
	}

	private JLabel cardTitle(String text, String name) {
		var value = label(text, name, theme.text, Font.BOLD, 15f);
		// The font is set again after label so the title keeps the theme's bold 15 pt face.
		value.setFont(theme.text(Font.BOLD, 15f));
		return value;
	}

	/** A toggle: outlined by default, filled in its own colour when chosen. */
	private JButton pick(String name, String text, boolean on, Color accent, Runnable action) {
		// Each rebuild makes new buttons, so the on flag captured here always matches the chosen
		// state.
		var button = new JButton(text) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics graphics) {
				// Draws on a separate smoothed graphics object, disposed in finally, then lets
				// super paint the text on the original. With the content area unfilled, only the
				// text comes from super.
				var g = HistoryCharts.smooth(graphics);
				try {
					var shape = Neon.notched(0.5, 0.5, getWidth() - 1.0, getHeight() - 1.0, 6, 3);

					if (on) {
						// A chosen toggle is filled with its accent at alpha 60 of 255.
						g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 60));
						g.fill(shape);
					}
					// Outline colour: the accent when chosen, dim text under the pointer,
					// otherwise the grid colour.
					g.setColor(on ? accent : getModel().isRollover() ? theme.textDim : HistoryCharts.GRID);
					g.setStroke(new BasicStroke(1.2f));
					g.draw(shape);
				} finally {
					g.dispose();
				}
				super.paintComponent(graphics);
			}
		};
		button.setName(name);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(true);
		button.setOpaque(false);
		button.setRolloverEnabled(true);
		button.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));
		button.setForeground(on ? theme.text : theme.textDim);
		button.setFont(theme.text(Theme.MEDIUM, 13f));
		// ", chosen" tells screen-reader users which toggle is selected, since the fill alone is
		// only visual.
		button.getAccessibleContext().setAccessibleName(text + (on ? ", chosen" : ""));
		button.addActionListener(e -> action.run());
		return button;
	}

	private JTextArea text(String body, String name, Color color) {
		// A read-only, word-wrapping, transparent text area that cannot take focus, so long lines
		// wrap to the card's width.
		var area = new JTextArea(body);
		area.setCaret(new usagemonitor.desktop.ui.look.StillCaret());
		area.setName(name);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		area.setBorder(BorderFactory.createEmptyBorder());
		area.setForeground(color);
		area.setFont(theme.text(Font.PLAIN, 13f));
		area.setFocusable(false);
		return area;
	}

	private static JPanel row() {
		var panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);
		return panel;
	}

	private static JPanel column() {
		var panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setOpaque(false);
		return panel;
	}

	private JLabel label(String text, String name, Color color, int style, float size) {
		// Wide enough for the text whether it is measured with fractional metrics or without.
		var component = new JLabel(text) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				// The width is the larger of the string's bounds measured with fractional metrics
				// on and off, rounded up, plus insets. A string measuring 101.3 and 102.0 gets 102
				// plus a 3 px right inset, so 105. Labels with no text or with an icon keep the
				// default size.
				var base = super.getPreferredSize();
				if (getText() == null || getText().isEmpty() || getIcon() != null) return base;
				var insets = getInsets();
				double width = 0;
				for (boolean fractional : new boolean[] {true, false})
					width = Math.max(width, getFont().getStringBounds(getText(),
							new java.awt.font.FontRenderContext(null, true, fractional)).getWidth());
				int bounded = (int) Math.ceil(width) + insets.left + insets.right;
				return new Dimension(Math.max(base.width, bounded), base.height);
			}

			// The maximum size equals the preferred size, so BoxLayout never stretches a label.
			@Override
			public Dimension getMaximumSize() { return getPreferredSize(); }
		};
		if (name != null) component.setName(name);
		component.setFont(theme.text(style, size));
		// The 3 px right inset adds a small margin after the measured text.
		component.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		component.setForeground(color);
		return component;
	}

	/** Left-aligns a child in a box layout. */
	private static java.awt.Component left(JComponent child) {
		// BoxLayout aligns children by alignmentX, and mixed values would shift rows, so every
		// child is set to left.
		child.setAlignmentX(Component.LEFT_ALIGNMENT);
		return child;
	}

	/** The account aliases, in order. */
	static java.util.List<String> aliases(DisplayState state) {
		// One alias per account in the display state, in the same order, so index i names account
		// i.
		java.util.List<String> names = new java.util.ArrayList<>();
		for (var account : state.accounts) names.add(account.alias);
		return names;
	}

	// endregion
}
