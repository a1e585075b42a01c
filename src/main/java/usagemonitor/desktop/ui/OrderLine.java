package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToggleButton;

import usagemonitor.core.SessionOrder;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;

/**
 * The NEON row's order controls: a pin on the left and two move chevrons on the right, plus the
 * session order switch for the table header.
 *
 * <p>A chevron whose move would not change the order stays in place but disabled, so the controls
 * never vanish from the row.
 */
final class OrderLine implements LayoutManager
{
	/** Attaches the pin and two chevrons to {@code row} and lays them out. */
	static void attach(
		Theme theme,
		SessionTable.NeonRow row,
		SessionOrder order,
		List<String> liveIds,
		StatePanel.Actions actions)
	{
		// The row takes this layout, and the constructor adds the pin and both chevrons to the
		// row, so one call wires up and places all three.
		row.setLayout(new OrderLine(theme, row, order, liveIds, actions));
	}

	/**
	 * Chevron square size, the gap between the two chevrons, and the extra inset at the right end.
	 * With a row 400 wide, the right edge is 400 - 14 - 12 = 374, so down spans 348 to 374 and up
	 * spans 313 to 339.
	 */
	static final int MOVE = 26;
	static final int MOVE_GAP = 9;
	static final int MOVE_END = 12;
	/** The pin's slot, measured from the row's left edge. */
	static final int PIN_X = 1;
	/** The pin's size. */
	static final int PIN_W = 28;
	static final int PIN_H = 22;

	final PinButton pin;

	final MoveButton up;
	final MoveButton down;

	private OrderLine(Theme theme, SessionTable.NeonRow row, SessionOrder order, List<String> liveIds, StatePanel.Actions actions)
	{
		var sessionId = row.session().sessionId;
		var label = row.session().label;
		var orange = theme.accent(0);

		pin = new PinButton(row, order.pinned(sessionId), orange, label);
		// Pin or unpin is chosen from the order's state at click time, not from the state the
		// button was built with.
		pin.addActionListener(e -> actions.order(
			order.pinned(sessionId) ? order.unpin(sessionId, liveIds) : order.pin(sessionId, liveIds)));

		/* Both moves are computed up front; a chevron is enabled only when its move changes the order. */
		var movedUp = order.moveUp(sessionId, liveIds);
		// A click sends the order computed here. It does not recompute from the order at click
		// time.
		var movedDown = order.moveDown(sessionId, liveIds);
		// Enabled only when the result differs from the current order by equals. Moving the top
		// row up gives an equal order, so its chevron is disabled.
		up = new MoveButton(row, true, orange, label, !movedUp.equals(order));
		up.addActionListener(e -> actions.order(movedUp));
		down = new MoveButton(row, false, orange, label, !movedDown.equals(order));
		down.addActionListener(e -> actions.order(movedDown));
		/* The row stays lit while any of its controls holds the focus. */
		row.lineLit(() -> pin.isFocusOwner() || up.isFocusOwner() || down.isFocusOwner());
		// Set only after the controls are in place and the lit supplier is registered.
		row.hasMoves(true);

		/* Hovering a control counts as hovering the row; focus changes repaint the row. */
		var live = new java.awt.event.MouseAdapter()
		{
			@Override
			public void mouseEntered(java.awt.event.MouseEvent e)
			{
				// Moving the pointer from the row onto a child fires an exit on the row. Setting
				// rollover here keeps the row hovered.
				row.getModel().setRollover(true);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent e)
			{
				row.getModel().setRollover(false);
			}
		};
		// The row's lit state includes focus on these buttons, so a focus change has to redraw the
		// row, not just the button.
		var repaint = new java.awt.event.FocusAdapter()
		{
			@Override
			public void focusGained(java.awt.event.FocusEvent e)
			{
				row.repaint();
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent e)
			{
				row.repaint();
			}
		};
		// The same two listener instances are shared by all three buttons.
		for (var button : List.of(pin, up, down))
		{
			button.addMouseListener(live);
			button.addFocusListener(repaint);
			row.add(button);
		}
	}

	@Override
	public void addLayoutComponent(String name, java.awt.Component c) {}

	@Override
	public void removeLayoutComponent(java.awt.Component c) {}

	@Override
	public Dimension preferredLayoutSize(java.awt.Container parent)
	{
		// This layout asks for no space, so it never changes the row's size. It only places the
		// controls within whatever size the row gets.
		return new Dimension(0, 0);
	}

	@Override
	public Dimension minimumLayoutSize(java.awt.Container parent)
	{
		return new Dimension(0, 0);
	}

	@Override
	public void layoutContainer(java.awt.Container parent)
	{
		var w = parent.getWidth();
		var h = parent.getHeight();
		var two = SessionTable.NeonRow.twoLines(w);
		/* On two lines the pin and the chevrons both centre on the top line. */
		var pinY = two ? (h / 2 - PIN_H) / 2 + 2 : (h - PIN_H) / 2;
		pin.setBounds(PIN_X, pinY, PIN_W, PIN_H);
		var y = two ? (h / 2 - MOVE) / 2 + 2 : (h - MOVE) / 2;
		// The chevrons end 14 + MOVE_END pixels short of the row's right edge, whatever its width.
		var right = w - 14 - MOVE_END;
		down.setBounds(right - MOVE, y, MOVE, MOVE);
		up.setBounds(right - 2 * MOVE - MOVE_GAP, y, MOVE, MOVE);
	}

	// --- The session order switch ---------------

	static javax.swing.JComponent modeSwitch(Theme theme, SessionOrder order, StatePanel.Actions actions)
	{
		var panel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
		panel.setOpaque(false);
		panel.setName("orderSwitch");

		var caption = PlainText.of(new javax.swing.JLabel("ORDER"));
		caption.setFont(theme.text(Theme.MEDIUM, 13).deriveFont(
			java.util.Map.of(java.awt.font.TextAttribute.TRACKING, 0.08f)));
		caption.setForeground(SessionTable.NeonHeader.INK);
		caption.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 14));
		panel.add(caption);

		var group = new javax.swing.ButtonGroup();
		for (var mode : SessionOrder.Mode.values())
		{
			// Every mode other than AUTOMATIC is labelled "My order".
			var label = mode == SessionOrder.Mode.AUTOMATIC ? "Automatic" : "My order";
			var button = new Segment(theme, label, order.mode() == mode);
			button.getAccessibleContext().setAccessibleName("Order: " + label);
			button.addActionListener(e ->
			{
				// Pressing the segment that is already selected sends no order.
				if (order.mode() != mode)
					actions.order(order.withMode(mode));
			});
			// The group keeps exactly one segment selected at a time.
			group.add(button);
			panel.add(button);
		}
		return panel;
	}

	/**
	 * A borderless hand-cursor button that paints itself only when {@link #drawn()} says so.
	 */
	abstract static class Flat extends JButton
	{
		private static final long serialVersionUID = 1L;

		Flat()
		{
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setRolloverEnabled(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		abstract boolean drawn();

		@Override
		protected void paintComponent(java.awt.Graphics g)
		{
			// An undrawn button still holds its slot, and it still takes clicks and focus.
			if (!drawn())
				return;

			// Hints and strokes go on a copy, so they never leak into the caller's Graphics. The
			// copy is disposed even if drawing throws.
			var g2 = (Graphics2D) g.create();
			try
			{
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				draw(g2, getWidth(), getHeight());
			}
			finally
			{
				g2.dispose();
			}
		}

		abstract void draw(Graphics2D g, int w, int h);
	}

	/**
	 * The pin, drawn rather than written: a filled drawing-pin when set, an outline of one when not.
	 */
	static final class PinButton extends Flat
	{
		private static final long serialVersionUID = 1L;
		private final transient SessionTable.NeonRow row;
		private final boolean pinned;
		private final Color orange;

		PinButton(SessionTable.NeonRow row, boolean pinned, Color orange, String label)
		{
			this.row = row;
			this.pinned = pinned;
			this.orange = orange;
			setName("pin");
			setToolTipText(pinned ? "Unpin" : "Pin to the top");
			getAccessibleContext().setAccessibleName((pinned ? "Unpin " : "Pin ") + label);
		}

		boolean pinned()
		{
			return pinned;
		}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(PIN_W, PIN_H);
		}

		@Override
		boolean drawn()
		{
			/* A pinned pin keeps drawing while the row is not lit. */
			return pinned || row.lit() || isFocusOwner();
		}

		@Override
		void draw(Graphics2D g, int w, int h)
		{
			// The drawing lives on a 12 by 16 grid of units, each one twentieth of the shorter
			// side, centred in the button. At 28 by 22: u = 1.1, x = 7.4, y = 2.2.
			var u = Math.min(w, h) / 20.0;
			var x = (w - 12 * u) / 2;
			var y = (h - 16 * u) / 2;

			/* The pin's head, over a short stem drawn below it. */
			var head = new Path2D.Double();
			head.moveTo(x + 3.5 * u, y + 1 * u);
			head.lineTo(x + 8.5 * u, y + 1 * u);
			head.lineTo(x + 8 * u, y + 6.5 * u);
			head.lineTo(x + 11.5 * u, y + 9.5 * u);
			head.lineTo(x + 0.5 * u, y + 9.5 * u);
			head.lineTo(x + 4 * u, y + 6.5 * u);
			head.closePath();

			// A pinned pin is always orange. An unpinned one turns orange only on hover or focus.
			g.setColor(pinned ? orange : getModel().isRollover() || isFocusOwner() ? orange : SessionTable.NeonHeader.INK);
			if (pinned)
				g.fill(head);
			else
			{
				// The outline never gets thinner than 1 pixel on a small button.
				g.setStroke(new BasicStroke((float) Math.max(1, 1.2 * u)));
				g.draw(head);
			}

			g.setStroke(new BasicStroke((float) Math.max(1.2, 1.6 * u), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(new java.awt.geom.Line2D.Double(x + 6 * u, y + 9.5 * u, x + 6 * u, y + 15 * u));

			if (isFocusOwner())
			{
				g.setStroke(new BasicStroke(1f));
				// Focus painting is turned off, so this rectangle is the only focus cue.
				g.drawRect(0, 0, w - 1, h - 1);
			}
		}
	}

	/**
	 * A move chevron. A disabled one keeps its slot and is drawn dimmed.
	 */
	static final class MoveButton extends Flat
	{
		private static final long serialVersionUID = 1L;
		private final transient SessionTable.NeonRow row;
		private final boolean upward;
		private final Color orange;

		MoveButton(SessionTable.NeonRow row, boolean upward, Color orange, String label, boolean canMove)
		{
			this.row = row;
			this.upward = upward;
			this.orange = orange;
			setName(upward ? "moveUp" : "moveDown");
			setToolTipText(upward ? "Move up" : "Move down");
			getAccessibleContext().setAccessibleName("Move " + label + (upward ? " up" : " down"));
			setEnabled(canMove);
		}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(MOVE, MOVE);
		}

		@Override
		boolean drawn()
		{
			return row.lit();
		}

		@Override
		void draw(Graphics2D g, int w, int h)
		{
			// A disabled chevron keeps its shape but is drawn at 35% opacity.
			var ink = isEnabled() ? orange : Theme.alpha(orange, 0.35);
			/* A dark backing behind the chevron. */
			g.setColor(new Color(3, 6, 12, 200));
			g.fillRect(0, 0, w - 1, h - 1);

			if (isEnabled() && (getModel().isRollover() || isFocusOwner()))
			{
				g.setColor(Theme.alpha(orange, 0.18));
				g.fillRect(0, 0, w - 1, h - 1);
			}

			g.setColor(ink);
			g.setStroke(new BasicStroke(isFocusOwner() ? 2f : 1.2f));
			g.drawRect(1, 1, w - 3, h - 3);
			g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			var cx = w / 2.0;
			var cy = h / 2.0;
			// dir flips the chevron. For up, the apex sits 2.5 above the centre.
			var dir = upward ? -1 : 1;
			var chevron = new Path2D.Double();
			chevron.moveTo(cx - 5, cy - 2.5 * dir);
			chevron.lineTo(cx, cy + 2.5 * dir);
			chevron.lineTo(cx + 5, cy - 2.5 * dir);
			g.draw(chevron);
		}
	}

	/**
	 * One segment of the order switch. The selected one wears the accent.
	 */
	static final class Segment extends JToggleButton
	{
		private static final long serialVersionUID = 1L;
		private final transient Theme theme;

		Segment(Theme theme, String text, boolean selected)
		{
			super(text, selected);
			this.theme = theme;
			setName("orderMode");
			setFont(theme.text(Font.PLAIN, 13.5f));
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		@Override
		public Dimension getPreferredSize()
		{
			var fm = getFontMetrics(getFont());
			// The text width plus 17 pixels of padding on each side. The height scales through
			// TextSize.
			return new Dimension(fm.stringWidth(getText()) + 34, TextSize.px(26));
		}

		@Override
		protected void paintComponent(java.awt.Graphics graphics)
		{
			var g = (Graphics2D) graphics.create();
			try
			{
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				var w = getWidth();
				var h = getHeight();
				var orange = theme.accent(0);
				var selected = isSelected();
				g.setColor(selected ? Theme.alpha(orange, 0.14) : new Color(3, 6, 12, 140));
				g.fillRect(0, 0, w, h);
				g.setColor(selected ? orange : new Color(90, 98, 112));
				g.drawRect(0, 0, w - 1, h - 1);
				if (isFocusOwner())
					g.drawRect(2, 2, w - 5, h - 5);
				g.setFont(getFont());
				var fm = g.getFontMetrics();
				g.setColor(selected ? orange : SessionTable.NeonHeader.INK);
				// Centres the text's line box vertically, then adds the ascent to reach the
				// baseline.
				g.drawString(getText(), (w - fm.stringWidth(getText())) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
