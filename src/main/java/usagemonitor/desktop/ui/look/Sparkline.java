package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The recent-usage sparkline: the mapping from a sample to a point, and the painting.
 *
 * <p>The x-axis is wall-clock time, not sample index, so a stretch without samples
 * shows as a gap in time rather than being squeezed out. The projection is drawn
 * from the last sample to the right edge of the plot.
 */
public final class Sparkline
{
    /** The top of the plot as a percentage, so a 100% line is not hugging it. */
    public static final double TOP_PCT = 112;

    /** One plotted point -- when, and how much. */
    public record Sample (long atMillis, double pct)
    {
    }

    private Sparkline ()
    {
    }

    /**
     * Where one sample lands.
     *
     * <p>Time is clamped to the window, and percentage is clamped to the range from 0
     * to {@link #TOP_PCT}, so a reading past the top pins to it.
     *
     * @return the point; x across the plot, y from the top
     */
    public static Point2D map (Rectangle2D bounds, long fromMillis, long toMillis,
        long atMillis, double pct)
    {
        // Fraction of the window from 0 to 1, clamped so out-of-window times pin to an edge. A
        // window of 0 to 1000 ms puts 250 at 0.25. The divisor is at least 1, so an empty or
        // reversed window cannot divide by zero.
        double tf = Math.max (0, Math.min (1,
            (double) (atMillis - fromMillis) / Math.max (1, toMillis - fromMillis)));
        // Fraction of the plot height. With a top of 112, a reading of 56 maps to 0.5 and 100 maps
        // to about 0.89, leaving headroom above the baseline.
        double pf = Math.max (0, Math.min (TOP_PCT, pct)) / TOP_PCT;

        // Screen y grows downward, so a higher percentage is subtracted from the bottom edge.
        return new Point2D.Double (
            bounds.getX () + tf * bounds.getWidth (),
            bounds.getMaxY () - pf * bounds.getHeight ());
    }

    /**
     * Paints the chart into the given area: a baseline at 100, the line, a soft fill
     * under it, the projection from the last sample to the right edge, and a dot on
     * the last sample.
     *
     * <p>The baseline is drawn first so the line sits on top of it, and the dot last.
     */
    public static void paint (Graphics2D g, Rectangle2D bounds, List<Sample> samples,
        long fromMillis, long toMillis, double projectedPct, Color color, Color trackColor)
    {
        // A copy, so the hints, clip, strokes and paints set here never reach the caller's
        // Graphics; it is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g.create ();
        try
        {
            g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint (RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);

            // The clip is 4 px larger than the plot on every side, so a 2 px stroke running along
            // an edge is not cut in half.
            g2.clip (new Rectangle2D.Double (bounds.getX () - 4, bounds.getY () - 4,
                bounds.getWidth () + 8, bounds.getHeight () + 8));

            // Only the y of 100% is needed; the time argument has no effect on it.
            double y100 = map (bounds, fromMillis, toMillis, fromMillis, 100).getY ();
            g2.setColor (Theme.alpha (trackColor, 0.85));
            g2.setStroke (new BasicStroke (1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                10, new float[] {4, 4}, 0));
            g2.draw (new Line2D.Double (bounds.getX (), y100, bounds.getMaxX (), y100));

            Path2D line = new Path2D.Double ();
            Point2D first = null;
            Point2D last = null;
            for (Sample s : samples)
            {
                // Samples outside the window, or with a NaN value, are dropped rather than
                // clamped, so they never pile up on an edge. The rest are joined in list order.
                if (s.atMillis () < fromMillis || s.atMillis () > toMillis || Double.isNaN (s.pct ()))
                    continue;

                Point2D p = map (bounds, fromMillis, toMillis, s.atMillis (), s.pct ());
                if (first == null)
                {
                    line.moveTo (p.getX (), p.getY ());
                    first = p;
                }
                else
                {
                    line.lineTo (p.getX (), p.getY ());
                }
                last = p;
            }
            // With no plottable sample there is no last point, so only the baseline is drawn.
            if (first == null)
                return;

            // A copy, so the stroke below draws just the line and not the edges that close the
            // fill.
            Path2D fill = new Path2D.Double (line);
            // Drops from the last point and the first point to the bottom edge, so the fill ends
            // at the real data range.
            fill.lineTo (last.getX (), bounds.getMaxY ());
            fill.lineTo (first.getX (), bounds.getMaxY ());
            fill.closePath ();
            // A vertical gradient, because both ends share x = 0. It runs from 32% alpha at the
            // top of the plot to fully transparent at the bottom.
            g2.setPaint (new GradientPaint (0, (float) bounds.getY (), Theme.alpha (color, 0.32),
                0, (float) bounds.getMaxY (), Theme.alpha (color, 0)));
            g2.fill (fill);

            g2.setColor (color);
            g2.setStroke (new BasicStroke (2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw (line);

            // NaN means there is no projection to draw.
            if (!Double.isNaN (projectedPct))
            {
                // The projection always ends at the right edge, at the window's end time.
                Point2D proj = map (bounds, fromMillis, toMillis, toMillis, projectedPct);
                g2.setStroke (new BasicStroke (2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    10, new float[] {3, 5}, 0));
                g2.draw (new Line2D.Double (last, proj));
            }

            // The dot has a radius of 4.5. The halo is 1.8 times that, a radius of 8.1 or 16.2
            // across.
            double d = 4.5;
            g2.setColor (Theme.alpha (color, 0.25));
            g2.fill (new Ellipse2D.Double (last.getX () - d * 1.8, last.getY () - d * 1.8,
                d * 3.6, d * 3.6));
            g2.setColor (color);
            g2.fill (new Ellipse2D.Double (last.getX () - d, last.getY () - d, d * 2, d * 2));
        }
        finally
        {
            g2.dispose ();
        }
    }
}
