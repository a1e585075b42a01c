package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/**
 * The shapes of the neon look: frames with their corners cut off at 45°, the
 * accent brackets that sit inside two of those corners, and an edge whose
 * light is graded along the frame.
 */
public final class Neon {
    private Neon() {
    }

    /** The corners {@link #bracket} takes. */
    private static final int TOP_LEFT = 0;
    private static final int TOP_RIGHT = 1;
    private static final int BOTTOM_LEFT = 2;
    private static final int BOTTOM_RIGHT = 3;

    /** A frame with its left corners cut by {@code cutA} and its right corners by {@code cutB}. */
    public static Path2D octagon(final double x, final double y, final double w, final double h,
                                 final double cutA, final double cutB) {
        return cut(x, y, w, h, cutA, cutB, cutB, cutA);
    }

    /** A tag: the top-left and bottom-right corners cut by {@code a}, the other two by {@code b}. */
    public static Shape notched(final double x, final double y, final double w, final double h,
                                final double a, final double b) {
        return cut(x, y, w, h, a, b, a, b);
    }

    /** A frame with each corner cut on its own, clockwise from the top left. */
    private static Path2D cut(final double x, final double y, final double w, final double h,
                              final double topLeft, final double topRight,
                              final double bottomRight, final double bottomLeft) {
        final double most = Math.max(0, Math.min(w, h) / 2);
        final double tl = Math.min(topLeft, most);
        final double tr = Math.min(topRight, most);
        final double br = Math.min(bottomRight, most);
        final double bl = Math.min(bottomLeft, most);
        final Path2D.Double p = new Path2D.Double();
        p.moveTo(x + tl, y);
        p.lineTo(x + w - tr, y);
        p.lineTo(x + w, y + tr);
        p.lineTo(x + w, y + h - br);
        p.lineTo(x + w - br, y + h);
        p.lineTo(x + bl, y + h);
        p.lineTo(x, y + h - bl);
        p.lineTo(x, y + tl);
        p.closePath();
        return p;
    }

    /**
     * The bracket of one corner of an {@link #octagon}: it runs along the cut,
     * three pixels inside the frame, and on along both edges as far again.
     * {@code corner} is 0 for the top left, 1 top right, 2 bottom left, 3 bottom right.
     */
    public static Shape bracket(final double x, final double y, final double w, final double h,
                                final double cutA, final double cutB, final int corner) {
        final boolean right = corner == TOP_RIGHT || corner == BOTTOM_RIGHT;
        final boolean bottom = corner == BOTTOM_LEFT || corner == BOTTOM_RIGHT;
        final double c = Math.min(right ? cutB : cutA, Math.max(0, Math.min(w, h) / 2));
        final double in = 3;
        // Drawn for the bottom-right corner, then mirrored into place
        final double legs = c;
        final double diagonal = in * (Math.sqrt(2) - 1);
        final Path2D.Double p = new Path2D.Double();
        p.moveTo(w - in, h - c - diagonal - legs);
        p.lineTo(w - in, h - c - diagonal);
        p.lineTo(w - c - diagonal, h - in);
        p.lineTo(w - c - diagonal - legs, h - in);
        final AffineTransform flip = new AffineTransform();
        flip.translate(x + (right ? 0 : w), y + (bottom ? 0 : h));
        flip.scale(right ? 1 : -1, bottom ? 1 : -1);
        return flip.createTransformedShape(p);
    }

    /** The accent brackets of a card: inside its top-left and bottom-right corners. */
    public static void brackets(final Graphics2D g, final double x, final double y, final double w, final double h,
                                final double cutA, final double cutB, final Color color) {
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (final int corner : new int[] {TOP_LEFT, BOTTOM_RIGHT}) {
                final Shape b = bracket(x, y, w, h, cutA, cutB, corner);
                g2.setStroke(new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g2.setColor(Theme.alpha(color, 0.2));
                g2.draw(b);
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                g2.setColor(color);
                g2.draw(b);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * The card's edge: a soft glow under a hairline, both brightest at the
     * top-left and bottom-right and dimmest between them. {@code strength}
     * scales the light (1 for an accent, less for the plain edge).
     */
    public static void gradedEdge(final Graphics2D g, final Shape card, final double x, final double y,
                                  final double w, final double h, final Color edge, final double strength) {
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final float[] at = {0f, 0.5f, 1f};
            final double base = edge.getAlpha() / 255.0 * strength;
            g2.setStroke(new BasicStroke(4f));
            g2.setPaint(grade(x, y, w, h, at, edge, base * 0.22, base * 0.06));
            g2.draw(card);
            g2.setStroke(new BasicStroke(1.2f));
            g2.setPaint(grade(x, y, w, h, at, edge, base, base * 0.35));
            g2.draw(card);
        } finally {
            g2.dispose();
        }
    }

    /** From the top-left to the bottom-right corner: bright, dim in the middle, bright again. */
    private static LinearGradientPaint grade(final double x, final double y, final double w, final double h,
                                             final float[] at, final Color c, final double bright, final double dim) {
        final Color b = Theme.alpha(c, bright);
        return new LinearGradientPaint((float) x, (float) y, (float) (x + Math.max(1, w)), (float) (y + Math.max(1, h)),
                at, new Color[] {b, Theme.alpha(c, dim), b});
    }
}
