/*
 * Builds the card that shows how each account's tokens split across kinds of work for one chosen
 * window. `of` lays out a heading row with one toggle per window and a help button, then asks
 * `lines` for the rows. `lines` puts a summed line first when there are several accounts, and
 * `line` turns each split into percentages and a spoken sentence. Each `Line` is drawn by a
 * `Split`, whose `legend` layout feeds both its preferred height and its painting, so the two
 * agree. A window pick is only handed to `actions.setWorkWindow`; the lines shown stay those of
 * the window the card was built with.
 */
package usagemonitor.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import usagemonitor.android.logic.PhoneTheme;
import usagemonitor.android.logic.PhoneWork;
import usagemonitor.core.WorkKinds;
import usagemonitor.core.WorkSplit;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.ui.look.BesideOrUnder;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;

/**
 * The "Where the tokens went" card: the work split per account, and over all accounts when there is
 * more than one, for the chosen window (5-hour, week or today), with the phone's lines and colours.
 */
final class WorkPanel {
	private WorkPanel() {
	}

	/** How the split is counted. */
	static String help() {
		return PhoneWork.help();
	}

	static GlassCard of(Theme theme, List<AccountView> accounts, WorkSplit.Window window,
			StatePanel.Actions actions) {
		GlassCard card = new GlassCard(theme, null, 18);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setName("work");

		JPanel head = new JPanel(new BesideOrUnder(12, 8));
		head.setOpaque(false);
		JLabel title = new JLabel(theme.neon ? PhoneWork.TITLE.toUpperCase(Locale.ROOT) : PhoneWork.TITLE);
		title.setName("workTitle");
		title.setFont(theme.neon ? theme.text(Font.BOLD, 16f).deriveFont(Map.of(TextAttribute.TRACKING, 0.08f))
				: Theme.font(Font.BOLD, 15f));
		title.setForeground(theme.neon ? theme.accent(0) : theme.text);
		head.add(title);
		JPanel chooser = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		chooser.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		// One toggle per window, joined in a ButtonGroup so only one stays selected; the segment
		// for the current window starts selected.
		for (WorkSplit.Window each : WorkSplit.Window.values()) {
			Pick segment = new Pick(theme, each.label, each == window);
			segment.getAccessibleContext().setAccessibleName("Window: " + each.label);
			segment.addActionListener(event -> {
				// A click on the window already shown sends nothing, so pressing the selected
				// segment again does not ask for the same window a second time.
				if (each != window) {
					actions.setWorkWindow(each);
				}
			});
			group.add(segment);
			chooser.add(segment);
		}
		chooser.add(Box.createHorizontalStrut(10));
		JButton how = Ghost.style(new JButton(PhoneWork.HOW), theme);
		how.setName("workHelp");
		how.addActionListener(event -> actions.workHelp());
		chooser.add(how);
		head.add(chooser);
		card.add(left(head));

		// With no lines the card shows a single message instead; otherwise each line follows a 14
		// px gap.
		List<Line> lines = lines(accounts, window);
		if (lines.isEmpty()) {
			card.add(Box.createVerticalStrut(12));
			JLabel none = new JLabel("No use counted yet.");
			none.setName("workNone");
			none.setFont(theme.text(Font.PLAIN, 13f));
			none.setForeground(theme.textDim);
			card.add(left(none));
		}
		for (Line line : lines) {
			card.add(Box.createVerticalStrut(14));
			card.add(left(new Split(theme, line)));
		}
		return card;
	}

	/** One line: whose split it is, its percentages by kind and the sentence a screen reader says. */
	record Line(String name, int[] pct, String spoken) {
	}

	/**
	 * The lines for a window, as the phone draws them: "All accounts" first when there is more than
	 * one account, then each account that has a split. None when no account has one.
	 */
	static List<Line> lines(List<AccountView> accounts, WorkSplit.Window window) {
		// Accounts whose work is null are skipped. If none has a split, the empty list returns
		// before any total is added, so the card shows its message instead of an empty "All
		// accounts" line.
		List<WorkSplit> splits = new ArrayList<>();
		for (AccountView a : accounts) {
			if (a.work != null) {
				splits.add(a.work);
			}
		}
		List<Line> lines = new ArrayList<>();
		if (splits.isEmpty()) {
			return lines;
		}
		// The test counts accounts, not splits: with two accounts of which only one has a split,
		// the card still gets an "All accounts" line plus that account's line.
		if (accounts.size() > 1) {
			lines.add(line("All accounts", WorkSplit.sum(splits), window));
		}
		for (AccountView a : accounts) {
			if (a.work != null) {
				lines.add(line(a.alias, a.work, window));
			}
		}
		return lines;
	}

	/** Kinds at 0% are left out of the sentence. */
	private static Line line(String name, WorkSplit split, WorkSplit.Window window) {
		// The percents are indexed by each kind's ordinal. With two kinds at 60 and 40 and the
		// rest at 0, the sentence is the name, the window's label, then those two kinds' labels
		// with 60% and 40%, joined by commas.
		int[] pct = split.percents(window);
		StringBuilder spoken = new StringBuilder(name).append(", ").append(window.label).append(": ");
		String sep = "";
		for (WorkKinds.Kind kind : WorkKinds.Kind.values()) {
			if (pct[kind.ordinal()] > 0) {
				spoken.append(sep).append(kind.label).append(' ').append(pct[kind.ordinal()]).append('%');
				sep = ", ";
			}
		}
		// The separator is still empty only when no kind was above 0, so it doubles as the test
		// for an all-zero split.
		if (sep.isEmpty()) {
			spoken.append("no use yet");
		}
		return new Line(name, pct, spoken.toString());
	}

	/** A kind's colour, as the phone gives it. */
	static Color color(Theme theme, WorkKinds.Kind kind) {
		// The true flag keeps the alpha byte of the packed colour, so a translucent phone colour
		// stays translucent here.
		return new Color(PhoneWork.color(theme.neon ? PhoneTheme.NEON : PhoneTheme.DARK, kind), true);
	}

	private static Component left(JComponent c) {
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		return c;
	}

	/** One choice of window; the chosen one wears the accent (violet outside neon). */
	static final class Pick extends JToggleButton {
		private static final long serialVersionUID = 1L;
		private final transient Theme theme;

		Pick(Theme theme, String text, boolean selected) {
			super(text, selected);
			this.theme = theme;
			setName("workWindow");
			setFont(theme.text(Font.PLAIN, 13.5f));
			setRolloverEnabled(true);
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		@Override public Dimension getPreferredSize() {
			// The width is the label's width plus 14 px of room on each side, so segments differ
			// in width with their labels.
			return new Dimension(getFontMetrics(getFont()).stringWidth(getText()) + 28, TextSize.px(26));
		}

		@Override protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				int w = getWidth();
				int h = getHeight();
				Color mark = theme.neon ? theme.accent(0) : theme.violet;
				// The selected segment gets a 16% tint of the mark colour; the others sit on the
				// track colour.
				g.setColor(isSelected() ? Theme.alpha(mark, 0.16) : theme.track);
				g.fillRect(0, 0, w, h);
				g.setColor(isSelected() ? mark : theme.cardEdge);
				g.drawRect(0, 0, w - 1, h - 1);
				// Focus is shown as a second rectangle inset 2 px, in the same colour as the
				// border.
				if (isFocusOwner()) {
					g.drawRect(2, 2, w - 5, h - 5);
				}
				g.setFont(getFont());
				FontMetrics fm = g.getFontMetrics();
				g.setColor(isSelected() ? mark : getModel().isRollover() ? theme.text : theme.textDim);
				g.drawString(getText(), (w - fm.stringWidth(getText())) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
			} finally {
				g.dispose();
			}
		}
	}

	/** One line drawn: the name, a bar split by kind, and each kind's share under it, wrapped to the width. */
	static final class Split extends JComponent {
		private static final long serialVersionUID = 1L;
		/**
		 * BAR is the bar's height and GAP the space above and below it; both feed the preferred
		 * height as well as the painting.
		 */
		private static final int BAR = 10;
		private static final int GAP = 6;
		private final transient Theme theme;
		private final transient Line line;
		private final Font nameFont;
		private final Font partFont;

		Split(Theme theme, Line line) {
			this.theme = theme;
			this.line = line;
			this.nameFont = theme.text(Font.BOLD, 14f);
			this.partFont = theme.text(Font.PLAIN, 13f);
			setName("workLine");
			getAccessibleContext().setAccessibleName(line.spoken());
		}

		/**
		 * True when every percent is 0 or below; such a line draws "No use yet" in place of a
		 * legend.
		 */
		private boolean empty() {
			for (int p : line.pct()) {
				if (p > 0) {
					return false;
				}
			}
			return true;
		}

		/** Where each legend entry goes at this width: x, then the row it falls on. */
		private List<int[]> legend(int width, FontMetrics fm) {
			// Each entry is {x, row, kind ordinal}, for kinds above 0 only. An entry takes 14 px
			// for swatch and spacing, its text, then 16 px of gap. It wraps only when x > 0, so an
			// entry wider than the whole width still goes alone on a row. At width 200 with 90 px
			// entries: x 0 and 90 on row 0, then 180 + 90 > 200 puts the third at x 0 on row 1.
			List<int[]> at = new ArrayList<>();
			int x = 0;
			int row = 0;
			for (WorkKinds.Kind kind : WorkKinds.Kind.values()) {
				if (line.pct()[kind.ordinal()] <= 0) {
					continue;
				}
				int w = 14 + fm.stringWidth(part(kind)) + 16;
				if (x > 0 && x + w > width) {
					x = 0;
					row++;
				}
				at.add(new int[] {x, row, kind.ordinal()});
				x += w;
			}
			return at;
		}

		private String part(WorkKinds.Kind kind) {
			return kind.label + " " + line.pct()[kind.ordinal()] + "%";
		}

		@Override public Dimension getPreferredSize() {
			// Before the first layout the width is 0, so a scaled 360 px stands in; the height
			// depends on width because the legend wraps.
			int width = getWidth() > 0 ? getWidth() : TextSize.px(360);
			FontMetrics name = getFontMetrics(nameFont);
			FontMetrics part = getFontMetrics(partFont);
			List<int[]> legend = legend(width, part);
			// When the line is not empty some kind is above 0, so the legend has at least one
			// entry and the last one's row gives the row count.
			int rows = empty() ? 1 : legend.get(legend.size() - 1)[1] + 1;
			return new Dimension(TextSize.px(240), name.getHeight() + GAP + BAR + GAP + rows * part.getHeight());
		}

		@Override public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		/** A screen reader hears the line's sentence. */
		@Override public AccessibleContext getAccessibleContext() {
			// Created on first use; the role is LABEL, and the name is the line's sentence set in
			// the constructor.
			if (accessibleContext == null) {
				accessibleContext = new AccessibleJComponent() {
					private static final long serialVersionUID = 1L;

					@Override public AccessibleRole getAccessibleRole() {
						return AccessibleRole.LABEL;
					}
				};
			}
			return accessibleContext;
		}

		@Override protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				int w = getWidth();
				g2.setFont(nameFont);
				FontMetrics name = g2.getFontMetrics();
				g2.setColor(theme.text);
				g2.drawString(line.name(), 0, name.getAscent());
				int y = name.getHeight() + GAP;
				g2.setColor(theme.track);
				g2.fill(new Rectangle2D.Double(0, y, w, BAR));
				double x = 0;
				for (WorkKinds.Kind kind : WorkKinds.Kind.values()) {
					// Each kind's segment is its share of the full width, filled 1 px short so
					// neighbours show a seam, while x advances by the full share. At w 300 a 25%
					// kind fills 74 px and the next starts at 75. A kind at 0 fills nothing, and
					// percents summing under 100 leave track showing at the right.
					double part = w * line.pct()[kind.ordinal()] / 100.0;
					g2.setColor(color(theme, kind));
					g2.fill(new Rectangle2D.Double(x, y, Math.max(0, part - 1), BAR));
					x += part;
				}
				y += BAR + GAP;
				g2.setFont(partFont);
				FontMetrics fm = g2.getFontMetrics();
				if (empty()) {
					g2.setColor(theme.textFaint);
					g2.drawString("No use yet", 0, y + fm.getAscent());
					return;
				}
				for (int[] at : legend(w, fm)) {
					WorkKinds.Kind kind = WorkKinds.Kind.values()[at[2]];
					// Legend rows stack by the part font's height, starting just under the bar.
					int top = y + at[1] * fm.getHeight();
					g2.setColor(color(theme, kind));
					// A 9 px swatch, vertically centred in its row; the text starts 14 px in,
					// matching the 14 px counted for the swatch in `legend`.
					g2.fillRect(at[0], top + (fm.getHeight() - 9) / 2, 9, 9);
					g2.setColor(theme.textDim);
					g2.drawString(part(kind), at[0] + 14, top + fm.getAscent());
				}
			} finally {
				g2.dispose();
			}
		}
	}
}
