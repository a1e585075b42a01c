package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A round gauge that fills clockwise — with an optional soft neon glow, round
 * caps, and a bright dot at the tip.
 */
public final class RingGauge {
  /**
   * Where the arc starts, in degrees counter-clockwise from three o'clock; it
   * sweeps clockwise, leaving a gap at the bottom.
   */
  public static final double START_DEG = 225;
  /**
   * Starting at 225° and sweeping 270° clockwise ends at −45°, leaving 90° open at the bottom.
   */
  public static final double SWEEP_DEG = 270;

  private RingGauge() {
  }

  /**
   * The sweep, as drawn — negative, so CLOCKWISE from {@link #START_DEG}.
   * Clamped to 100%, and NaN/non-positive read as an empty track rather than
   * a broken gauge.
   */
  public static double extentFor(double percent) {
    // NaN fails every comparison and would pass through Math.min, so it is caught here explicitly.
    if (Double.isNaN(percent) || percent <= 0) {
      return 0;
    }
    double p = Math.min(100, percent);
    // 50% gives −135, halfway round the sweep.
    return -SWEEP_DEG * p / 100;
  }

  /** Where the tip of the arc stands for a value — recomputed from the percentage, nothing held. */
  public static Point2D tip(double cx, double cy, double radius, double percent) {
    double a = Math.toRadians(START_DEG + extentFor(percent));
    // Screen y runs down, so the sine is subtracted. 0% lands at 225°, lower left.
    return new Point2D.Double(cx + radius * Math.cos(a), cy - radius * Math.sin(a));
  }

  /** The gauge, centred in the rectangle and as large as it fits with room for the stroke. */
  public static void paint(Graphics2D g, Rectangle2D bounds, double percent,
                           Color fill, Color track, float px, boolean glow) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

      // Taking the stroke width off the diameter leaves half a stroke of room on each side.
      double d = Math.min(bounds.getWidth(), bounds.getHeight()) - px;
      double cx = bounds.getCenterX();
      double cy = bounds.getCenterY();
      Rectangle2D.Double box = new Rectangle2D.Double(cx - d / 2, cy - d / 2, d, d);

      g2.setColor(track);
      g2.setStroke(new BasicStroke(px, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(new Arc2D.Double(box, START_DEG, -SWEEP_DEG, Arc2D.OPEN));

      double extent = extentFor(percent);
      // An empty reading gets the track only, with no fill and no tip dot.
      if (extent == 0) {
        return;
      }
      Arc2D.Double filledArc = new Arc2D.Double(box, START_DEG, extent, Arc2D.OPEN);

      if (glow) {
        // Concentric transparent strokes of growing width — each layer lays only
        // a sliver of light, so the bright core stays crisp while the halo sits
        // soft around it.
        for (int layer = 8; layer >= 1; layer--) {
          g2.setColor(Theme.alpha(fill, 0.028));
          g2.setStroke(new BasicStroke(px + layer * px * 0.22f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
          g2.draw(filledArc);
        }
      }
      g2.setColor(fill);
      g2.setStroke(new BasicStroke(px, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(filledArc);

      // The bright dot at the tip of the arc.
      Point2D tip = tip(cx, cy, d / 2, percent);
      double dot = px * 0.42;
      g2.setColor(new Color(255, 255, 255, 230));
      g2.fill(new Ellipse2D.Double(tip.getX() - dot / 2, tip.getY() - dot / 2, dot, dot));
    } finally {
      g2.dispose();
    }
  }
}
