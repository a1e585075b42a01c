/*
 * Paints one of four fixed glyphs into a square of `size` pixels. `paintIcon` works on a private
 * copy of the Graphics. It turns on antialiasing, moves the origin to the requested corner and
 * scales the grid. Then it strokes or fills the glyph's lines and curves in the single colour.
 * Both reported dimensions equal `size`, so the icon is always square.
 */
package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/** A thin-stroke glyph in one colour, drawn on a 24-unit grid scaled to its size. */
public final class LineIcon implements Icon {

    /** The glyphs. */
    public enum Kind {
        /** A bell: notifications. */
        BELL,
        /** An i in a circle: about. */
        INFO,
        /** A heartbeat line: recent alerts. */
        PULSE,
        /** Two arrows passing each other: swap. */
        SWAP
    }

    private final Kind kind;
    private final int size;
    private final Color color;

    public LineIcon(final Kind kind, final int size, final Color color) {
        this.kind = kind;
        this.size = size;
        this.color = color;
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        // The copy keeps the translate, scale, stroke and hints off the caller's Graphics; the
        // finally block disposes it even if drawing throws.
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.translate(x, y);
            // Grid coordinates map onto the icon's pixels: at size 16 the factor is 16/24 ≈ 0.667,
            // so the grid point (12, 12) lands at pixel (8, 8).
            g2.scale(size / 24.0, size / 24.0);
            g2.setColor(color);
            // The stroke width is in grid units and scales with the icon, so at size 16 the
            // 1.8-unit line comes out about 1.2 pixels wide.
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The BELL, PULSE and SWAP glyphs build this one path; INFO draws its shapes directly
            // instead.
            final Path2D.Double p = new Path2D.Double();
            switch (kind) {
                case BELL -> {
                    p.moveTo(5, 17);
                    p.lineTo(6.5, 15);
                    p.lineTo(6.5, 10.5);
                    p.curveTo(6.5, 7, 9, 4.5, 12, 4.5);
                    p.curveTo(15, 4.5, 17.5, 7, 17.5, 10.5);
                    p.lineTo(17.5, 15);
                    p.lineTo(19, 17);
                    p.closePath();
                    // Each moveTo starts a separate subpath, so the clapper arc and the stem above
                    // the dome are not joined to the closed body outline.
                    p.moveTo(10, 19.5);
                    p.quadTo(12, 21.5, 14, 19.5);
                    p.moveTo(12, 2.5);
                    p.lineTo(12, 4.5);
                    g2.draw(p);
                }
                case INFO -> {
                    g2.draw(new Ellipse2D.Double(3, 3, 18, 18));
                    g2.draw(new Line2D.Double(12, 11, 12, 16.5));
                    // The dot is filled rather than stroked, so it stays a solid round mark at
                    // every size.
                    g2.fill(new Ellipse2D.Double(11, 6.8, 2, 2));
                }
                case PULSE -> {
                    p.moveTo(2, 12);
                    p.lineTo(7, 12);
                    p.lineTo(9.5, 6);
                    p.lineTo(13, 19);
                    p.lineTo(15.5, 9);
                    p.lineTo(17, 12);
                    p.lineTo(22, 12);
                    g2.draw(p);
                }
                case SWAP -> {
                    // The upper arrow runs rightwards along y = 8 with its head at x = 19; the
                    // lower one runs leftwards along y = 16 with its head at x = 5.
                    p.moveTo(4, 8);
                    p.lineTo(19, 8);
                    p.moveTo(15, 4);
                    p.lineTo(19, 8);
                    p.lineTo(15, 12);
                    p.moveTo(20, 16);
                    p.lineTo(5, 16);
                    p.moveTo(9, 12);
                    p.lineTo(5, 16);
                    p.lineTo(9, 20);
                    g2.draw(p);
                }
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        // Width and height both return `size`, which matches the 24-unit square the scale in
        // paintIcon fills.
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
