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
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.time.ZoneId;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.android.logic.AlertWords;
import usagemonitor.android.logic.PhoneAlerts;
import usagemonitor.desktop.ui.look.BesideOrUnder;
import usagemonitor.desktop.ui.look.FitPanel;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.LineIcon;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapLabel;

/**
 * The "RECENT ALERTS" card: the alerts of the last seven days, each
 * row with a "False alarm" button and a "Don't alert me about this"
 * button, or, once marked, the "Marked as a false alarm" badge
 * followed by "Undo".
 */
public final class RecentAlertsCard
{
	private RecentAlertsCard()
	{
	}

	/** The rows shown before the expander appears. */
	static final int ROWS = 3;

	/** Line telling where muted alerts and false alarms are managed. */
	static final String POINTER =
			"Muted alerts and false alarms: Settings > Notifications";

	/**
	 * The callbacks the buttons need.
	 * {@code mute} receives the button it was pressed on.
	 */
	public interface Acts
	{
		void markFalse(AlertBook.Entry entry);

		void undoMark(AlertBook.Entry entry);

		void mute(AlertBook.Entry entry, Component onto);

		boolean showAll();

		void showAll(boolean on);
	}

	/** Maps an alert kind to the colour of its dot. */
	static Color dot(Theme theme, PhoneAlerts.Kind kind)
	{
		// The switch has no default, so adding a PhoneAlerts.Kind constant stops this compiling
		// until the new kind gets a colour here.
		return switch (kind)
		{
		case NEEDS_YOU, LIMIT -> theme.red;
		case PACE, RATIO -> theme.violet;
		case CLOSE -> theme.amber;
		case SCRIPT -> theme.blue;
		case RESET, RESET_SOON -> Theme.NEON_TEAL;
		case PC_LOST -> theme.textFaint;
		};
	}

	/**
	 * The "RECENT ALERTS" card: title, pointer line, up to
	 * {@link #ROWS} rows with a Show-all toggle, and the footer note.
	 */
	static GlassCard of(final Theme theme, final AlertBook book, final long nowMillis,
			final ZoneId zone, final boolean use24Hour, final Acts acts)
	{
		final var card = new GlassCard(theme, null, 16)
				.accent(theme.accent(0));
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setName("recentAlerts");

		// The title counts every recent alert, even when only the first ROWS are shown below.
		final var recent = book.recent(nowMillis);

		// Title with its icon, and the pointer line beside or under it.
		final JPanel title = new FitPanel(new BesideOrUnder(16, 2));
		final var titleLabel = new JLabel("RECENT ALERTS · " + recent.size() + " IN 7 DAYS",
				new LineIcon(LineIcon.Kind.PULSE, 24, theme.accent(1)),
				SwingConstants.LEFT);
		titleLabel.setName("recentTitle");
		titleLabel.setIconTextGap(12);
		titleLabel.setFont(theme.text(Font.BOLD, 18f)
				.deriveFont(Map.of(TextAttribute.TRACKING, 0.10f)));
		titleLabel.setForeground(theme.accent(0));
		title.add(titleLabel);

		final var pointer = PlainText.of(new JLabel(POINTER));
		pointer.setName("recentPointer");
		pointer.setFont(theme.text(Font.PLAIN, 13f));
		pointer.setForeground(SessionTable.NeonHeader.INK);
		// Zero minimum width lets the pointer shrink instead of
		// widening the header.
		pointer.setMinimumSize(new Dimension(0, pointer.getPreferredSize().height));
		title.add(pointer);
		card.add(left(title));
		card.add(Box.createVerticalStrut(8));

		// With no alerts the card ends here, with no rows, no expander and no footer note.
		if (recent.isEmpty())
		{
			final var none = PlainText.of(new JLabel("No alerts in the last 7 days."));
			none.setName("recentNone");
			none.setFont(theme.text(Font.PLAIN, 14f));
			none.setForeground(theme.textDim);
			none.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
			card.add(left(none));
			return card;
		}

		// This value is read once. The expander passes its opposite to acts, and this card is not
		// changed in place.
		final var showAll = acts.showAll();
		// The min guards short lists. With 2 alerts this is subList(0, 2), and with 7 alerts and
		// the toggle off it is subList(0, 3). The list order decides which alerts are shown.
		final var shown = showAll ? recent : recent.subList(0, Math.min(ROWS, recent.size()));

		for (int row = 0; row < shown.size(); row++)
		{
			// Rules go only between rows, so n rows get n - 1 rules.
			if (row > 0)
				card.add(left(rule(theme)));
			card.add(left(row(theme, book, shown.get(row), nowMillis, zone, use24Hour, acts)));
		}

		// The expander appears only above ROWS. Exactly 3 alerts show no expander, and 5 alerts
		// give "Show all 5".
		if (recent.size() > ROWS)
		{
			final var more = new JButton(showAll ? "Show fewer" : "Show all " + recent.size());
			more.setName("recentMore");
			more.setContentAreaFilled(false);
			more.setBorderPainted(false);
			more.setFocusPainted(true);
			more.setOpaque(false);
			more.setForeground(Theme.NEON_TEAL);
			more.setFont(theme.text(Font.PLAIN, 14f));
			more.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			more.addActionListener(pressed -> acts.showAll(!showAll));
			final var moreRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));
			moreRow.setOpaque(false);
			moreRow.add(more);
			// Capped to its own height so the BoxLayout does not
			// stretch it vertically.
			moreRow.setMaximumSize(
					new Dimension(Integer.MAX_VALUE, moreRow.getPreferredSize().height));
			card.add(left(moreRow));
		}

		card.add(Box.createVerticalStrut(6));
		final var note = PlainText.of(new JLabel(
				"The latest 50 alerts from the last 7 days, kept on this PC through restarts. "
				+ "Delete all data clears them."));
		note.setName("recentNote");
		note.setFont(theme.text(Font.PLAIN, 13f));
		note.setForeground(theme.textDim);
		// As with the pointer, a zero minimum width lets the note shrink instead of widening the
		// card.
		note.setMinimumSize(new Dimension(0, note.getPreferredSize().height));
		card.add(left(note));
		return card;
	}

	/**
	 * The hairline between rows, drawn in the text colour at 10%
	 * opacity.
	 */
	private static JComponent rule(final Theme theme)
	{
		final var line = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(final java.awt.Graphics graphics)
			{
				graphics.setColor(Theme.alpha(theme.text, 0.10));
				// The line is drawn at half the height, so the 27-px strip puts it at y = 13 with
				// even space above and below.
				graphics.fillRect(0, getHeight() / 2, getWidth(), 1);
			}
		};
		line.setOpaque(false);
		line.setPreferredSize(new Dimension(10, 27));
		// Full width so the line spans the card.
		line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 27));
		return line;
	}

	/**
	 * One alert row: dot, bold head and dim meta on the first line,
	 * the alert text below, and at the edge the "False alarm" pair -
	 * or, once marked, the teal "Marked as a false alarm" badge
	 * followed by "Undo".
	 */
	private static JComponent row(final Theme theme, final AlertBook book,
			final AlertBook.Entry entry, final long nowMillis, final ZoneId zone,
			final boolean use24Hour, final Acts acts)
	{
		// Stretches to the full width the BoxLayout offers, at its
		// preferred height.
		final var row = new JPanel(new BorderLayout(16, 0))
		{
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Dimension getMaximumSize()
			{
				// Capping the height at the preferred height keeps the card's BoxLayout from
				// handing spare vertical space to the row.
				return new java.awt.Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		row.setName("alertRow");
		row.setOpaque(false);

		final var body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setOpaque(false);
		final var head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		head.setOpaque(false);
		final var spot = new JLabel(new Spot(dot(theme, entry.kind())));
		spot.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 14));
		head.add(spot);
		final var detail = PlainText.of(new JLabel(AlertWords.head(entry)));
		detail.setName("alertHead");
		detail.setFont(theme.text(Font.BOLD, 15.5f));
		detail.setForeground(theme.text);
		head.add(detail);
		final var separator = PlainText.of(new JLabel("  ·  "));
		separator.setFont(theme.text(Font.PLAIN, 14.5f));
		separator.setForeground(theme.textDim);
		head.add(separator);
		final var meta = PlainText.of(new JLabel(
				AlertWords.meta(entry, nowMillis, zone, use24Hour)));
		meta.setName("alertMeta");
		meta.setFont(theme.text(Font.PLAIN, 14.5f));
		meta.setForeground(theme.textDim);
		head.add(meta);
		head.setAlignmentX(Component.LEFT_ALIGNMENT);
		body.add(head);
		body.add(Box.createVerticalStrut(3));
		// The alert text wraps, indented under the head line.
		final var text = PlainText.of(new WrapLabel(entry.text()));
		text.setName("alertText");
		text.setFont(theme.text(Font.PLAIN, 14.5f));
		text.setForeground(theme.text);
		text.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		body.add(text);
		row.add(body, BorderLayout.CENTER);

		// Right-aligned buttons; each carries the alert's line in
		// its accessible name.
		final var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
		actions.setOpaque(false);
		final var target = AlertWords.chooserLine(entry);
		// A marked entry shows the badge and Undo. Any other entry shows the False alarm and mute
		// pair.
		if (book.marked(entry.id()))
		{
			final var marked = PlainText.of(new JLabel("Marked as a false alarm"));
			marked.setName("alertMarked");
			marked.setFont(theme.text(Font.PLAIN, 14.5f));
			marked.setForeground(Theme.NEON_TEAL);
			actions.add(marked);
			final var undo = pill(theme, "Undo", theme.text, "alertUndo", target);
			undo.addActionListener(pressed -> acts.undoMark(entry));
			actions.add(undo);
		}
		else
		{
			final var fake = pill(theme, "False alarm", theme.text, "alertFalse", target);
			fake.addActionListener(pressed -> acts.markFalse(entry));
			actions.add(fake);
			final var mute = pill(theme, "Don't alert me about this", theme.accent(0),
					"alertMute", target);
			// The button itself goes in as onto, as the Acts interface states.
			mute.addActionListener(pressed -> acts.mute(entry, mute));
			actions.add(mute);
		}
		// GridBagLayout centres the buttons vertically in the row.
		final var seat = new JPanel(new GridBagLayout());
		seat.setOpaque(false);
		seat.add(actions);
		row.add(seat, BorderLayout.EAST);
		return row;
	}

	/**
	 * A rounded outline button tinted with {@code tint}; its
	 * accessible name is the label followed by {@code goesBy}.
	 */
	static JButton pill(final Theme theme, final String label, final Color tint,
			final String name, final String goesBy)
	{
		final var button = new JButton(label)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(final Graphics graphics)
			{
				// This works on a copy, so the antialiasing and the stroke set here do not reach
				// super.paintComponent, which draws the label with the original graphics.
				final var g = (Graphics2D) graphics.create();
				try
				{
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					// The shape is inset by 1 px on each side, so half of the 2-px focus stroke
					// stays inside the bounds. An arc equal to the shape's height gives fully
					// round ends. At height 30 the shape is 28 high with arc 28.
					final var arc = getHeight() - 2.0;
					final var shape = new RoundRectangle2D.Double(1, 1,
							getWidth() - 2.0, arc, arc, arc);
					// Stronger fill on rollover or while selected.
					final var on = getModel().isSelected();
					g.setColor(Theme.alpha(tint, getModel().isRollover() || on ? 0.18 : 0.06));
					g.fill(shape);
					// Thicker, opaque outline while focused.
					g.setColor(Theme.alpha(tint, isFocusOwner() ? 1.0 : 0.85));
					g.setStroke(new BasicStroke(isFocusOwner() ? 2f : 1.2f));
					g.draw(shape);
				}
				finally
				{
					g.dispose();
				}
				// This runs after the fill and outline so the label is drawn on top. Since
				// content-area filling is off, super paints only the text.
				super.paintComponent(graphics);
			}
		};
		button.setName(name);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setRolloverEnabled(true);
		button.setForeground(theme.text);
		// The label takes the tint while selected.
		button.addChangeListener(changed -> button.setForeground(
				button.isSelected() ? tint : theme.text));
		button.setFont(theme.text(Font.PLAIN, 13.5f));
		// Padding keeps the text clear of the rounded outline.
		button.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 14));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The name reads, for example, "False alarm: " followed by the alert's chooser line. This
		// tells apart the same button across rows.
		button.getAccessibleContext().setAccessibleName(label + ": " + goesBy);
		return button;
	}

	/** Puts a component at the card column's left edge. */
	private static Component left(final JComponent component)
	{
		component.setAlignmentX(Component.LEFT_ALIGNMENT);
		return component;
	}

	/** The row's dot: a painted 8-px disc in a 10-px icon. */
	private record Spot(Color color) implements Icon
	{
		@Override
		public void paintIcon(final Component c, final Graphics g,
				final int x, final int y)
		{
			final var g2 = (Graphics2D) g.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(color);
				// The 1-px offset centres the 8-px disc in the 10-px icon.
				g2.fill(new Ellipse2D.Double(x + 1, y + 1, 8, 8));
			}
			finally
			{
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth()
		{
			return 10;
		}

		@Override
		public int getIconHeight()
		{
			return 10;
		}
	}
}
