/*
 * Draws a custom title bar for an undecorated frame and sends every window action through the
 * Controls callbacks, so the bar never changes the frame directly. A press on the bar records a
 * screen point, and each drag passes the change since the last event to moveBy. A double click or
 * the middle button toggles maximize, and maximized() then reads the state back to swap that
 * button's glyph, tooltip and accessible name. show refreshes the title text and icon from a
 * DisplayState. The static members serve the frame edge: Outline reserves a band GRIP pixels wide,
 * resizeFromEdges turns a point in that band into an edge bit mask, and resized applies the mask
 * and the drag to the bounds, clamped to the minimum size.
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
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import usagemonitor.core.Light;
import usagemonitor.desktop.ui.look.AppIcon;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.DisplayState;

/**
 * Neon's own title bar for the frameless window: the title with the status icon, and minimize,
 * maximize or restore, and close. Dragging the bar moves the window; a double click fills the screen
 * or restores it.
 */
final class WindowBar extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The bar's height: the strip dialogs keep clear of. */
	static final int HEIGHT = 40;
	/** How far in from the window's edge a drag resizes it. */
	static final int GRIP = 5;

	/** What the bar's controls do to the window. */
	interface Controls {
		void minimize();

		void toggleMaximize();

		/**
		 * Read fresh on every press, glyph refresh and edge hit-test, so the bar follows the
		 * frame's current state instead of a cached flag.
		 */
		boolean maximized();

		void close();

		/**
		 * Takes screen-pixel deltas, not positions: a drag from (100, 50) to (112, 47) arrives as
		 * moveBy(12, -3).
		 */
		void moveBy(int dx, int dy);
	}

	private final transient Controls controls;
	private final JLabel title;
	private final JButton maximize;
	/**
	 * The light whose icon the title shows, so icon() can skip rebuilding an unchanged image; null
	 * is both its starting value and a light icon() accepts.
	 */
	private Light shownLight;

	WindowBar(Theme theme, Controls controls) {
		super(new BorderLayout());
		this.controls = controls;
		setOpaque(false);
		setName("windowBar");
		title = PlainText.of(new JLabel("Stintmon"));
		title.setName("windowTitle");
		title.setFont(theme.text(Font.PLAIN, 13f));
		title.setForeground(theme.textDim);
		title.setIconTextGap(8);
		title.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		// With no icon set yet, icon() builds one even for null, which equals the starting
		// shownLight.
		icon(null);
		add(title, BorderLayout.WEST);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.setOpaque(false);
		buttons.add(button(theme, Glyph.MINIMIZE, "minimize", "Minimize", controls::minimize));
		// After the toggle, maximized() reads the new state back so the glyph shows what the next
		// click will do.
		maximize = button(theme, Glyph.MAXIMIZE, "maximize", "Maximize", () -> {
			controls.toggleMaximize();
			maximized();
		});
		buttons.add(maximize);
		buttons.add(button(theme, Glyph.CLOSE, "close", "Close", controls::close));
		add(buttons, BorderLayout.EAST);

		MouseAdapter drag = new MouseAdapter() {
			private Point last;

			@Override public void mousePressed(MouseEvent event) {
				// A press on a maximized window stores null, so the drag handler ignores the whole
				// gesture and a filled window cannot be dragged.
				last = controls.maximized() ? null : event.getLocationOnScreen();
			}

			@Override public void mouseDragged(MouseEvent event) {
				if (last != null) {
					Point now = event.getLocationOnScreen();
					// Moves by the change since the previous event and then advances last, so the
					// steps add up to the total drag.
					controls.moveBy(now.x - last.x, now.y - last.y);
					last = now;
				}
			}

			@Override public void mouseClicked(MouseEvent event) {
				// Only the second click of a burst toggles; a third click has a count of 3 and
				// does nothing.
				if (event.getClickCount() == 2) {
					controls.toggleMaximize();
					maximized();
				}
			}
		};
		// One adapter serves both listener kinds because the press and the drag share its last
		// point.
		addMouseListener(drag);
		addMouseMotionListener(drag);
	}

	/** Shows the state in the title: demo mode and the worst light, as the window's own title and icon. */
	void show(DisplayState state) {
		title.setText((state.demo ? "DEMO - " : "") + "Stintmon");
		icon(state.worstLight());
		// Re-syncs the maximize glyph on each update, so it matches controls.maximized() even when
		// no click on the bar changed the state.
		maximized();
	}

	private void icon(Light light) {
		// Builds a new 18-pixel image only when there is none yet or the light differs by identity
		// from the one shown.
		if (title.getIcon() == null || light != shownLight) {
			shownLight = light;
			title.setIcon(new ImageIcon(AppIcon.image(LightIcon.color(light), 18)));
		}
	}

	/** The maximize button says what it will do. */
	private void maximized() {
		boolean filled = controls.maximized();
		String word = filled ? "Restore" : "Maximize";
		maximize.setToolTipText(word);
		maximize.getAccessibleContext().setAccessibleName(word);
		// The painter reads the glyph from this client property on every paint, so storing RESTORE
		// and repainting is what changes the drawn shape.
		maximize.putClientProperty(Glyph.class, filled ? Glyph.RESTORE : Glyph.MAXIMIZE);
		maximize.repaint();
	}

	@Override public Dimension getPreferredSize() {
		// Keeps the layout's width but fixes the height at HEIGHT, whatever the title font asks
		// for.
		return new Dimension(super.getPreferredSize().width, HEIGHT);
	}

	private static JButton button(Theme theme, Glyph glyph, String name, String word, Runnable action) {
		JButton button = new JButton() {
			private static final long serialVersionUID = 1L;

			@Override protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					int w = getWidth();
					int h = getHeight();
					// Keyboard focus lights the button the same way as hover, because
					// setFocusPainted(false) removes the usual focus mark.
					boolean hot = getModel().isRollover() || isFocusOwner();
					if (hot) {
						g2.setColor(glyph == Glyph.CLOSE ? new Color(0xC42B1C) : Theme.alpha(theme.accent(0), 0.18));
						g2.fillRect(0, 0, w, h);
					}
					g2.setColor(hot ? theme.text : theme.textDim);
					g2.setStroke(new BasicStroke(1.2f));
					// Shapes are centred and about 10 pixels across; on a 46 by 40 button the
					// centre is (23, 20), so MAXIMIZE draws a square from (18, 15) to (28, 25).
					double cx = w / 2.0;
					double cy = h / 2.0;
					switch ((Glyph) getClientProperty(Glyph.class)) {
						case MINIMIZE -> g2.draw(new Line2D.Double(cx - 5, cy, cx + 5, cy));
						case MAXIMIZE -> g2.draw(new Rectangle2D.Double(cx - 5, cy - 5, 10, 10));
						case RESTORE -> {
							// An 8-pixel square shifted down and left, plus two lines that trace
							// the top and right edges of a second square behind it.
							g2.draw(new Rectangle2D.Double(cx - 5, cy - 3, 8, 8));
							g2.draw(new Line2D.Double(cx - 3, cy - 5, cx + 5, cy - 5));
							g2.draw(new Line2D.Double(cx + 5, cy - 5, cx + 5, cy + 3));
						}
						case CLOSE -> {
							g2.draw(new Line2D.Double(cx - 5, cy - 5, cx + 5, cy + 5));
							g2.draw(new Line2D.Double(cx - 5, cy + 5, cx + 5, cy - 5));
						}
					}
				} finally {
					g2.dispose();
				}
			}
		};
		button.putClientProperty(Glyph.class, glyph);
		button.setName(name);
		button.setToolTipText(word);
		button.getAccessibleContext().setAccessibleName(word);
		button.setPreferredSize(new Dimension(46, HEIGHT));
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setRolloverEnabled(true);
		// The Runnable takes no event, so the Controls methods need no Swing types.
		button.addActionListener(event -> action.run());
		return button;
	}

	private enum Glyph { MINIMIZE, MAXIMIZE, RESTORE, CLOSE }

	/** The neon window's edge: a hairline in the accent, around a band wide enough to grab. */
	static final class Outline implements Border {
		private final Color edge;

		Outline(Theme theme) {
			this.edge = Theme.alpha(theme.neon ? theme.accent(0) : theme.cardEdge, 0.45);
		}

		@Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
			g.setColor(edge);
			g.drawRect(x, y, w - 1, h - 1);
		}

		@Override public Insets getBorderInsets(Component c) {
			// GRIP on every side leaves the band that resizeFromEdges hit-tests, outside whatever
			// the plate lays out.
			return new Insets(GRIP, GRIP, GRIP, GRIP);
		}

		@Override public boolean isBorderOpaque() {
			return false;
		}
	}

	/**
	 * Lets the frameless frame be resized by dragging the band along its edges and corners, which is
	 * {@code plate}'s border. A filled window keeps its size.
	 */
	static void resizeFromEdges(JComponent plate, JFrame frame, Controls controls) {
		MouseAdapter edges = new MouseAdapter() {
			private int sides;
			private Point from;
			private Rectangle start;

			/** The edges under a point: 1 left, 2 right, 4 top, 8 bottom. */
			private int sides(Point p) {
				if (controls.maximized()) {
					return 0;
				}
				// Near a corner, both of its edges move.
				int corner = GRIP * 3;
				int w = plate.getWidth();
				int h = plate.getHeight();
				// Only points in the outer GRIP band count; everything further in hits no edge.
				if (p.x >= GRIP && p.x < w - GRIP && p.y >= GRIP && p.y < h - GRIP) {
					return 0;
				}
				// On a 400 by 300 plate, (3, 10) is in the band, with x < 15 giving 1 and y < 15
				// giving 4, so the result is 5, northwest; (200, 2) gives only 4.
				return (p.x < corner ? 1 : 0) | (p.x >= w - corner ? 2 : 0)
						| (p.y < corner ? 4 : 0) | (p.y >= h - corner ? 8 : 0);
			}

			@Override public void mouseMoved(MouseEvent event) {
				// Sums not listed, such as 3 on a plate narrower than 30 pixels, get the default
				// cursor.
				plate.setCursor(Cursor.getPredefinedCursor(switch (sides(event.getPoint())) {
					case 1 -> Cursor.W_RESIZE_CURSOR;
					case 2 -> Cursor.E_RESIZE_CURSOR;
					case 4 -> Cursor.N_RESIZE_CURSOR;
					case 8 -> Cursor.S_RESIZE_CURSOR;
					case 5 -> Cursor.NW_RESIZE_CURSOR;
					case 6 -> Cursor.NE_RESIZE_CURSOR;
					case 9 -> Cursor.SW_RESIZE_CURSOR;
					case 10 -> Cursor.SE_RESIZE_CURSOR;
					default -> Cursor.DEFAULT_CURSOR;
				}));
			}

			@Override public void mouseExited(MouseEvent event) {
				// During a resize the cursor is kept even if the pointer leaves the plate.
				if (from == null) {
					plate.setCursor(Cursor.getDefaultCursor());
				}
			}

			@Override public void mousePressed(MouseEvent event) {
				sides = sides(event.getPoint());
				// A null from marks a press outside the band, and the drag handler then does
				// nothing.
				from = sides == 0 ? null : event.getLocationOnScreen();
				// The drag recomputes from these press-time bounds each time, so rounding never
				// builds up across events.
				start = frame.getBounds();
			}

			@Override public void mouseDragged(MouseEvent event) {
				if (from == null) {
					return;
				}
				Point now = event.getLocationOnScreen();
				frame.setBounds(resized(start, sides, now.x - from.x, now.y - from.y, frame.getMinimumSize()));
				// Lays out the frame at once so its content follows the new size during the drag.
				frame.validate();
			}

			@Override public void mouseReleased(MouseEvent event) {
				from = null;
			}
		};
		plate.addMouseListener(edges);
		plate.addMouseMotionListener(edges);
	}

	/**
	 * {@code start} with the given edges (1 left, 2 right, 4 top, 8 bottom) moved by the drag, never
	 * smaller than {@code least}; the opposite edges stay where they were.
	 */
	static Rectangle resized(Rectangle start, int sides, int dx, int dy, Dimension least) {
		int left = start.x;
		int top = start.y;
		int right = start.x + start.width;
		int bottom = start.y + start.height;
		if ((sides & 1) != 0) {
			// With x 100 and width 400 (right 500) and a minimum width of 300, dx = 250 gives left
			// = min(350, 200) = 200, so the width stops at 300 and the right edge stays at 500.
			left = Math.min(left + dx, right - least.width);
		}
		if ((sides & 2) != 0) {
			right = Math.max(right + dx, left + least.width);
		}
		if ((sides & 4) != 0) {
			top = Math.min(top + dy, bottom - least.height);
		}
		if ((sides & 8) != 0) {
			bottom = Math.max(bottom + dy, top + least.height);
		}
		return new Rectangle(left, top, right - left, bottom - top);
	}
}
