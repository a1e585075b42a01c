package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import javax.swing.JComponent;

import usagemonitor.core.text.ProjectionWords;
import usagemonitor.desktop.ui.look.Drawn;
import usagemonitor.desktop.ui.look.SpokenChart;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.Trend;

/**
 * Today's climb as a line over a fading fill, continued past "now" as a dashed
 * line to where the projection lands: red with a ring when it reaches 100%, in
 * the accent otherwise. The 100% limit is a dashed red line.
 */
final class ProjectionChart extends SpokenChart {
    private final Theme theme;
    private final Color acc;

    /**
     * Replaced by take(). Theme, accent and focus stay with this instance.
     */
    private Trend trend;
    private ProjectionWords.Outlook outlook;
    private long now;
    /** The card this chart draws the keyboard focus ring for, or null. */
    private JComponent focus;

    ProjectionChart(Theme theme, Color acc, Trend trend,
                    ProjectionWords.Outlook outlook, long now, int minimumHeight) {
        this.theme = theme;
        this.acc = acc;
        this.trend = trend;
        this.outlook = outlook;
        this.now = now;
        setName("projChart");
        // paintComponent fills no background, so the area behind must show through.
        setOpaque(false);
        // The width is left to the layout. Both sizes pin the height so the chart never shrinks
        // below it.
        setPreferredSize(new Dimension(10, minimumHeight));
        setMinimumSize(new Dimension(10, minimumHeight));
    }

    @Override
    public void take(Drawn next) {
        // next must be a ProjectionChart, or this throws ClassCastException.
        ProjectionChart fresh = (ProjectionChart) next;
        trend = fresh.trend;
        outlook = fresh.outlook;
        now = fresh.now;
    }

    /** Draws a focus ring while the given card owns the focus. */
    ProjectionChart focusOf(JComponent card) {
        focus = card;
        return this;
    }

    /** True when there is something to project: a climb and a future to reach. */
    boolean projects() {
        // The NaN check keeps a missing percentage at reset from drawing a line to nowhere.
        return !trend.points().isEmpty() && endAt() > now && !Double.isNaN(endPct());
    }

    /** Where the continuation ends: the 100% crossing, or the reset. */
    private long endAt() {
        return outlook.reaches() ? outlook.reachesAt() : outlook.resetsAt();
    }

    private double endPct() {
        return outlook.reaches() ? 100 : outlook.atResetPct();
    }

    private double x(long at, int width) {
        // At least 1 ms, so an empty window does not divide by zero.
        long span = Math.max(1, trend.toMillis() - trend.fromMillis());
        double fraction = (double) (at - trend.fromMillis()) / span;
        // Clamped to the window and scaled to width - 2, the x of the end rule. With width 302,
        // the midpoint lands at 150.
        return Math.max(0, Math.min(1, fraction)) * (width - 2);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // A copy, so stroke, paint and hint changes never leak to the caller. It is disposed in
        // finally.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int topPad = 8, bottomPad = 4;
            int plotTop = topPad, plotBot = getHeight() - bottomPad;
            // Clamps to 0–100%. With height 112, plotTop is 8 and plotBot is 108, so 50% lands at
            // y 58.
            DoubleUnaryOperator y = pct ->
                    plotBot - (plotBot - plotTop) * Math.max(0, Math.min(pct, 100)) / 100;

            // quiet percentage guides
            g.setColor(new Color(255, 255, 255, 18));
            // Guides at 25, 50 and 75 only; 100% gets the dashed limit line below.
            for (int pct = 25; pct < 100; pct += 25) {
                g.draw(new Line2D.Double(0, y.applyAsDouble(pct), width, y.applyAsDouble(pct)));
            }
            // the limit, drawn as a dashed red line
            g.setColor(Theme.alpha(theme.red, 0.5882352941176471));
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
                    new float[]{6, 5}, 0));
            g.draw(new Line2D.Double(0, y.applyAsDouble(100), width, y.applyAsDouble(100)));

            List<Trend.Point> points = trend.points();
            double nowX = x(now, width);
            // "Now" sits on the last point, or on the baseline when there are none.
            double nowY = points.isEmpty() ? plotBot
                    : y.applyAsDouble(points.get(points.size() - 1).pct());

            // today's climb: a line over a fading under-fill
            if (points.size() >= 2) {
                Path2D line = new Path2D.Double();
                Path2D fill = new Path2D.Double();
                // The fill starts and ends on the baseline under the first and last points, so
                // closing it shades only under the climb.
                fill.moveTo(x(points.get(0).atMillis(), width), plotBot);
                for (int i = 0; i < points.size(); i++) {
                    double px = x(points.get(i).atMillis(), width);
                    double py = y.applyAsDouble(points.get(i).pct());
                    if (i == 0) {
                        line.moveTo(px, py);
                    } else {
                        line.lineTo(px, py);
                    }
                    fill.lineTo(px, py);
                }
                fill.lineTo(x(points.get(points.size() - 1).atMillis(), width), plotBot);
                fill.closePath();

                g.setPaint(new GradientPaint(0, plotTop, Theme.alpha(acc, 0.27450980392156865),
                        0, plotBot, Theme.alpha(acc, 0.0)));
                g.fill(fill);
                g.setColor(Theme.alpha(acc, 0.23529411764705882));
                // The wide translucent stroke goes first, so the solid line sits on top of it.
                g.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(line);
                g.setColor(acc);
                g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(line);
            }

            // continue the line to where it lands, dashed because it has not happened yet
            boolean reaches = outlook.reaches();
            // Checked again here because a reach time in the past, or NaN, must draw nothing.
            if (projects()) {
                g.setColor(reaches ? theme.red : acc);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                        new float[]{7, 6}, 0));
                double endX = x(endAt(), width);
                double endY = y.applyAsDouble(endPct());
                g.draw(new Line2D.Double(nowX, nowY, endX, endY));
                if (reaches) {
                    // Solid stroke, or the ring would inherit the dash pattern.
                    g.setStroke(new BasicStroke(2f));
                    g.draw(new Ellipse2D.Double(endX - 6, endY - 6, 12, 12));
                }
            }

            // "now": a faint rule dividing the climb from the projection
            g.setStroke(new BasicStroke(1f));
            g.setColor(new Color(255, 255, 255, 60));
            g.draw(new Line2D.Double(nowX, plotTop, nowX, plotBot));
            // the end of the time window, at the right edge
            g.setColor(Theme.NEON_TEAL_DIM);
            g.draw(new Line2D.Double(width - 2, plotTop, width - 2, plotBot));

            // The dot is drawn last among the marks, so it sits over both lines.
            if (!points.isEmpty()) {
                g.setColor(acc);
                g.fill(new Ellipse2D.Double(nowX - 5, nowY - 5, 10, 10));
            }
            if (focus != null && focus.isFocusOwner()) {
                // Drawn last so the focus ring is on top. Shown only while the card owns the
                // focus.
                ProjectionCard.focusRing(g, this, acc);
            }
        } finally {
            g.dispose();
        }
    }
}
