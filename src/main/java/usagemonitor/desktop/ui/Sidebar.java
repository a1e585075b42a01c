/*
 * Builds the window's left navigation column and paints its background and right edge line. The
 * constructor adds a brand label, then one entry for each page whose action is non-null, then
 * vertical glue that pushes the phone link and About entries and the demo toggle towards the
 * bottom. A non-null sessions action selects the five-place layout, which leaves Notifications,
 * About and the demo toggle out of the column. Page entries are kept by name in insertion order,
 * so select can mark at most one. Each Entry recolours its own text as its selection, hover and
 * focus change.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;

/**
 * The window's left column: the pages, the phone link help and About, and the demo switch. With the
 * Sessions page (neon's five places) Notifications, About and the demo switch live on the Settings
 * page instead, so the column holds only the places.
 */
final class Sidebar extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Both size overrides return this width, so a BoxLayout parent can neither shrink nor widen
	 * the column.
	 */
	static final int WIDTH = TextSize.px(196);

	private final transient Theme theme;
	/** The page entries by page name; an entry whose action is null is left out. */
	private final transient Map<String, JButton> pages = new LinkedHashMap<>();
	private final JToggleButton demo;

	Sidebar(Theme theme, Consumer<Boolean> toggleTracking, Runnable overview, Runnable sessions,
			Runnable history, Runnable scripts, Runnable notifications, Runnable help,
			Runnable settings, Runnable about) {
		this.theme = theme;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(22, 12, 16, 12));
		// Only whether sessions is null chooses the layout; the same null check also decides
		// whether the Sessions entry appears.
		boolean fivePlaces = sessions != null;

		JLabel brand = PlainText.of(new JLabel(theme.neon ? "STINTMON" : "Stintmon"));
		brand.setName("brand");
		brand.setFont(theme.neon ? theme.wide(Font.BOLD, 17f) : Theme.font(Font.BOLD, 18f));
		brand.setForeground(theme.neon ? theme.accent(0) : theme.text);
		brand.setBorder(BorderFactory.createEmptyBorder(0, 12, 22, 0));
		add(left(brand));

		page("Overview", overview);
		page("Sessions", sessions);
		page("History", history);
		page("Scripts", scripts);
		if (!fivePlaces) {
			page("Notifications", notifications);
		}
		page("Settings", settings);
		add(Box.createVerticalGlue());
		add(Box.createVerticalStrut(18));
		entry("Phone link", "phoneLink", help);
		if (!fivePlaces) {
			entry("About", "about", about);
		}

		// The toggle is built even when the five-place layout leaves it out of the column, so
		// demo() never returns null and the window can still keep its state in step.
		demo = new JToggleButton("Demo mode", new Switch(false));
		demo.setSelectedIcon(new Switch(true));
		demo.setName("demo");
		demo.setFont(theme.text(Font.PLAIN, 13f));
		demo.setForeground(theme.textDim);
		demo.setIconTextGap(10);
		demo.setContentAreaFilled(false);
		demo.setBorderPainted(false);
		demo.setFocusPainted(false);
		demo.setOpaque(false);
		demo.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
		demo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		demo.setToolTipText("Show invented numbers instead of your usage");
		// isSelected is read after the click has flipped the toggle, so the callback receives the
		// new state.
		demo.addActionListener(event -> toggleTracking.accept(demo.isSelected()));
		if (!fivePlaces) {
			add(Box.createVerticalStrut(10));
			add(left(demo));
		}
		// The window opens on the overview.
		select("Overview");
	}

	/** The demo switch; the window keeps it in step with the state shown. */
	AbstractButton demo() {
		return demo;
	}

	/** Marks {@code page} as the one shown; a page without an entry marks none. */
	void select(String page) {
		// Every entry is set, not only the chosen one, which clears the previous page's mark; a
		// name with no entry, such as a page whose action was null, leaves all of them unmarked.
		pages.forEach((name, entry) -> entry.setSelected(name.equals(page)));
	}

	@Override public Dimension getPreferredSize() {
		// The height still comes from the layout of the entries; only the width is fixed.
		return new Dimension(WIDTH, super.getPreferredSize().height);
	}

	@Override public Dimension getMaximumSize() {
		return new Dimension(WIDTH, Integer.MAX_VALUE);
	}

	@Override protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setColor(theme.sidebar);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setColor(theme.neon ? Theme.alpha(theme.accent(0), 0.28) : theme.cardEdge);
			// A one-pixel line down the right edge separates the column from the content.
			g2.fillRect(getWidth() - 1, 0, 1, getHeight());
		} finally {
			g2.dispose();
		}
	}

	/**
	 * The entry is registered only when entry returns one, so pages never holds a page whose
	 * action was null.
	 */
	private void page(String name, Runnable open) {
		JButton entry = entry(name, "page:" + name, open);
		if (entry != null) {
			pages.put(name, entry);
		}
	}

	private JButton entry(String text, String name, Runnable action) {
		// A null action adds nothing, not even the strut, so no gap is left where the entry would
		// have gone.
		if (action == null) {
			return null;
		}
		JButton entry = new Entry(text, theme);
		entry.setName(name);
		entry.addActionListener(event -> action.run());
		add(left(entry));
		add(Box.createVerticalStrut(4));
		return entry;
	}

	private static Component left(javax.swing.JComponent c) {
		c.setAlignmentX(Component.LEFT_ALIGNMENT);
		return c;
	}

	/** One entry: plain text, lit on hover, and marked with the accent while its page is shown. */
	private static final class Entry extends JButton {
		private static final long serialVersionUID = 1L;
		private final transient Theme theme;

		Entry(String text, Theme theme) {
			super(text);
			this.theme = theme;
			setFont(theme.neon ? theme.text(Font.PLAIN, 15f)
					.deriveFont(Map.of(TextAttribute.TRACKING, 0.04f)) : Theme.font(Font.PLAIN, 14f));
			setHorizontalAlignment(LEFT);
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			setRolloverEnabled(true);
			setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 12));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setForeground(theme.textDim);
			// Shown, hovered or focused reads in full ink.
			getModel().addChangeListener(event -> ink());
			addFocusListener(new java.awt.event.FocusAdapter() {
				@Override public void focusGained(java.awt.event.FocusEvent event) {
					ink();
				}

				@Override public void focusLost(java.awt.event.FocusEvent event) {
					ink();
				}
			});
		}

		private void ink() {
			// The model's change listener covers selection and rollover, and the focus listener
			// covers focus, which the model does not report; both end here.
			setForeground(isSelected() || getModel().isRollover() || isFocusOwner() ? theme.text : theme.textDim);
		}

		@Override public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override protected void paintComponent(Graphics g) {
			// The fill, the selection bar and the focus outline are drawn first, and
			// super.paintComponent then draws the text over them; with the content area not
			// filled, super does not paint over them.
			boolean on = isSelected();
			boolean hot = getModel().isRollover() || isFocusOwner();
			Color mark = theme.neon ? theme.accent(0) : theme.violet;
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth();
				int h = getHeight();
				if (on || hot) {
					// Selection wins over hover when both hold: 0.16 alpha rather than 0.07.
					g2.setColor(Theme.alpha(mark, on ? 0.16 : 0.07));
					if (theme.neon) {
						g2.fillRect(0, 0, w, h);
					} else {
						g2.fill(new RoundRectangle2D.Double(0, 0, w, h, 12, 12));
					}
				}
				if (on) {
					g2.setColor(mark);
					// The bar is inset six pixels at top and bottom; for a 40-pixel entry it runs
					// from y 6 to y 34.
					g2.fillRect(0, 6, 3, h - 12);
				}
				if (isFocusOwner()) {
					g2.setColor(Theme.alpha(mark, 0.5));
					g2.setStroke(new BasicStroke(1f));
					g2.drawRect(0, 0, w - 1, h - 1);
				}
			} finally {
				g2.dispose();
			}
			super.paintComponent(g);
		}
	}

	/** The demo switch's small pill: the accent with the knob right when on, a grey track when off. */
	private record Switch(boolean on) implements Icon {
		@Override public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getIconWidth();
				int h = getIconHeight();
				g2.setColor(on ? Theme.SWITCH_ON : new Color(0x4A5060));
				g2.fill(new RoundRectangle2D.Double(x, y, w, h, h, h));
				g2.setColor(Color.WHITE);
				// The knob is four pixels shorter than the track, leaving a two-pixel margin; at
				// the unscaled 30 by 16, an on knob is 12 wide and starts at x + 16.
				double knob = h - 4;
				g2.fill(new Ellipse2D.Double(on ? x + w - 2 - knob : x + 2, y + 2, knob, knob));
				if (c.isFocusOwner()) {
					g2.setColor(Theme.alpha(Color.WHITE, 0.7));
					// The focus ring is drawn two pixels outside the icon's bounds, into the space
					// around it.
					g2.draw(new RoundRectangle2D.Double(x - 2, y - 2, w + 3, h + 3, h + 4, h + 4));
				}
			} finally {
				g2.dispose();
			}
		}

		@Override public int getIconWidth() {
			return TextSize.px(30);
		}

		@Override public int getIconHeight() {
			return TextSize.px(16);
		}
	}
}
