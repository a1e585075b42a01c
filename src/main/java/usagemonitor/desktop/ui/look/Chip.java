package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.accessibility.Accessible;
import javax.swing.JComponent;

/**
 * A painted badge: a tinted rounded rect with a thin tone border and an
 * "ink" (lighter) version of that tone as its text — never a solid fill.
 * With a leading dot it is a status badge; without, a tag chip.
 * Pure paint — it fires no actions.
 */
public final class Chip extends JComponent implements Accessible {

    static final int PAD_X = 10;
    static final int DOT = 7;
    static final int GAP = 6;   // between the lead glyph (dot/icon) and the text

    private final String text;
    private final Color accent;
    private final boolean dot;
    private boolean angular;       // the Neon tag-chip variant: octagon instead of pill
    private boolean wraps;         // wrap word by word instead of clipping
    private javax.swing.Icon icon; // a leading glyph drawn in place of the dot

    public Chip(String text, Color accent, boolean dot, float fontSize) {
        this.text = text;
        this.accent = accent;
        this.dot = dot;
        setFont(Theme.font(Font.PLAIN, fontSize));
        setForeground(accent);
        setOpaque(false);
    }

    /** The Neon tag chip: near-black fill, hairline tone ring under a soft
     *  bloom, and an octagonal outline instead of a pill, in the Neon font
     *  with slight tracking. */
    public Chip angular() {
        angular = true;
        // Tracking is a fraction of the em size, here 0.06 em between glyphs.
        setFont(Theme.NEON.text(Theme.MEDIUM, TextSize.drawn(getFont().getSize2D()))
                .deriveFont(java.util.Map.of(java.awt.font.TextAttribute.TRACKING, 0.06f)));
        return this;
    }

    public boolean isAngular() { return angular; }

    /** A leading glyph, drawn where the dot would be. Invalidates so the
     *  widened preferred size takes it. */
    public Chip icon(javax.swing.Icon glyph) {
        icon = glyph;
        revalidate();
        return this;
    }

    public javax.swing.Icon icon() { return icon; }

    /** When the label overflows its parent's width, wrap the text word by word
     *  and grow taller instead of clipping. */
    public Chip wraps() {
        wraps = true;
        return this;
    }

    private static final java.awt.font.FontRenderContext FRC =
            new java.awt.font.FontRenderContext(null, true, true);

    /** The label's visual rows: one, or — for a {@link #wraps} chip crowding
     *  its row — the text broken word by word to fit the space left of the
     *  padding and the lead glyph. Wrapping only happens where the text would
     *  otherwise clip. */
    public java.util.List<String> lines() {
        // Room left inside the parent once both paddings and the lead glyph are removed.
        int avail = room() - 2 * PAD_X - lead();
        // Stays one row when not wrapping, when unparented (room is 0), or when the text already
        // fits.
        if (!wraps || avail <= 0 || width(text) <= avail) {
            return java.util.List.of(text);
        }
        java.util.List<String> rows = new java.util.ArrayList<>();
        String cur = "";
        for (String word : text.split(" ")) {
            String next = cur.isEmpty() ? word : cur + " " + word;
            // A word that starts a row is kept even when it alone is too wide; the loop below then
            // breaks it.
            if (!cur.isEmpty() && width(next) > avail) {
                rows.add(cur);
                next = word;
            }
            // A single word wider than the line breaks between its characters — broken
            // at CODE-POINT boundaries so a wide/surrogate symbol never splits apart.
            while (width(next) > avail && next.codePointCount(0, next.length()) > 1) {
                // Each piece takes at least one code point even if that alone overflows, so the
                // loop always progresses.
                int cp = next.offsetByCodePoints(0, 1);
                // Cannot run past the end: the whole of next is wider than avail, so the scan
                // stops before its last code point.
                while (width(next.substring(0, next.offsetByCodePoints(cp, 1))) <= avail) {
                    cp = next.offsetByCodePoints(cp, 1);
                }
                rows.add(next.substring(0, cp));
                next = next.substring(cp);
            }
            cur = next;
        }
        // The last row is always added; empty text gives one empty row.
        rows.add(cur);
        return rows;
    }

    private int width(String s) {
        // Antialiased, fractional metrics, matching the hints set in paintComponent so measured
        // and painted widths agree.
        return (int) Math.ceil(getFont().getStringBounds(s, FRC).getWidth());
    }

    /** The parent's inner width the chip may grow into, or 0 before it is parented
     *  (the fallback yields the single unwrapped row). */
    private int room() {
        Container parent = getParent();
        if (parent == null) {
            return 0;
        }
        Insets m = parent.getInsets();
        // Uses the parent's current width, so wrapping follows whatever the parent was last laid
        // out at.
        return parent.getWidth() - m.left - m.right;
    }

    /** The leading glyph's reserved width — the icon, or the dot, plus gap. */
    private int lead() {
        return icon != null ? icon.getIconWidth() + GAP : (dot ? (DOT + GAP) : 0);
    }

    public String text() {
        return text;
    }

    public Color accent() {
        return accent;
    }

    @Override public javax.accessibility.AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            accessibleContext = new AccessibleJComponent() {
                private static final long serialVersionUID = 1L;
                @Override public javax.accessibility.AccessibleRole getAccessibleRole() {
                    return javax.accessibility.AccessibleRole.LABEL;
                }
            };
            // The name is set once; text is final, so it cannot go stale.
            accessibleContext.setAccessibleName(text);
        }
        return accessibleContext;
    }

    @Override public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        java.util.List<String> rows = lines();
        int width;
        if (rows.size() > 1) {
            // Wrapped: take the parent's whole inner width.
            width = room();
        } else {
            width = 2 * PAD_X + width(text) + lead();
        }
        // Each row is one font height, plus 8 px of vertical padding in total.
        return new Dimension(width, fm.getHeight() * rows.size() + 8);
    }

    // A badge sitting in a row must not stretch to fill its cell. Cap the size at
    // its preferred, content-derived size — which grows with any wrapping and so is
    // never clipped below what the text needs.
    @Override public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Size the painted shape to the preferred (content) extent, not the full
            // component width, vertically centred.
            Dimension pref = getPreferredSize();
            // One pixel smaller so the 1 px border stroke stays inside the bounds.
            double h = Math.min(getHeight(), pref.height) - 1;
            double y = (getHeight() - h) / 2.0;
            double w = Math.min(getWidth(), pref.width) - 1;
            // The angular variant cuts the corners at 45°; the pill is a rounded rect.
            java.awt.Shape shape = angular
                    ? Neon.octagon(1.5, y + 1, w - 2, h - 2, h * 0.22, h * 0.22)
                    : new java.awt.geom.RoundRectangle2D.Double(0.5, y, w, h, arc(h), arc(h));
            if (angular) {
                // A near-opaque fill so whatever is beneath never bleeds through
                // the text, a soft tone bloom, then a hairline ring on top.
                g.setColor(new Color(2, 4, 9, 210));
                g.fill(shape);
                // A 3 px stroke at low alpha under the 1.2 px ring gives the bloom; it must be
                // drawn first.
                g.setStroke(new BasicStroke(3f));
                g.setColor(Theme.alpha(accent, 0.14));
                g.draw(shape);
                g.setStroke(new BasicStroke(1.2f));
                g.setColor(Theme.alpha(accent, 0.85));
                g.draw(shape);
            } else {
                g.setColor(Theme.alpha(accent, 0.14));
                g.fill(shape);
                g.setColor(Theme.alpha(accent, 0.45));
                g.draw(shape);
            }

            int x = PAD_X;
            if (icon != null) {
                // The icon is centred on the full component height, the same as the shape.
                icon.paintIcon(this, g, x, (getHeight() - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + GAP;
            } else if (dot) {
                double cy = getHeight() / 2.0;
                g.setColor(accent);
                g.fill(new java.awt.geom.Ellipse2D.Double(x, cy - (DOT / 2.0), DOT, DOT));
                x += DOT + GAP;
            }
            FontMetrics fm = g.getFontMetrics(getFont());
            g.setFont(getFont());
            g.setColor(Theme.ink(accent));
            // Rows are left-aligned, the block of rows centred vertically; one row is
            // the ordinary case and baselines identically to the unwrapped label.
            java.util.List<String> rows = lines();
            // Centres the whole block of rows. With one row this is the usual single-line
            // baseline.
            int baseline = (int) Math.round((getHeight() - fm.getHeight() * rows.size()) / 2.0) + fm.getAscent();
            for (int i = 0; i < rows.size(); i++) {
                g.drawString(rows.get(i), x, baseline + i * fm.getHeight());
            }
        } finally {
            g.dispose();
        }
    }

    /** A corner radius that stays a true pill on short chips. */
    private double arc(double h) {
        // A one-row chip has h = font height + 8 - 1, which equals the cap, so the arc equals h
        // and gives a full pill. Taller wrapped chips keep this radius, so only their corners are
        // rounded.
        return Math.min(h, getFontMetrics(getFont()).getHeight() + 7);
    }
}
