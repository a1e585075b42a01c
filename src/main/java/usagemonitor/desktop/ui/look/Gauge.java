package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;

/**
 * A round meter: a ring filled to a percentage with the number in the middle
 * and an optional caption under it. In the neon theme it is drawn as a
 * {@code NeonDial} instead.
 */
public final class Gauge extends JComponent implements Accessible, Drawn {
    private final Theme theme;
    private double pct;
    // The text the meter shows: the rounded percentage, or "-" when there is none
    private String number;
    private final String caption;
    private boolean captionShown = true;
    private Color accent; // may be null
    private transient Motion motion = Motion.STILL;
    private int salt;
    // Not fresh: the meter is drawn in faint ink
    private boolean stale;
    // Neon face: drawn as the small dial
    private boolean captionAbove;
    // A focusable meter that chooses the card's big meter
    private boolean chooser;
    public static final double SMALL_REACH = 1.2;

    public Gauge(Theme theme, double pct, String caption, int px) {
        this.theme = theme;
        this.pct = pct;
        // Not a number shows "-", otherwise the rounded percentage: 47.5 shows "48", 47.4 shows
        // "47". Only take() changes it afterwards.
        this.number = Double.isNaN(pct) ? "-" : Long.toString(Math.round(pct));
        this.caption = caption;
        setOpaque(false);
        // Preferred, minimum and maximum size are the same, so layouts keep the meter square at
        // the scaled size.
        Dimension side = new Dimension(TextSize.px(px), TextSize.px(px));
        setPreferredSize(side);
        setMinimumSize(side);
        setMaximumSize(side);
    }

    /** Hides the caption under the number. */
    public Gauge hideCaption() {
        this.captionShown = false;
        return this;
    }

    /** Draws this meter as the small dial in the neon face. */
    public Gauge captionAbove() {
        this.captionAbove = true;
        return this;
    }

    /**
     * Makes this meter the chooser: focusable, with a hand cursor, a tooltip
     * and a caret under the caption.
     */
    public Gauge chooser() {
        this.chooser = true;
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText("Choose the big meter on this card");
        return this;
    }

    public boolean isChooser() {
        return chooser;
    }

    public boolean isCaptionAbove() {
        return captionAbove;
    }

    public boolean captionShown() {
        return captionShown;
    }

    /** The number this meter shows. */
    public String number() {
        return number;
    }

    // Copies the reading and its look from the live meter
    @Override
    public void take(Drawn live) {
        // The live meter must be a Gauge. Only the reading, number, accent and staleness are
        // copied; caption, chooser and motion stay as they are.
        Gauge l = (Gauge) live;
        pct = l.pct;
        number = l.number;
        accent = l.accent;
        stale = l.stale;
    }

    /** The ring's color: faint when stale, otherwise the theme's color for the percentage. */
    public Color fill() {
        return stale ? theme.textFaint : theme.forPct(pct, accent);
    }

    /** Paint as old news: the fill dims to the theme's faint ink. */
    public Gauge stale(boolean yes) {
        this.stale = yes;
        return this;
    }

    public boolean isStale() {
        return stale;
    }

    /** The accent passed to the theme when it picks the fill color. */
    public Gauge accent(Color color) {
        this.accent = color;
        return this;
    }

    /** The motion for the neon dial's flicker; {@code salt} varies it per meter.
     *  Null means {@link Motion#STILL}. */
    public Gauge motion(final Motion motion, final int salt) {
        // Null is stored as STILL, so paintNeon can call flicker without a null check.
        this.motion = motion == null ? Motion.STILL : motion;
        this.salt = salt;
        return this;
    }

    public Motion motion() {
        return motion;
    }

    /** What this meter says about itself: caption and value ("session: 47% used"). */
    public String spoken() {
        return caption + ": " + (Double.isNaN(pct) ? "no number yet" : number + "% used");
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Built once. The accessible name is taken from spoken() and chooser at the first call, so
        // later readings from take() do not change it.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleJComponent() {
                private static final long serialVersionUID = 1L;

                @Override
                public AccessibleRole getAccessibleRole() {
                    // A chooser's meter is a button
                    return chooser ? AccessibleRole.PUSH_BUTTON : AccessibleRole.LABEL;
                }
            };
            accessibleContext.setAccessibleName(chooser
                    ? "Big meter on this card: " + spoken() + ". Press to change it." : spoken());
        }
        return accessibleContext;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so hints, font and stroke do not leak to the caller; the finally
        // disposes it on the neon return too.
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (theme.neon) {
                paintNeon(g2);
                return;
            }
            int side = Math.min(getWidth(), getHeight());
            // The ring is at least 5 px thick, otherwise a proportional share of the side: side
            // 110 gives 10.
            float thickness = Math.max(5f, side / 11f);
            // The ring sits in the largest square centred in the component.
            RingGauge.paint(g2, new Rectangle2D.Double((getWidth() - side) / 2.0,
                    (getHeight() - side) / 2.0, side, side),
                    pct, fill(), theme.track, thickness, true);

            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font numberFont = theme.display(Font.BOLD, TextSize.drawn(side * 0.27f));
            Font captionFont = Theme.font(Font.PLAIN, TextSize.drawn(Math.max(10.0f * TextSize.scale(), side * 0.085f)));
            FontMetrics numberMetrics = g2.getFontMetrics(numberFont);
            FontMetrics captionMetrics = g2.getFontMetrics(captionFont);
            int centerX = getWidth() / 2;
            // Without a caption the number sits a little lower, nearer the middle
            int baseline = captionShown
                    ? getHeight() / 2 + numberMetrics.getAscent() / 3
                    : getHeight() / 2 + numberMetrics.getAscent() * 2 / 5;

            g2.setFont(numberFont);
            g2.setColor(stale ? theme.textDim : theme.text);
            g2.drawString(number, centerX - numberMetrics.stringWidth(number) / 2, baseline);
            if (captionShown) {
                g2.setFont(captionFont);
                g2.setColor(theme.textDim);
                g2.drawString(caption, centerX - captionMetrics.stringWidth(caption) / 2,
                        baseline + captionMetrics.getHeight() + 2);
                if (chooser) {
                    // The caret sits about one more caption line down. Its half-width is at least
                    // 4 px, otherwise side/26.
                    caret(g2, centerX, (double) baseline + 2.0 * captionMetrics.getHeight() - 2.0,
                            Math.max(4, side / 26), fill());
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /** A small V under the caption in the meter's ink; with keyboard focus,
     *  a dashed circle around the meter as well. */
    private void caret(final Graphics2D g2, final double cx, final double y,
                       final double tip, final Color ink) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(ink);
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        final Path2D.Double grip = new Path2D.Double();
        // The arms start 3u above y and meet 4u below it, so the V is tip tall and 2·tip wide: tip
        // 7 gives u 1.
        final double u = tip / 7.0;
        grip.moveTo(cx - tip, y - 3.0 * u);
        grip.lineTo(cx, y + 4.0 * u);
        grip.lineTo(cx + tip, y - 3.0 * u);
        g2.draw(grip);
        if (isFocusOwner()) {
            // Kept 3 px inside the shorter side so the dashed ring is not clipped at the bounds.
            final int lap = Math.min(getWidth(), getHeight()) - 3;
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10f, new float[]{3f, 3f}, 0f));
            g2.drawOval((getWidth() - lap) / 2, (getHeight() - lap) / 2, lap, lap);
        }
    }

    /** The neon face: the small dial when {@link #captionAbove}, otherwise the big one. */
    private void paintNeon(final Graphics2D g2) {
        final double c = getWidth() / 2.0;
        final double mid = getHeight() / 2.0;
        final Color fill = fill();
        final double glow = motion.flicker(salt);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        if (captionAbove) {
            // Units per pixel for the small dial: a reach of SMALL_REACH touches the edge. 120 px
            // gives 60 / 1.2 = 50.
            final double scale = Math.min(getWidth(), getHeight()) / 2.0 / SMALL_REACH;
            NeonDial.paintSmall(g2, c, mid, scale, pct, fill, glow);
            if (captionShown) {
                NeonDial.paintSmallNumber(g2, theme, c, mid, scale, number, caption, fill);
            }
            return;
        }
        final double dialRadius = NeonDial.radius(Math.min(getWidth(), getHeight()));
        NeonDial.paintBig(g2, c, mid, dialRadius, pct, fill, glow, true);
        if (captionShown) {
            NeonDial.paintBigNumber(g2, theme, c, mid, dialRadius, number, caption, fill);
        }
        if (chooser) {
            // The neon caret has a fixed size, placed just below the big dial's caption.
            caret(g2, c, getHeight() * 0.735 + 7, 7.0, fill);
        }
    }
}
