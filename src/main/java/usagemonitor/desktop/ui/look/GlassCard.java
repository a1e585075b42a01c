package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The card: a rounded panel with a tint of its accent, a white glint at the
 * top and a hairline edge. In the neon theme it is a cut-corner frame,
 * baked once into an image and reused while size, scale and accent stay.
 */
public final class GlassCard extends JPanel implements Drawn {
    /** Corner radius of the rounded card, in pixels. */
    public static final int RADIUS = 22;

    private final Theme theme;
    private Color accent;

    // The retained neon frame, keyed on size, device scale and accent
    private transient BufferedImage frame;
    private int frameW;
    private int frameH;
    private double frameScaleX = 1;
    private double frameScaleY = 1;
    private Color frameAccent;

    public GlassCard(final Theme theme, final LayoutManager layout, final int padding) {
        super(layout);
        this.theme = theme;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    }

    public GlassCard accent(final Color color) {
        this.accent = color;
        // The accent changes the tint and the edge, so the card is painted again.
        repaint();
        return this;
    }

    @Override
    public void take(final Drawn live) {
        // The live component must be a GlassCard. Only the accent is copied, and nothing is
        // repainted here.
        this.accent = ((GlassCard) live).accent;
    }

    /** The card's accent (null while it has none). */
    public Color accent() {
        return accent;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        if (theme.neon) {
            // Paints the baked frame first; the children are then painted over it.
            paintNeon((Graphics2D) g);
            super.paintComponent(g);
            return;
        }
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The half-pixel inset and one pixel less in size keep the stroked edge inside the
            // bounds.
            final RoundRectangle2D.Double shape =
                    new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1.0, getHeight() - 1.0, RADIUS, RADIUS);
            g2.setColor(theme.card);
            g2.fill(shape);

            if (accent != null) {
                g2.setPaint(new GradientPaint(0, 0, Theme.alpha(accent, 0.16),
                        getWidth(), getHeight(), Theme.alpha(accent, 0.04)));
                g2.fill(shape);
            }
            // Glint: a white wash fading out over the top third
            g2.setPaint(new GradientPaint(0, 0, Theme.alpha(Color.WHITE, theme.dark ? 0.05 : 0.40),
                    0, Math.max(1f, getHeight() / 3f), Theme.alpha(Color.WHITE, 0)));
            g2.fill(shape);

            g2.setColor(accent != null ? Theme.alpha(accent, 0.5) : theme.cardEdge);
            g2.draw(shape);
        } finally {
            g2.dispose();
        }
        super.paintComponent(g);
    }

    /** True when the retained frame matches the current size and accent at scale 1. */
    boolean frameKept() {
        return frameKept(1, 1);
    }

    private boolean frameKept(final double scaleX, final double scaleY) {
        // Scales are compared exactly. Objects.equals lets a null accent match a null accent.
        return frame != null
                && frameW == getWidth() && frameH == getHeight()
                && frameScaleX == scaleX && frameScaleY == scaleY
                && Objects.equals(frameAccent, accent);
    }

    /** The card's bottom-right bracket as a stroked outline. */
    public static Shape bottomRightBracket(final int width, final int height) {
        // Uses the same inset and cuts as the frame, so the shape lines up with its bottom-right
        // bracket.
        return new BasicStroke(1f).createStrokedShape(Neon.bracket(
                INSET, INSET, width - 2 * INSET, height - 2 * INSET,
                CUT_LEFT, CUT_RIGHT, 3));
    }

    private void paintNeon(final Graphics2D g2) {
        final int w = getWidth();
        final int h = getHeight();
        // An image cannot have zero width or height, so an empty card draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The frame is baked at the device scale and drawn back 1:1 in device pixels
        final AffineTransform tx = g2.getTransform();
        // A transform with no scale component would make the inverse scale below divide by zero,
        // so 1 is used instead.
        final double scaleX = Math.abs(tx.getScaleX()) > 0 ? Math.abs(tx.getScaleX()) : 1.0;
        final double scaleY = Math.abs(tx.getScaleY()) > 0 ? Math.abs(tx.getScaleY()) : 1.0;
        if (!frameKept(scaleX, scaleY)) {
            // Rounded up so no device pixel is lost: 301 px at 1.25 gives 377.
            final int rawW = (int) Math.ceil(w * scaleX);
            final int rawH = (int) Math.ceil(h * scaleY);
            final GraphicsConfiguration gc = getGraphicsConfiguration();
            // Before the card is shown there may be no GraphicsConfiguration; a premultiplied ARGB
            // image is used then.
            final BufferedImage retained = gc != null
                    ? gc.createCompatibleImage(rawW, rawH, Transparency.TRANSLUCENT)
                    : new BufferedImage(rawW, rawH, BufferedImage.TYPE_INT_ARGB_PRE);
            frame = retained;
            frameW = w;
            frameH = h;
            frameScaleX = scaleX;
            frameScaleY = scaleY;
            frameAccent = accent;
            final Graphics2D img = retained.createGraphics();
            try {
                // The frame is drawn in logical units and scaled up, so its edges are sharp at the
                // device scale.
                img.scale(scaleX, scaleY);
                drawNeonFrame(img, w, h);
            } finally {
                img.dispose();
            }
        }
        final Graphics2D up = (Graphics2D) g2.create();
        try {
            // The inverse scale maps each image pixel onto exactly one device pixel.
            up.scale(1.0 / scaleX, 1.0 / scaleY);
            up.drawImage(frame, 0, 0, null);
        } finally {
            up.dispose();
        }
    }

    /** The neon frame itself: fill, graded edge and, with an accent, the corner brackets. */
    private void drawNeonFrame(final Graphics2D g2, final int w, final int h) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final double inset = INSET;
        final double iw = w - 2 * inset;
        final double ih = h - 2 * inset;
        final Path2D card = Neon.octagon(inset, inset, iw, ih, CUT_LEFT, CUT_RIGHT);
        g2.setColor(NEON_FILL);
        g2.fill(card);
        final Color edge = accent != null ? accent : theme.cardEdge;
        // With an accent the edge is drawn at full strength; without one, at 0.5.
        Neon.gradedEdge(g2, card, inset, inset, iw, ih, edge, accent != null ? 1.0 : 0.5);

        if (accent != null) {
            Neon.brackets(g2, inset, inset, iw, ih, CUT_LEFT, CUT_RIGHT, edge);
        }
    }

    /** The dark, nearly opaque fill of the neon card. */
    public static final Color NEON_FILL = new Color(2, 5, 11, 235);

    /** The corner cuts of the neon card. */
    static final double CUT_LEFT = 12;
    static final double CUT_RIGHT = 19;

    private static final double INSET = 3.5;
}
