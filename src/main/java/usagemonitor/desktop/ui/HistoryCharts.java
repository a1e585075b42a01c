/*
 * Paints the history charts as lightweight Swing components, each drawing itself in paintComponent
 * through the antialiased Graphics2D copy from smooth, which every painter disposes in a finally
 * block. Bars, RateLine, HeatMap and Ring extend Drawing, whose accessible context reports the
 * ICON role, and their constructors set the accessible name and description from the caller's
 * wording. Bars and RateLine become clickable and focusable only after picking is called, while
 * HeatMap does so when its constructor gets a handler. In all three, a pick is only handed to the
 * caller's IntConsumer and never changes the highlighted index the chart was given, so what is
 * highlighted always follows what the caller supplies. Track, KindBar and PeakBar are plain
 * components with no accessible wording. The shared GRID colour fills grid lines, empty heat
 * cells, the ring background and the peak bar track.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.ToDoubleFunction;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import usagemonitor.core.BarLabels;
import usagemonitor.core.payload.HistoryNumbers;
import usagemonitor.core.text.HistoryWords;
import usagemonitor.core.text.SpentWords;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;

 /**
  * Hand-painted charts for the history views: stacked token bars per window, a rate line with
  * an optional shift marker, an hour-by-weekday heat map, a segmented kind bar, a breakdown
  * ring, and small progress bars.
  *
  * <p>Colours arrive as parameters, and every drawing takes its accessible wording at
  * construction so assistive technology can read it.
  */

 final class HistoryCharts {
	
	/** Grid lines, empty cells and unfilled track backgrounds. */
		static final Color GRID = new Color(28, 36, 51);
		/**
		 * Heat map row labels, indexed by row, so cell index divided by 24 picks the label and row
		 * 0 is Mon.
		 */
		static final String[] DAYS = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

		/**
		 * Only holds static helpers and nested chart classes, so it is never instantiated.
		 */
		private HistoryCharts() {
		}
	
		/** Antialiased graphics so every chart shape is smooth. */
		static Graphics2D smooth(Graphics graphics) {
			// create() returns a separate Graphics, so the hints set here do not leak into the
			// caller's graphics; each chart disposes this copy in its finally block.
			Graphics2D g = (Graphics2D) graphics.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// Pure stroke control keeps strokes at their exact geometry instead of snapping them
			// to pixels, so thin lines and the small arc gaps are not shifted.
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			return g;
		}

		/**
		 * A chart with something to say carries a role and a name so a screen reader
		 * announces it instead of skipping a blank canvas. The charts below extend this
		 * and supply their own words.
		 */
		abstract static class Drawing extends JComponent implements Accessible {
			private static final long serialVersionUID = 1L;

			@Override
			public AccessibleContext getAccessibleContext() {
				// Built once and cached in JComponent's protected field, so a subclass constructor
				// that sets a name or description writes to the same object assistive technology
				// later reads.
				if (accessibleContext == null) {
					accessibleContext = new AccessibleJComponent() {
						private static final long serialVersionUID = 1L;

						@Override
						public AccessibleRole getAccessibleRole() {
							return AccessibleRole.ICON;
						}
					};
				}
				return accessibleContext;
			}
		}
	
		/**
		 * A stacked bar chart: one bar per window, segmented by {@code parts[series][bar]},
		 * scaled against the tallest column.
		 */
		static final class Bars extends Drawing {
			private static final long serialVersionUID = 1L;

			/**
			 * Rows are series and columns are bars; the bar count comes from the first row, and
			 * total reads every row at that index, so each row must be at least that long.
			 */
			private final transient long[][] parts;
			/**
			 * Picked by series index modulo its length, so it needs at least one colour and
			 * repeats when series outnumber colours.
			 */
			private final transient Color[] colors;

			/**
			 * One label per bar, none null; they are laid out together only when their count
			 * equals the bar count and none is empty, otherwise each in-range non-empty label is
			 * drawn under its own bar.
			 */
			private final transient String[] labels;

			/**
			 * Optional per-bar spoken texts; when present they are appended to the accessible
			 * description and served as tooltips, and null turns tooltips off.
			 */
			private final transient String[] said;
			private final transient Theme theme;
			/**
			 * Stays null until picking installs a handler; while null, choose ignores every pick
			 * and no focus outline appears.
			 */
			private transient IntConsumer pick;
			/**
			 * Minus one means no bar is highlighted; only picking assigns it.
			 */
			private int selected = -1;
	
			Bars(Theme theme, long[][] parts, Color[] colors, String[] labels, String description) {
				this(theme, parts, colors, labels, description, null);
			}

			Bars(Theme theme, long[][] parts, Color[] colors, String[] labels, String description,
					String[] said) {
				this.theme = theme;
				this.parts = parts;
				this.colors = colors;
				this.labels = labels;
				this.said = said;
				setName("historyBars");
				setOpaque(false);
				setPreferredSize(new Dimension(420, TextSize.px(210)));
				getAccessibleContext().setAccessibleName("Tokens chart");
				// Example: description "Tokens per window" with said {"Mon 3k", "Tue 5k"} becomes
				// "Tokens per window Mon 3k. Tue 5k."
				getAccessibleContext().setAccessibleDescription(
						said == null ? description
								: description + " " + String.join(". ", said) + ".");
				if (said != null) {
					// Swing only asks getToolTipText(MouseEvent) of registered components, so
					// without this registration the per-bar texts would never show.
					ToolTipManager.sharedInstance().registerComponent(this);
				}
			}

			@Override
			public String getToolTipText(MouseEvent event) {
				// BarLabels.barAt maps the mouse x over the span from 0 to the width onto a bar
				// index, negative for none; the length check below also covers a said array
				// shorter than the bar count.
				int i = said == null ? -1
						: BarLabels.barAt(0, getWidth(), bars(), event.getX());

				return i < 0 || i >= said.length ? null : said[i];
			}

			/** Number of bars, taken from the first series. */
			int bars() {
				// An empty parts array means zero bars, so painting draws only the grid and every
				// pick is rejected.
				return parts.length == 0 ? 0 : parts[0].length;
			}
	
			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					int bars = bars();{
					// The label font is set before taking metrics, so the space reserved under the
					// plot and every label width are measured in that font.
					g.setFont(labelFont());
					FontMetrics metrics = g.getFontMetrics();
					// Decide which labels can be laid out before drawing the bars; when none can,
					// each bar gets its own label drawn under it below.
					List<BarLabels.Placed> placed = placed(metrics);

					double top = 6;
					// One text line plus 6 px is reserved under the plot for the labels.
					double bottom = getHeight() - metrics.getHeight() - 6;
					double width = getWidth();
					g.setColor(GRID);
					// Four evenly spaced lines at 0, 1/3, 2/3 and the full plot height; the last
					// one is the bar baseline.
					for (int i = 0; i <= 3; i++) {
						double y = top + (bottom - top) * i / 3.0;
						g.draw(new Line2D.Double(0, y, width, y));
					}
					// Starts at 1 so an all-zero chart never divides by zero; every segment is
					// scaled against the tallest stacked total, so with totals 40 and 100 the
					// first bar fills 40% of the plot height.
					long ceiling = 1;
					for (int i = 0; i < bars; i++) {
						ceiling = Math.max(ceiling, total(i));
					}
					// Each bar gets an equal slot and fills 62% of it, centred, never under 2 px;
					// at width 400 with 8 bars the slot is 50, the bar 31 wide, and bar 3 starts
					// at 159.5.
					double slot = bars == 0 ? width : width / bars;
					double barWidth = Math.max(2, slot * 0.62);
					for (int i = 0; i < bars; i++) {
						double x = i * slot + (slot - barWidth) / 2.0;
						double base = bottom;
						// Series stack upward in array order, and base climbs by each drawn
						// segment's height.
						for (int series = 0; series < parts.length; series++) {
							double height = (bottom - top) * parts[series][i] / ceiling;
							// Zero or negative values draw nothing and leave base where it is.
							if (height <= 0) {
								continue;
							}
							Color fill = colors[series % colors.length];
							Color dark = fill.darker();
							// With a selection, every other bar is drawn at alpha 110 so the
							// chosen one stands out; with no selection all bars stay fully opaque.
							if (selected >= 0 && selected != i) {
								fill = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(),
										110);
								dark = new Color(dark.getRed(), dark.getGreen(), dark.getBlue(),
										110);
							}
							// The gradient runs from the fill colour at the segment's top to its
							// darker shade at its bottom.
							g.setPaint(new GradientPaint(0, (float) (base - height), fill, 0,
									(float) base, dark));
							g.fill(new Rectangle2D.Double(x, base - height, barWidth,
									Math.max(1, height - 1.5)));
							base -= height;
						}
						// This per-bar fallback only runs when no labels were laid out; each label
						// is centred under its bar and clamped inside the component's width.
						if (placed.isEmpty() && i < labels.length && !labels[i].isEmpty()) {
							g.setColor(theme.textFaint);
							int labelWidth = metrics.stringWidth(labels[i]);
							double labelX = Math.max(0.0, Math.min(width - labelWidth,
									x + barWidth / 2.0 - labelWidth / 2.0));
							g.drawString(labels[i], (float) labelX, getHeight() - metrics.getDescent() - 1);
						}
					}
					g.setColor(theme.textFaint);
					// Each placed entry names a bar and the x to draw its label at, all on the
					// bottom text line.
					for (BarLabels.Placed label : placed) {
						g.drawString(labels[label.bar()], (float) label.x(),
								getHeight() - metrics.getDescent() - 1);
					}
					// Outline the selected column, or the last one while focused without a selection.
					int held = selected >= 0 ? selected
							: pick != null && isFocusOwner() ? bars - 1 : -1;
					if (held >= 0 && held < bars) {
						// A bright outline shows the chart has focus; a dim one marks a selection
						// while focus is elsewhere.
						g.setColor(isFocusOwner() ? theme.text : theme.textDim);
						g.setStroke(new BasicStroke(1.5f));
						double x = held * slot + (slot - barWidth) / 2.0;
						g.draw(new Rectangle2D.Double(x - 2, top - 2,
								barWidth + 4, bottom - top + 4));
					}}
				} finally {
					g.dispose();
				}
			}

			/** Font the bar labels are drawn in. */
			Font labelFont() {
				return theme.text(Font.PLAIN, 12);
			}

			String label(int bar) {
				return labels[bar];
			}

			List<BarLabels.Placed> placed(FontMetrics metrics) {
				// Labels are only laid out when every bar has a non-empty one.
				int bars = bars();
				// Any mismatch or empty label returns an empty list, which switches paintComponent
				// to drawing each bar's own label.
				if (labels.length != bars) {
					return List.of();
				}
				for (String label : labels) {
					if (label.isEmpty()) {
						return List.of();
					}
				}
				double[] widths = new double[bars];
				for (int i = 0; i < bars; i++) {
					widths[i] = metrics.stringWidth(labels[i]);
				}
				// BarLabels.place gets the span from 0 to the width and the measured pixel widths,
				// and returns which bars keep a label and where it goes.
				return BarLabels.place(0, getWidth(), widths, 10);
			}

			long total(int bar) {
				// A column's stacked total across all series; paintComponent uses it to find the
				// tallest column.
				long sum = 0;
				for (long[] series : parts) {
					sum += series[bar];
				}
				return sum;
			}
	
			/**
			 * Lets the bars be picked by mouse or keyboard. Off by default; a chart that is
			 * not picking takes no clicks or focus.
			 */
			Bars picking(int selected, IntConsumer handler) {
				// The only place selected is set; choose hands picks to the handler without
				// touching it, so the highlight follows what the caller passes here.
				this.selected = selected;
				this.pick = handler;
				// Focusable so the key listener below receives arrow, Space and Enter presses.
				setFocusable(true);
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						// Uses the same x-to-bar mapping as the tooltips, so a click picks the bar
						// whose tooltip is showing.
						int bar = BarLabels.barAt(0, getWidth(), bars(), event.getX());
						if (bar >= 0) {
							Bars.this.choose(bar);
						}
					}
				});
				addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent event) {
						// Repaint on focus changes because the outline's colour and the focus-only
						// outline on the last bar both depend on isFocusOwner.
						Bars.this.repaint();
					}

					@Override
					public void focusLost(FocusEvent event) {
						Bars.this.repaint();
					}
				});
				addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent event) {
						int bars = bars();
						int at = Bars.this.selected;
						// With 5 bars and none selected, Left and Right give -1 and do nothing
						// while Space or Enter picks bar 4; with bar 4 selected, Right gives -1
						// since nothing wraps, and Left picks 3.
						int to = switch (event.getKeyCode()) {
						case KeyEvent.VK_LEFT -> at > 0 ? at - 1 : -1;
						case KeyEvent.VK_RIGHT -> at >= 0 && at < bars - 1 ? at + 1 : -1;
						case KeyEvent.VK_SPACE, KeyEvent.VK_ENTER -> at >= 0 ? at : bars - 1;
						default -> -1;
						};
						if (to >= 0 && bars > 0) {
							Bars.this.choose(to);
						}
					}
				});
				return this;
			}

			boolean picks() {
				return pick != null;
			}

			int selected() {
				return selected;
			}

			void choose(int bar) {
				// Drops picks when there is no handler or the index is outside 0 to bars()-1, so
				// callers may pass -1 freely.
				if (pick != null && bar >= 0 && bar < bars()) {
					pick.accept(bar);
				}
			}
		}
	
		/** One thin track filled to a fraction in the caller's colour. */
		static final class Track extends JComponent {
			private static final long serialVersionUID = 1L;
	
			/**
			 * Clamped to 0..1, so 1.4 paints full and -0.2 paints only the minimum sliver.
			 */
			private final double fraction;
			private final Color color;
	
			Track(double fraction, Color color) {
				this.fraction = Math.max(0, Math.min(1, fraction));
				this.color = color;
				setOpaque(false);
				setPreferredSize(new Dimension(120, TextSize.px(18)));
				setMinimumSize(new Dimension(40, TextSize.px(18)));
			}
	
			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					// The track is a scaled 10 px band centred vertically in the component.
					double height = TextSize.px(10);
					double y = (getHeight() - height) / 2.0;
					g.setColor(SessionPanel.TRACK);
					g.fill(new Rectangle2D.Double(0, y, getWidth(), height));
					g.setColor(color);
					g.fill(new Rectangle2D.Double(0, y,
							Math.max(3, getWidth() * fraction), height));
				} finally {
					g.dispose();
				}
			}
		}
	
		/** Segmented bar of each kind's share of the tokens, like a session kind bar. */
		static final class KindBar extends JComponent {
			private static final long serialVersionUID = 1L;
			/**
			 * Copied at construction, so later changes to the caller's list do not change what is
			 * painted.
			 */
			private final transient List<SpentWords.Part> parts;
	
			KindBar(List<SpentWords.Part> parts) {
				this.parts = List.copyOf(parts);
				setOpaque(false);
				setPreferredSize(new Dimension(420, TextSize.px(16)));
				setMaximumSize(new Dimension(Integer.MAX_VALUE, TextSize.px(16)));
			}
	
			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					long total = 0;
					for (SpentWords.Part part : parts) {
						total += part.tokens();
					}
					double x = 0;
					for (int i = 0; i < parts.size(); i++) {
						// Each part gets its token share of the width; at width 420, parts of 30
						// and 70 tokens get 126 and 294 px, each drawn 2 px narrower to leave a
						// gap, and a zero total draws nothing.
						double width = total <= 0 ? 0 : getWidth() * (double) parts.get(i).tokens() / total;
						// Colours follow list position and cycle through the session kind colours.
						g.setColor(SessionPanel.KIND_COLORS[i % SessionPanel.KIND_COLORS.length]);
						g.fill(new Rectangle2D.Double(x, 0, Math.max(0, width - 2), getHeight()));
						x += width;
					}
				} finally {
					g.dispose();
				}
			}
		}
	
		/**
		 * A time-series line of tokens per percent, drawn as connected segments over a faded
		 * area, with an optional dashed {@code shiftSince} marker and label.
		 */
		static final class RateLine extends Drawing {
			private static final long serialVersionUID = 1L;

			/**
			 * The first point is taken as the oldest and the last as the newest for the x scale,
			 * so the list is expected in ascending time order.
			 */
			private final transient List<HistoryNumbers.RatePoint> points;
			/**
			 * Null means no shift marker is drawn.
			 */
			private final transient Long shiftSince;

			private final transient String shiftLabel;
			private final transient Color color;
			private final transient Theme theme;

			/**
			 * Spread evenly across the plot width, from the left edge to the right margin.
			 */
			private final transient String[] xLabels;

			private transient IntConsumer pick;
			private int selected = -1;
	
			RateLine(Theme theme, List<HistoryNumbers.RatePoint> points, Long shiftSince, String shiftLabel, Color color,
					String[] xLabels, String description, String detail) {
				this.theme = theme;
				this.points = points;
				this.shiftSince = shiftSince;
				this.shiftLabel = shiftLabel;
				this.color = color;
				this.xLabels = xLabels;
				setName("historyRate");
				setOpaque(false);
				setPreferredSize(new Dimension(420, TextSize.px(190)));
				// The caller's detail becomes the accessible name, and the description is set
				// separately.
				getAccessibleContext().setAccessibleName(detail);
				getAccessibleContext().setAccessibleDescription(description);
			}

			/** Lets the points be picked by mouse or keyboard. */
			RateLine picking(int selected, IntConsumer handler) {
				this.selected = selected;
				this.pick = handler;
				setFocusable(true);
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent event) {
						// pointAt gives -1 when there are fewer than two points, and choose
						// ignores that.
						RateLine.this.choose(RateLine.this.pointAt(event.getX()));
					}
				});
				addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent event) {
						RateLine.this.repaint();
					}

					@Override
					public void focusLost(FocusEvent event) {
						RateLine.this.repaint();
					}
				});
				addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent event) {
						int count = RateLine.this.points.size();
						int at = RateLine.this.selected;
						// Same key rules as Bars; -1 from an edge or an unhandled key is filtered
						// out by choose.
						RateLine.this.choose(switch (event.getKeyCode()) {
						case KeyEvent.VK_LEFT -> at > 0 ? at - 1 : -1;
						case KeyEvent.VK_RIGHT -> at >= 0 && at < count - 1 ? at + 1 : -1;
						case KeyEvent.VK_SPACE, KeyEvent.VK_ENTER -> at >= 0 ? at : count - 1;
						default -> -1;
						});
					}
				});
				return this;
			}

			boolean picks() {
				return pick != null;
			}

			int selected() {
				return selected;
			}

			void choose(int point) {
				// Fewer than two points are never picked, matching the state where paintComponent
				// only shows the "Not enough windows yet" message.
				if (pick != null && point >= 0 && point < points.size() && points.size() >= 2) {
					pick.accept(point);
				}
			}

			/** Right edge of the plot, matching paintComponent's y-axis margin. */
			private double right() {
				// Must equal the right edge paintComponent computes from the same font, or clicks
				// would map to points away from where they are drawn.
				return getWidth() - getFontMetrics(theme.text(Font.PLAIN, 12)).stringWidth("0000k") - 6;
			}

			int pointAt(double x) {
				if (points.size() < 2) {
					return -1;
				}
				// Scans every point and keeps the one whose x lies closest to the click; the
				// strict comparison keeps the earlier point on a tie.
				long oldest = points.get(0).at();
				long newest = points.get(points.size() - 1).at();
				int nearest = 0;
				for (int i = 1; i < points.size(); i++) {
					// Example: right edge 300, times 0, 10 and 30, click at x 120: positions are
					// 0, 100 and 300, so point 1 wins.
					double position = right() * (points.get(i).at() - oldest)
							/ Math.max(1, newest - oldest);
					double held = right() * (points.get(nearest).at() - oldest)
							/ Math.max(1, newest - oldest);
					if (Math.abs(position - x) < Math.abs(held - x)) {
						nearest = i;
					}
				}
				return nearest;
			}

			/** Where a point is drawn along the x axis. */
			double xOf(int point) {
				// Same linear time scale as pointAt and painting; it needs at least one point and
				// a valid index.
				long oldest = points.get(0).at();
				long newest = points.get(points.size() - 1).at();
				return right() * (points.get(point).at() - oldest)
						/ Math.max(1, newest - oldest);
			}

			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					g.setFont(theme.text(Font.PLAIN, 12));
					FontMetrics metrics = g.getFontMetrics();
					// Room on the right for the min and max labels, sized by the width of "0000k"
					// plus 6 px.
					double right = getWidth() - metrics.stringWidth("0000k") - 6;
					double bottom = getHeight() - metrics.getHeight() - 6;
					double top = 8;
					g.setColor(GRID);
					// Three grid lines: top, middle and bottom of the plot.
					for (int i = 0; i <= 2; i++) {
						double y = top + (bottom - top) * i / 2.0;
						g.draw(new Line2D.Double(0, y, right, y));
					}
					g.setColor(theme.textFaint);
					// The first label starts at 0 and the last ends at the right edge, with the
					// rest evenly between; three labels 30 px wide with right at 300 go to x 0,
					// 135 and 270, and a single label sits at 0.
					for (int i = 0; i < xLabels.length; i++) {
						String label = xLabels[i];
						int labelWidth = metrics.stringWidth(label);
						g.drawString(label, (float) (xLabels.length == 1 ? 0
								: (right - labelWidth) * i / (xLabels.length - 1)),
								getHeight() - metrics.getDescent() - 1);
					}
					// Returning here still runs the finally block, so the graphics copy is
					// disposed.
					if (points.size() < 2) {
						g.drawString("Not enough windows yet", 4, (float) ((top + bottom) / 2));
						return;
					}
					long oldest = points.get(0).at();
					long newest = points.get(points.size() - 1).at();
					long min = Long.MAX_VALUE;
					long max = 0;
					for (HistoryNumbers.RatePoint point : points) {
						min = Math.min(min, point.perPct());
						max = Math.max(max, point.perPct());
					}
					// The range is padded 15% above and the floor sits 8% of the range below the
					// minimum, never under zero; values 100..200 give span 115 and floor 92, so
					// 200 lands about 94% up the plot and 100 about 7% up.
					double span = Math.max(1, max - min) * 1.15;
					double floor = Math.max(0, min - Math.max(1, max - min) * 0.08);
					// Time maps linearly onto 0..right, and the per-percent value maps onto
					// bottom..top through floor and span.
					ToDoubleFunction<Long> xOf = t -> right * (t - oldest) / Math.max(1, newest - oldest);
					ToDoubleFunction<Long> yOf = p -> bottom - (bottom - top) * (p - floor) / span;
					Path2D.Double line = new Path2D.Double();
					Path2D.Double area = new Path2D.Double();
					for (int i = 0; i < points.size(); i++) {
						double x = xOf.applyAsDouble(points.get(i).at());
						double y = yOf.applyAsDouble(points.get(i).perPct());
						// The line starts at the first point while the area starts on the baseline
						// beneath it, so the filled shape reaches down to the bottom.
						if (i == 0) {
							line.moveTo(x, y);
							area.moveTo(x, bottom);
						}
						line.lineTo(x, y);
						area.lineTo(x, y);
					}
					// Dropping back to the baseline under the newest point closes the area under
					// the line.
					area.lineTo(xOf.applyAsDouble(newest), bottom);
					area.closePath();
					// The fill fades from alpha 70 at the top of the plot to fully clear at the
					// bottom.
					g.setPaint(new GradientPaint(0, (float) top,
							new Color(color.getRed(), color.getGreen(), color.getBlue(), 70), 0,
							(float) bottom,
							new Color(color.getRed(), color.getGreen(), color.getBlue(), 0)));
					g.fill(area);
					g.setColor(color);
					g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.draw(line);
					// Ring the selected point, or the last one while focused without a selection,
					// in the text colour while the chart has focus.
					int held = selected >= 0 ? selected : pick != null && isFocusOwner() ? points.size() - 1 : -1;
					if (held >= 0 && held < points.size()) {
						double x = xOf.applyAsDouble(points.get(held).at());
						double y = yOf.applyAsDouble(points.get(held).perPct());
						// The ring takes the text colour while focused and the line colour
						// otherwise.
						g.setColor(isFocusOwner() ? theme.text : color);
						g.setStroke(new BasicStroke(2f));
						g.draw(new Ellipse2D.Double(x - 6, y - 6, 12, 12));
					}
					g.setColor(theme.textFaint);
					// The max label sits near the top and the min label at the minimum's own
					// height, both in the right margin.
					g.drawString(HistoryWords.compact(max), (float) right + 6, (float) top + metrics.getAscent() / 2f);
					g.drawString(HistoryWords.compact(min), (float) right + 6, (float) yOf.applyAsDouble(min));
					// A shift earlier than the oldest point draws nothing; any later time is
					// placed on the same linear time scale.
					if (shiftSince != null && shiftSince >= oldest) {
						double x = xOf.applyAsDouble(shiftSince);
						g.setColor(theme.amber);
						g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
								new float[] { 3, 3 }, 0));
						g.draw(new Line2D.Double(x, top, x, bottom));
						// Mark the first point at or after the shift, or the last point if none is.
						double markerY = points.stream()
								.filter(point -> point.at() >= shiftSince)
								.findFirst()
								.map(point -> yOf.applyAsDouble(point.perPct()))
								.orElse(yOf.applyAsDouble(points.get(points.size() - 1).perPct()));
						// The dot sits at the shift's x but at the y of the chosen point, on the
						// dashed line.
						g.fill(new Ellipse2D.Double(x - 4, markerY - 4, 8, 8));
						if (shiftLabel != null) {
							int labelWidth = metrics.stringWidth(shiftLabel) + 12;
							// Centred on the marker and kept inside the plot.
							double labelX = Math.max(0, Math.min(right - labelWidth, x - labelWidth / 2.0));
							// The amber box sits 10 px below the dot but never lower than a text
							// line above the bottom, with black text 6 px in from its left.
							double labelY = Math.min(bottom - metrics.getHeight() - 4, markerY + 10);
							g.fill(new Rectangle2D.Double(labelX, labelY, labelWidth, metrics.getHeight() + 4));
							g.setColor(Color.BLACK);
							g.drawString(shiftLabel, (float) labelX + 6, (float) (labelY + 2 + metrics.getAscent()));
						}
					}
				} finally {
					g.dispose();
				}
			}
		}
	
		/** Hour-of-day (x) by weekday (y) intensity grid for the heat map. */
		static final class HeatMap extends Drawing {
			private static final long serialVersionUID = 1L;

			/**
			 * Cells are indexed day * 24 + hour, so painting reads indices 0 to 167.
			 */
			private final transient long[] cells;
			private final transient Color color;
			private final transient Theme theme;
			private final transient IntConsumer pick;
			/**
			 * Final, so the heat map never moves its own highlight; a pick only reaches the
			 * caller's handler.
			 */
			private final int selected;

			HeatMap(Theme theme, long[] cells, Color color, String description) {
				this(theme, cells, color, description, -1, null);
			}

			/** A heat map whose cells can be picked by mouse or keyboard when {@code pick} is set. */
			HeatMap(Theme theme, long[] cells, Color color, String description, int selected,
					IntConsumer pick) {
				this.theme = theme;
				this.cells = cells;
				this.color = color;
				this.selected = selected;
				this.pick = pick;
				setName("historyHeat");
				setOpaque(false);
				setPreferredSize(new Dimension(400, TextSize.px(170)));
				getAccessibleContext().setAccessibleName("Busiest hours");
				getAccessibleContext().setAccessibleDescription(description);
				if (pick != null) {
					setFocusable(true);
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent event) {
							// Clicks outside the grid, including the day labels and the hour tick
							// row, give -1 and are ignored.
							int cell = HeatMap.this.cellAt(event.getX(), event.getY());

							if (cell >= 0) {
								pick.accept(cell);
							}
						}
					});
					addFocusListener(new FocusListener() {
						@Override
						public void focusGained(FocusEvent event) {
							HeatMap.this.repaint();
						}

						@Override
						public void focusLost(FocusEvent event) {
							HeatMap.this.repaint();
						}
					});
					addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent event) {
							// Starts from whatever cell is selected, or from the top left if
							// nothing is.
							int at = Math.max(0, selected);
							int to = switch (event.getKeyCode()) {
							case KeyEvent.VK_LEFT -> at % 24 > 0 ? at - 1 : at;
							case KeyEvent.VK_RIGHT -> at % 24 < 23 ? at + 1 : at;
							case KeyEvent.VK_UP -> at >= 24 ? at - 24 : at;
							case KeyEvent.VK_DOWN -> at < 144 ? at + 24 : at;
							case KeyEvent.VK_SPACE, KeyEvent.VK_ENTER -> at;
							default -> Integer.MIN_VALUE;
							};
							// Unhandled keys are marked with Integer.MIN_VALUE because every cell
							// index, including 0, is a valid result.
							if (to != Integer.MIN_VALUE && (selected >= 0
									|| event.getKeyCode() == KeyEvent.VK_ENTER
									|| event.getKeyCode() == KeyEvent.VK_SPACE)) {
								pick.accept(to);
							}
						}
					});
				}
			}

			/**
			 * Where the grid starts and how big its cells are, shared by {@link #cellAt} and
			 * {@link #center}.
			 */
			private double[] grid() {
				FontMetrics metrics = getFontMetrics(theme.text(Font.PLAIN, 12));
				// Same left margin and cell size as paintComponent computes; the two must change
				// together or clicks land on the wrong cells.
				int left = metrics.stringWidth("Wed") + 10;
				double width = (getWidth() - left) / 24.0;
				double height = (getHeight() - metrics.getHeight() - 4) / 7.0;
				// Laid out as left edge, cell width, cell height.
				return new double[] { left, width, height };
			}

			/** Where a cell's square sits, so a selection ring lands on it and not near it. */
			Point center(int cell) {
				double[] grid = grid();
				return new Point(
						(int) Math.round(grid[0] + cell % 24 * grid[1] + grid[1] / 2),
						(int) Math.round(cell / 24 * grid[2] + grid[2] / 2));
			}

			int cellAt(int x, int y) {
				double[] grid = grid();
				// Clicks left of the grid, or a component too small to hold cells, give -1.
				if (x < grid[0] || grid[1] <= 0 || grid[2] <= 0) {
					return -1;
				}
				int hour = (int) ((x - grid[0]) / grid[1]);
				int day = (int) (y / grid[2]);
				// A click in the tick row gives a day of 7 or more and is rejected; with cell
				// height 20, y 150 is day 7.
				return hour >= 0 && hour < 24 && day >= 0 && day < 7 ? day * 24 + hour : -1;
			}

			double level(int cell) {
				// Level is the cell's share of the busiest cell, 0 to 1, and all-zero data gives 0
				// everywhere.
				long max = 0;
				for (long value : cells) {
					max = Math.max(max, value);
				}
				return max == 0 ? 0 : (double) cells[cell] / max;
			}

			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					g.setFont(theme.text(Font.PLAIN, 12));
					FontMetrics metrics = g.getFontMetrics();
					int left = metrics.stringWidth("Wed") + 10;
					double width = (getWidth() - left) / 24.0;
					double height = (getHeight() - metrics.getHeight() - 4) / 7.0;
					// Cells are squares sized to the smaller cell dimension minus a 3 px gap,
					// never under 3 px.
					double size = Math.max(3, Math.min(width, height) - 3);
					for (int day = 0; day < 7; day++) {
						g.setColor(theme.textFaint);
						g.drawString(DAYS[day], 0, (float) (day * height + height / 2 + metrics.getAscent() / 2.0 - 1));
						for (int hour = 0; hour < 24; hour++) {
							double level = level(day * 24 + hour);
							// Empty hours use the grid colour; lit ones get more opaque the closer
							// they come to the busiest hour.
							Color fill = level <= 0 ? GRID
									: new Color(color.getRed(), color.getGreen(), color.getBlue(),
											(int) Math.round(60 + 195 * level));
							g.setColor(fill);
							g.fill(new Rectangle2D.Double(left + hour * width + (width - size) / 2,
									day * height + (height - size) / 2, size, size));
							// The selected cell is ringed rather than recoloured, so its fill
							// still shows its level.
							if (day * 24 + hour == selected) {
								g.setColor(theme.text);
								g.setStroke(new BasicStroke(1.5f));
								g.draw(new Rectangle2D.Double(left + hour * width + (width - size) / 2 - 1.5,
										day * height + (height - size) / 2 - 1.5, size + 3, size + 3));
							}
						}
					}
					g.setColor(theme.textFaint);
					// Focus ring around the grid.
					if (hasFocus()) {
						DarkStyle.ring(g, theme, left - 2, 0,
								getWidth() - left + 2, getHeight() - metrics.getHeight() - 4, 6);
					}
					// Each tick pairs its text with the hour column it is centred under, and is
					// clamped so it does not run past the right edge.
					for (String[] tick : new String[][] { { "12a", "0" }, { "6a", "6" }, { "12p", "12" },
							{ "6p", "18" }, { "11p", "23" } }) {
						int hour = Integer.parseInt(tick[1]);
						int labelWidth = metrics.stringWidth(tick[0]);
						double x = left + hour * width + width / 2 - labelWidth / 2.0;
						g.drawString(tick[0], (float) Math.min(getWidth() - labelWidth, x), getHeight() - metrics.getDescent());
					}
				} finally {
					g.dispose();
				}
			}
		}
	
		/** Donut of each value's share of the total, with a figure in the middle. */
		static final class Ring extends Drawing {
			private static final long serialVersionUID = 1L;

			private final transient long[] values;
			private final transient Color[] colors;
			private final transient String middle;
			private final transient Theme theme;
			/**
			 * Computed once when the class loads, and used as preferred, minimum and maximum size,
			 * so the ring stays a fixed square.
			 */
			private static final int SIZE = TextSize.px(150);
	
			Ring(Theme theme, long[] values, Color[] colors, String middle, String description) {
				this.theme = theme;
				this.values = values;
				this.colors = colors;
				this.middle = middle;
				setName("historyRing");
				setOpaque(false);
				setPreferredSize(new Dimension(SIZE, SIZE));
				setMinimumSize(new Dimension(SIZE, SIZE));
				setMaximumSize(new Dimension(SIZE, SIZE));
				getAccessibleContext().setAccessibleName("Breakdown");
				getAccessibleContext().setAccessibleDescription(description);
			}
	
			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					// The 20 px margin leaves room for the 16 px stroke, half of which lies
					// outside the circle's path.
					double diameter = Math.min(getWidth(), getHeight()) - 20;
					double x = (getWidth() - diameter) / 2.0;
					double y = (getHeight() - diameter) / 2.0;
					long total = 0;
					for (long value : values) {
						total += value;
					}
					g.setStroke(new BasicStroke(16f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
					g.setColor(GRID);
					// A full GRID circle shows wherever slices leave gaps, and alone when every
					// value is zero.
					g.draw(new Ellipse2D.Double(x, y, diameter, diameter));
					// Arc2D measures degrees counterclockwise from 3 o'clock, so 90 starts at 12
					// o'clock and negative extents run clockwise; values 1 and 3 give sweeps of 90
					// and 270, each drawn 1.5 degrees short to leave a gap.
					double start = 90;
					// The total check avoids dividing by zero when every value is zero.
					for (int i = 0; i < values.length && total > 0; i++) {
						double sweep = 360.0 * values[i] / total;
						g.setColor(colors[i % colors.length]);
						g.draw(new Arc2D.Double(x, y, diameter, diameter, start, -Math.max(0, sweep - 1.5),
								Arc2D.OPEN));
						start -= sweep;
					}
					g.setColor(theme.text);
					g.setFont(theme.text(Font.BOLD, 22));
					FontMetrics metrics = g.getFontMetrics();
					// The figure is centred horizontally, with its baseline half an ascent below
					// the middle and raised 3 px.
					g.drawString(middle, (getWidth() - metrics.stringWidth(middle)) / 2f,
							(float) (getHeight() / 2.0 + metrics.getAscent() / 2.0 - 3));
				} finally {
					g.dispose();
				}
			}
		}
	
		/** Thin, color-banded quota bar fed by a single 0-100 percentage. */
		static final class PeakBar extends JComponent {
			private static final long serialVersionUID = 1L;
	
			/**
			 * Not clamped: values from 100 upward turn red and fill the whole width, and 80 gives
			 * an amber bar filled to 80%.
			 */
			private final int peak;
			private final transient Theme theme;
	
			PeakBar(Theme theme, int peak) {
				this.theme = theme;
				this.peak = peak;
				setOpaque(false);
				setPreferredSize(new Dimension(200, 6));
				setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
			}
	
			Color color() {
				// Red from 100, amber from 75 to 99, green below 75.
				return peak >= 100 ? theme.red : peak >= 75 ? theme.amber : theme.green;
			}
	
			@Override
			protected void paintComponent(Graphics graphics) {
				Graphics2D g = smooth(graphics);
				try {
					g.setColor(GRID);
					g.fill(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
					g.setColor(color());
					g.fill(new Rectangle2D.Double(0, 0, getWidth() * Math.min(100, peak) / 100.0, getHeight()));
				} finally {
					g.dispose();
				}
			}
		}
	}
