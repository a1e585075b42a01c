package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import usagemonitor.core.OtherUsage;
import usagemonitor.core.text.ResetWords;
import usagemonitor.desktop.other.OtherTiles;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.Gauge;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.Motion;
import usagemonitor.desktop.ui.look.StillCaret;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapRow;
import usagemonitor.desktop.view.Texts;

/**
 * The "Other AI usage" card: one tile per file that has something to show, each with a ring and a
 * few small lines, plus the matching block of the Settings tab.
 */
final class OtherPanel
{
	/** The card's title. */
	static final String TITLE = "Other AI usage";

	/** The label of the file format button. */
	static final String FORMAT = "The file format";

	static final String ADD = "Add a tile...";

	static final String INTRO = "Show another AI tool's usage from a small file it writes on this PC. The file is only read; nothing signs in anywhere.";

	private OtherPanel() {}

	/**
	 * Builds the card for the tiles to show, or {@code null} when there are none.
	 *
	 * @param shown the tiles in the order they were configured
	 * @param now   the reference instant everything on the card was phrased against
	 * @param onFormat run when the file format button is pressed
	 */
	static GlassCard of(Theme theme, List<OtherTiles.Shown> shown, long now, Motion motion, Runnable onFormat)
	{
		// Callers get null rather than an empty card when there is nothing to show.
		if (shown.isEmpty())
			return null;

		var card = new GlassCard(theme, new BorderLayout(0, 10), 16);
		card.setName("other");

		/* The heading and its button wrap onto two lines on a narrow card. */
		var header = new JPanel(new WrapRow(4));
		header.setOpaque(false);
		var title = label(TITLE, theme.text, Font.BOLD, 16);
		if (theme.neon)
			title.setFont(theme.display(Font.BOLD, 16));
		header.add(title);

		var explain = Ghost.flat(new JButton(FORMAT), theme);
		explain.setName("otherFormat");
		explain.setForeground(theme.textDim);
		explain.setToolTipText("What the tile reads, and what it never does");
		explain.addActionListener(e -> onFormat.run());
		header.add(WrapRow.right(explain));
		card.add(header, BorderLayout.NORTH);

		/* The tiles wrap rather than squeeze. */
		var row = new JPanel(new WrapRow(24));
		row.setOpaque(false);
		for (int i = 0; i < shown.size(); i++)
			row.add(tile(theme, shown.get(i), now, motion, i));
		card.add(row, BorderLayout.CENTER);

		return card;
	}

	/**
	 * One tile: a ring for the percentage, beside the name and the small lines.
	 */
	private static JPanel tile(Theme theme, OtherTiles.Shown shown, long now, Motion motion, int slot)
	{
		var reading = shown.reading();
		/* Stale numbers keep their place but dim, and the ring stops moving. */
		var stale = reading.stale(now);
		var panel = new JPanel(new BorderLayout(12, 0));
		panel.setOpaque(false);
		panel.setName("otherTile:" + shown.name());

		/* No percentage is passed to the ring as NaN. */
		var ring = new Gauge(theme, reading.pct() == null ? Double.NaN : reading.pct(), "used", 72)
			.stale(stale).motion(stale ? Motion.STILL : motion, 40 + slot);
		ring.setName("otherRing");
		panel.add(ring, BorderLayout.WEST);

		var text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.setOpaque(false);
		text.add(PlainText.of(label(shown.name(), stale ? theme.textDim : theme.text, Font.BOLD, 14)));
		for (var line : lines(reading, now))
		{
			var small = label(line, stale ? theme.textFaint : theme.textDim, Font.PLAIN, 12.5f);
			small.setName("otherLine");
			// Each small line is preceded by a 2 pixel gap, including the first under the name.
			text.add(Box.createVerticalStrut(2));
			text.add(small);
		}
		panel.add(text, BorderLayout.CENTER);

		/* Everything the glance shows is spoken too, in one sentence. */
		var spoken = spoken(shown.name(), reading, now);
		panel.getAccessibleContext().setAccessibleName(spoken);
		/* The tooltip carries the same sentence. */
		panel.setToolTipText(spoken);
		return panel;
	}

	/**
	 * The small lines under one tile's name: the token count, then the reset, then the update time.
	 */
	static List<String> lines(OtherUsage.Reading reading, long now)
	{
		// The update line is always added, so the list is never empty, even with no tokens and no
		// reset.
		var lines = new ArrayList<String>();
		if (reading.tokens() != null)
			lines.add(String.format(java.util.Locale.US, "%,d tokens", reading.tokens()));
		if (reading.resetsAt() != null)
			lines.add(ResetWords.withClock(Texts.capital(Texts.resets(reading.resetsAt(), now)),
				reading.resetsAt(), now, java.time.ZoneId.systemDefault(), ClockStyle.APP.h24(), true, true));
		lines.add(Texts.otherUpdated(reading, now));
		return lines;
	}

	/** The tile as one sentence: name first, the figures after, each in the order the lines speak. */
	static String spoken(String name, OtherUsage.Reading reading, long now)
	{
		var words = new StringBuilder(name).append(": ");
		if (reading.pct() != null)
			words.append(Math.round(reading.pct())).append("% used, ");

		/* The same lines the tile shows, in the same order. */
		var smalls = new ArrayList<String>();
		if (reading.tokens() != null)
			smalls.add(String.format(java.util.Locale.US, "%,d tokens", reading.tokens()));
		if (reading.resetsAt() != null)
			smalls.add(ResetWords.spokenWithClock(Texts.resets(reading.resetsAt(), now),
				reading.resetsAt(), now, java.time.ZoneId.systemDefault(), ClockStyle.APP.h24(), true, true));
		smalls.add(Texts.otherUpdated(reading, now));
		/* Each line joins the sentence with its first letter lower-cased. */
		for (var small : smalls)
			words.append(small.substring(0, 1).toLowerCase(java.util.Locale.ROOT)).append(small.substring(1)).append(", ");
		// Drops the final ", ". There is always one, because the update line is always present.
		return words.substring(0, words.length() - 2);
	}

	/** What the Other-AI settings block's controls ask for. */
	interface SettingsActions
	{
		/** Add a tile. */
		void add();

		/** Rename the tile AT this configured position. */
		void rename(int index);

		/**
		 * Removes the tile at this configured position.
		 */
		void remove(int index);

		void format();
	}

	/**
	 * The Other-AI block of the Settings tab: one line per tile — its name, the file behind it and
	 * what that file says right now — with rename and remove, plus the controls to add a tile and to
	 * explain the file format.
	 *
	 * @param configured the tiles as configured, by position (what rename and remove mean)
	 * @param shown      what each tile last read, matched to its configured tile by position and name
	 */
	static JPanel settings(
		Theme theme,
		java.util.List<OtherTiles.Tile> configured,
		java.util.List<OtherTiles.Shown> shown,
		long now,
		SettingsActions actions)
	{
		/* The intro wraps to the card's width. */
		var body = new GlassCard(theme, null, 16);
		body.setName("otherSettings");
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.add(left(label(TITLE, theme.text, Font.BOLD, 15)));
		body.add(Box.createVerticalStrut(4));
		body.add(left(wrapped(INTRO, theme, theme.textDim)));

		for (var slot = 0; slot < configured.size(); slot++)
		{
			var tile = configured.get(slot);
			// A shown entry counts only if it is at the same position and has the same name.
			// Otherwise the line reads "checking...".
			var tileNow = slot < shown.size() && shown.get(slot).name().equals(tile.name())
				? shown.get(slot) : null;
			// The lambdas need an unchanging copy of the loop index.
			final var at = slot;
			var line = new Fit(new BorderLayout(12, 0));
			line.setName("otherTileRow:" + tile.name());

			var words = new JPanel();
			words.setLayout(new BoxLayout(words, BoxLayout.Y_AXIS));
			words.setOpaque(false);
			words.add(PlainText.of(label(tile.name(), theme.text, Font.BOLD, 13)));
			var state = state(tileNow, now);
			/* The state line turns amber when the file has a problem. */
			var detail = wrapped(tile.file().getFileName() + ": " + state, theme,
				tileNow != null && tileNow.problem() != null ? theme.amber : theme.textDim);
			detail.setName("otherState");
			words.add(detail);
			line.add(words, BorderLayout.CENTER);

			var buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 6, 0));
			buttons.setOpaque(false);
			var rename = Ghost.style(new JButton("Rename"), theme);
			rename.setName("otherRename");
			rename.getAccessibleContext().setAccessibleName("Rename " + tile.name());
			rename.addActionListener(e -> actions.rename(at));
			var remove = Ghost.style(new JButton("Remove"), theme);
			remove.setName("otherRemove");
			remove.getAccessibleContext().setAccessibleName("Remove " + tile.name());
			remove.addActionListener(e -> actions.remove(at));
			buttons.add(rename);
			buttons.add(remove);
			line.add(buttons, BorderLayout.EAST);
			body.add(Box.createVerticalStrut(10));
			body.add(left(line));
		}

		body.add(Box.createVerticalStrut(12));
		var controls = new Fit(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		var add = Ghost.style(new JButton("Add a tile..."), theme);
		add.setName("otherAdd");
		// Once MAX_TILES tiles exist, adding is disabled and the tooltip gives the reason.
		add.setEnabled(configured.size() < OtherUsage.MAX_TILES);
		if (!add.isEnabled())
			add.setToolTipText("There can be up to 4 tiles.");
		add.addActionListener(e -> actions.add());
		var format = Ghost.flat(new JButton("The file format"), theme);
		format.setName("otherFormat");
		format.setForeground(theme.textDim);
		format.addActionListener(e -> actions.format());
		controls.add(add);
		controls.add(Box.createHorizontalStrut(10));
		controls.add(format);
		/* As a Fit the row spans the block, so its flow aligns left inside it. */
		body.add(left(controls));

		var wrap = new Fit(new BorderLayout());
		wrap.add(body, BorderLayout.CENTER);
		wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
		return wrap;
	}

	/** What one tile's settings line says about its file. */
	static String state(OtherTiles.Shown shown, long now)
	{
		if (shown == null)
			return "checking...";
		// A missing file is reported before any problem.
		if (shown.missing())
			return "the file is missing, so the tile is hidden until it's back";
		if (shown.problem() != null)
			/* With earlier numbers on hand, the problem says they stay. */
			return shown.reading() == null ? shown.problem() : shown.problem() + " (the last good numbers stay)";
		var words = Texts.otherUpdated(shown.reading(), now);
		/* With no known update time the phrase is used as it is, lower-cased at its start. */
		if (words.equals("Old numbers: update time not known"))
			return words.substring(0, 1).toLowerCase(java.util.Locale.ROOT) + words.substring(1);
		// Past the checks above, the reading is expected to be non-null.
		return shown.reading().stale(now)
			? "old numbers, updated " + Texts.ago(shown.reading().updatedAt(), now)
			: "shown, updated " + Texts.ago(shown.reading().updatedAt(), now);
	}

	/**
	 * Read-only body text that wraps at the panel's width.
	 */
	private static JTextArea wrapped(String text, Theme theme, java.awt.Color ink)
	{
		var words = new JTextArea(text);
		words.setEditable(false);
		words.setLineWrap(true);
		words.setWrapStyleWord(true);
		words.setOpaque(false);
		words.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 0, 1, 0));
		words.setFont(Theme.font(Font.PLAIN, 12));
		words.setForeground(ink);
		words.setSelectionColor(Theme.alpha(theme.violet, 0.45));
		words.setSelectedTextColor(theme.text);
		// Not focusable, so the text is never a tab stop.
		words.setFocusable(false);
		words.setCaret(new StillCaret());
		words.setAlignmentX(Component.LEFT_ALIGNMENT);
		return words;
	}

	/** Left-ANCHORS a panel in a BoxLayout column without shrinking it to its own width. */
	private static java.awt.Component left(JComponent panel)
	{
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Width may grow without limit, but height is capped at the preferred height read now, so
		// the column never stretches the panel taller. A Fit already caps itself, so it is left
		// alone.
		if (panel instanceof JPanel && !(panel instanceof Fit))
			panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}

	/** A transparent panel that may grow wide but never taller than it prefers. */
	static final class Fit extends FitPanel
	{
		private static final long serialVersionUID = 1L;

		Fit(java.awt.LayoutManager layout)
		{
			super(layout);
		}
	}

	private static JLabel label(String text, java.awt.Color ink, int style, float size)
	{
		var label = new JLabel(text);
		label.setFont(Theme.font(style, size));
		label.setForeground(ink);
		return label;
	}
}
