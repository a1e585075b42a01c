package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import usagemonitor.android.logic.PhoneOverview;
import usagemonitor.core.Light;
import usagemonitor.core.SessionOrder;
import usagemonitor.core.text.ProjectionWords;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionGroup;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.platform.ClockStyle;
import usagemonitor.desktop.ui.look.BesideOrUnder;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;

/**
 * The NEON Sessions table: one row per open session of every account, in the session order, with
 * the pin and move controls and the order switch; then the sessions closed today. A click on a row
 * opens the session's details.
 */
final class SessionTable
{
	private SessionTable()
	{
	}

	/** A session with the account it belongs to. */
	private record Entry(AccountView account, SessionView session)
	{
	}

	/**
	 * The open sessions as the table lists them: pins first, then, by the order's mode, the user's own
	 * order or what needs you, what works and what idles, each across the accounts in turn.
	 */
	private static List<Entry> open(DisplayState state, SessionOrder order)
	{
		var open = new ArrayList<Entry>();
		for (var group : List.of(SessionGroup.NEEDS_ATTENTION, SessionGroup.WORKING, SessionGroup.IDLE))
			for (var account : state.accounts)
				for (var session : account.sessionsIn(group))
					open.add(new Entry(account, session));
		return order.arrange(open, e -> e.session().sessionId);
	}

	/** The table card for {@code state}, its times read in the system's zone. */
	static JComponent of(Theme theme, DisplayState state, StatePanel.Actions actions)
	{
		var zone = ZoneId.systemDefault();
		var order = actions.order();
		var open = open(state, order);
		var liveIds = open.stream().map(e -> e.session().sessionId).toList();
		var closed = new ArrayList<Entry>();
		for (var account : state.accounts)
			for (var session : account.closed)
				closed.add(new Entry(account, session));
		closed.sort(Comparator.comparingLong(e -> -e.session().endedMillis));

		var card = new GlassCard(theme, null, 18);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setName("sessionTable");

		var head = new JPanel(new BesideOrUnder(12, 8));
		head.setOpaque(false);
		var count = PlainText.of(new JLabel(open.size() + " open" + (closed.isEmpty() ? "" : " · " + closed.size() + " closed today")));
		count.setName("sessionCount");
		count.setFont(theme.text(Font.PLAIN, 14f));
		count.setForeground(NeonHeader.INK);
		head.add(count);
		head.add(OrderLine.modeSwitch(theme, order, actions));
		card.add(left(head));
		card.add(Box.createVerticalStrut(12));

		card.add(left(new NeonHeader(theme, "SESSION", true)));
		if (open.isEmpty())
		{
			var none = PlainText.of(new JLabel("No open sessions."));
			none.setName("noSessions");
			none.setFont(theme.text(Font.PLAIN, 14f));
			none.setForeground(theme.textDim);
			none.setBorder(BorderFactory.createEmptyBorder(8, OrderLine.PIN_X + OrderLine.PIN_W + 10, 8, 0));
			card.add(left(none));
		}
		for (var e : open)
		{
			var row = new NeonRow(theme, e.account(), e.session(), state.atMillis, zone, actions);
			OrderLine.attach(theme, row, order, liveIds, actions);
			card.add(Box.createVerticalStrut(6));
			card.add(left(row));
		}
		if (!closed.isEmpty())
		{
			card.add(Box.createVerticalStrut(18));
			card.add(left(new NeonHeader(theme, "CLOSED TODAY", false)));
			for (var e : closed)
			{
				card.add(Box.createVerticalStrut(6));
				card.add(left(new NeonRow(theme, e.account(), e.session(), state.atMillis, zone, actions)));
			}
		}
		return card;
	}

	private static Component left(JComponent c)
	{
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		return c;
	}

	/** Fits {@code text} into {@code width}, ending it with an ellipsis when it runs over. */
	private static String fit(String text, FontMetrics fm, int width)
	{
		if (fm.stringWidth(text) <= width)
			return text;
		var end = text.length();
		while (end > 0 && fm.stringWidth(text.substring(0, end) + "…") > width)
			end--;
		return end == 0 ? "" : text.substring(0, end) + "…";
	}

	/**
	 * The column starts of a row or header {@code w} wide: session, account, state, started, running,
	 * share, and the end of the text. The controls keep their room on both sides when the row has them.
	 */
	private static int[] columns(int w, boolean moves)
	{
		var left = OrderLine.PIN_X + OrderLine.PIN_W + 10;
		var right = moves ? w - 14 - OrderLine.MOVE_END - 2 * OrderLine.MOVE - OrderLine.MOVE_GAP - 14 : w - 18;
		var widths = new int[] {TextSize.px(76), TextSize.px(80), TextSize.px(112), TextSize.px(96), TextSize.px(112)};
		var at = new int[7];
		at[6] = right;
		var x = right;
		for (int i = 0; i < widths.length; i++)
		{
			x -= widths[i];
			at[5 - i] = x;
		}
		at[0] = left;
		return at;
	}

	/** One session as a row: a button that opens its details, drawn in columns or, when narrow, on two lines. */
	static class NeonRow extends JButton
	{
		private static final long serialVersionUID = 1L;

		private final transient Theme theme;
		private final transient SessionView session;
		private final String[] cells;
		private final Color status;
		private transient BooleanSupplier lineLit = () -> false;
		private boolean moves;

		NeonRow(Theme theme, AccountView account, SessionView session, long now, ZoneId zone, StatePanel.Actions actions)
		{
			this.theme = theme;
			this.session = session;
			var state = session.closed() ? "closed" : session.mayBeWaitingForYou ? "needs you"
				: session.light.label.toLowerCase(Locale.ROOT);
			var known = session.startedMillis > 0;
			var share = session.sharePct(account.tokens5h);
			cells = new String[] {
				session.label,
				account.alias,
				state,
				known ? started(session, zone) : "—",
				known ? runtime((session.closed() ? session.endedMillis : now) - session.startedMillis) : "—",
				account.fiveHour.noLimit() || share < 0 || session.tokens5h <= 0 ? "—" : Math.round(share) + "%"};
			status = session.closed() ? NeonHeader.INK : session.mayBeWaitingForYou ? theme.red : theme.of(session.light);
			setName("sessionRow");
			getAccessibleContext().setAccessibleName(String.join(", ", session.label, account.alias, state)
				+ (known ? ", started " + cells[3] + ", " + (session.closed() ? "ran " : "running ") + cells[4] : "")
				+ (cells[5].equals("—") ? "" : ", " + cells[5] + " of the account's 5-hour use"));
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setRolloverEnabled(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setToolTipText("Details");
			addActionListener(e -> actions.sessionDetails(account, session));
		}

		SessionView session()
		{
			return session;
		}

		/** Another reason for the row to stay lit, such as one of its controls holding the focus. */
		void lineLit(BooleanSupplier lit)
		{
			this.lineLit = lit;
		}

		/** Whether the row carries the pin and move controls, which keep their room free of text. */
		void hasMoves(boolean moves)
		{
			this.moves = moves;
		}

		/** Hovered, focused, or lit for one of its controls. */
		boolean lit()
		{
			return getModel().isRollover() || isFocusOwner() || lineLit.getAsBoolean();
		}

		/** Below this width a row goes on two lines: the session and its state, then the rest. */
		static boolean twoLines(int width)
		{
			return width < TextSize.px(700);
		}

		/** When the session started, as a clock time in the user's style, with its day when that is not today. */
		static String started(SessionView session, ZoneId zone)
		{
			return ProjectionWords.clock(session.startedMillis, System.currentTimeMillis(), zone, ClockStyle.APP.h24());
		}

		/** A run time such as "2h 14m". */
		static String runtime(long ms)
		{
			return PhoneOverview.compact(Math.max(0, ms));
		}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(TextSize.px(320), TextSize.px(twoLines(getWidth()) ? 66 : 46));
		}

		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics graphics)
		{
			var g = (Graphics2D) graphics.create();
			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				var w = getWidth();
				var h = getHeight();
				var lit = lit();
				var orange = theme.accent(0);
				g.setColor(lit ? new Color(16, 14, 16, 215) : new Color(8, 11, 18, 170));
				g.fillRect(0, 0, w, h);
				if (lit)
				{
					g.setColor(Theme.alpha(orange, 0.07));
					g.fillRect(0, 0, w, h);
				}
				g.setColor(lit ? Theme.alpha(orange, 0.7) : Theme.alpha(NeonHeader.INK, 0.22));
				g.setStroke(new BasicStroke(isFocusOwner() ? 1.6f : 1f));
				g.draw(new Rectangle2D.Double(0.5, 0.5, w - 1, h - 1));
				g.setColor(status);
				g.fillRect(0, 0, 3, h);

				var at = columns(w, moves);
				var name = theme.text(Font.BOLD, 15f);
				var plain = theme.text(Font.PLAIN, 14f);
				if (twoLines(w))
				{
					var fm = g.getFontMetrics(plain);
					var stateW = fm.stringWidth(cells[2]);
					text(g, name, theme.text, cells[0], at[0], h / 4, at[6] - at[0] - stateW - 12);
					text(g, plain, stateInk(), cells[2], at[6] - stateW, h / 4, stateW);
					var rest = cells[1] + " · started " + cells[3] + " · " + (session.closed() ? "ran " : "running ")
						+ cells[4] + (cells[5].equals("—") ? "" : " · " + cells[5] + " of 5-hour");
					text(g, plain, theme.textDim, rest, at[0], 3 * h / 4, w - 18 - at[0]);
					return;
				}
				text(g, name, theme.text, cells[0], at[0], h / 2, at[1] - at[0] - 12);
				for (int i = 1; i < cells.length; i++)
					text(g, plain, i == 2 ? stateInk() : theme.textDim, cells[i], at[i], h / 2, at[i + 1] - at[i] - 10);
			}
			finally
			{
				g.dispose();
			}
		}

		/** Idle reads in the header's ink; any other state in its colour. */
		private Color stateInk()
		{
			return !session.closed() && !session.mayBeWaitingForYou && session.light == Light.GREEN
				? NeonHeader.INK : status;
		}

		/** Draws one cell centred on {@code middle}, cut to {@code width}. */
		private static void text(Graphics2D g, Font font, Color ink, String text, int x, int middle, int width)
		{
			g.setFont(font);
			var fm = g.getFontMetrics();
			g.setColor(ink);
			g.drawString(fit(text, fm, Math.max(0, width)), x, middle - fm.getHeight() / 2 + fm.getAscent());
		}
	}

	/** The column captions over a run of rows. */
	static final class NeonHeader extends JComponent
	{
		private static final long serialVersionUID = 1L;

		/** The ink of the captions, and of idle words in the rows. */
		static final Color INK = new Color(0x7D889B);

		private final String[] captions;
		private final boolean moves;
		private final Font font;

		NeonHeader(Theme theme, String first, boolean moves)
		{
			this.moves = moves;
			this.captions = new String[] {first, "ACCOUNT", "STATE", "STARTED", moves ? "RUNNING" : "RAN", "5-HOUR"};
			this.font = theme.text(Theme.MEDIUM, 12f).deriveFont(Map.of(TextAttribute.TRACKING, 0.08f));
			setName("sessionHeader");
		}

		@Override
		public Dimension getPreferredSize()
		{
			return new Dimension(TextSize.px(320), getFontMetrics(font).getHeight() + 6);
		}

		@Override
		public Dimension getMaximumSize()
		{
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics graphics)
		{
			var g = (Graphics2D) graphics.create();
			try
			{
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(font);
				g.setColor(INK);
				var fm = g.getFontMetrics();
				var at = columns(getWidth(), moves);
				/* On two lines only the first caption stands, over the whole row. */
				if (NeonRow.twoLines(getWidth()))
				{
					g.drawString(captions[0], at[0], fm.getAscent());
					return;
				}
				for (int i = 0; i < captions.length; i++)
					g.drawString(fit(captions[i], fm, at[i + 1] - at[i] - 10), at[i], fm.getAscent());
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
