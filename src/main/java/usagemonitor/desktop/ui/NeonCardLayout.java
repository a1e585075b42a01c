package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;

/**
 * Lays out the neon card's parts as fractions of the card's own size. Fonts are only set when
 * the size actually changed.
 */
final class NeonCardLayout implements LayoutManager {

    /** The mock card's own width: the scale from which the numbers below were measured. */
    static final double MOCK_W = 466.0;
    /** The mock card's proportions, so the art keeps its look at every size. */
    static final double ASPECT = 0.6;
    /** Positions and sizes as fractions of the card. */
    static final double BIG_X = 0.333;
    static final double BIG_Y = 0.529;
    static final double BIG_R = 0.206;
    static final double SMALL_X = 0.770;
    static final double SMALL_Y = 0.457;
    static final double SMALL_R = 0.124;
    static final double WORDS_X = 0.750;
    static final double HEAD_Y = 0.733;
    static final double CLOCK_Y = 0.833;
    static final double AT_Y = 0.934;

    /** Lowest scale factor against the mock width. */
    static final double MIN_SCALE = 0.78;
    /** Vertical middle of the card head, as a fraction of the card's height. */
    static final double HEAD_MIDDLE = 0.110;

    private final Theme theme;

    NeonCardLayout(Theme theme) {
        this.theme = theme;
    }

    /** Scale factor against the mock width, floored at {@link #MIN_SCALE}. */
    static double scale(int width) {
        // Width 300 gives 300 / 466 = 0.64, raised to 0.78. Width 466 gives 1.0.
        return Math.max(MIN_SCALE, width / MOCK_W);
    }

    /**
     * The card's own height at this width, never below the height at the minimum scale.
     */
    static int height(int width) {
        // 363.48 is 466 x 0.78, the mock width at MIN_SCALE. Any narrower width is treated as
        // that, so the height never drops below round(363.48 x 0.6) = 218. Width 500 gives 300.
        return (int) Math.round(Math.max(width, 363.48) * ASPECT);
    }

    /** Is the card still on the waiting screen? */
    static boolean waits(Container card) {
        // Only direct children are searched, by component name.
        return named(card, "waiting") != null;
    }

    private static Component named(Container card, String name) {
        for (Component c : card.getComponents()) {
            // Comparing from the constant side lets unnamed children (null name) simply not match.
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Nothing is recorded here; parts are found by name on every layout.
     */
    @Override
    public void addLayoutComponent(String name, Component c) {
    }

    @Override
    public void removeLayoutComponent(Component c) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // Before the first layout the width is 0, so the mock width stands in: 466 x 0.6 rounds to
        // 280.
        int w = parent.getWidth() > 0 ? parent.getWidth() : (int) MOCK_W;
        Component wait = named(parent, "waiting");
        int h = height(w);
        if (wait != null) {
            // The waiting screen's own height, under the head, so the labels are never cut.
            Insets in = parent.getInsets();
            Component head = named(parent, "cardHead");
            // The 10 px gap must match the one used in layoutContainer, or the waiting labels get
            // clipped.
            h = in.top + (head == null ? 0 : head.getPreferredSize().height) + 10
                    + wait.getPreferredSize().height + in.bottom;
        }
        return new Dimension(w, h);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(330, preferredLayoutSize(parent).height);
    }

    /** Sets the font only when it differs from the current one. */
    private static void font(Component c, Font f) {
        // A new font on a Swing component triggers revalidation. Skipping equal fonts stops every
        // layout pass from scheduling another.
        if (!f.equals(c.getFont())) {
            c.setFont(f);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int W = parent.getWidth();
        int h = parent.getHeight();
        double s = scale(W);
        Component head = named(parent, "cardHead");
        int contentH = 0;
        if (head != null) {
            Component alias = head instanceof Container hc ? named(hc, "alias") : null;
            if (alias != null) {
                font(alias, theme.text(Theme.MEDIUM, size(24 * s)));
            }
            Component chip = head instanceof Container hc ? named(hc, "accountChip") : null;
            if (chip != null) {
                font(chip, theme.text(Theme.MEDIUM, size(15 * s))
                        .deriveFont(Map.of(TextAttribute.TRACKING, 0.06f)));
            }
            int hh = head.getPreferredSize().height;
            // Centre the head on HEAD_MIDDLE of the card's height, at least 4 px from the top.
            int top = Math.max(4, (int) Math.round(HEAD_MIDDLE * h - hh / 2.0));
            head.setBounds(in.left, top, W - in.left - in.right, hh);
            contentH = top + hh - in.top;
        }
        Component wait = named(parent, "waiting");
        if (wait != null) {
            wait.setBounds(in.left, in.top + contentH + 10, W - in.left - in.right,
                    wait.getPreferredSize().height);
            // While waiting, the rings and reset rows are not placed at all.
            return;
        }

        Component big = named(parent, "bigRing");
        if (big != null) {
            // The big ring scales with the raw width, not with s, so MIN_SCALE does not floor it.
            // W = 466 gives 257.
            int d = (int) Math.round(0.55208 * W);
            big.setBounds((int) Math.round(BIG_X * W - d / 2.0), (int) Math.round(BIG_Y * h - d / 2.0),
                    d, d);
        }
        // The swap meter takes the small ring's slot when both exist.
        Component small = named(parent, "swapMeter");
        if (small == null) {
            small = named(parent, "smallRing");
        }
        // Computed even without a ring, because the placeholder is sized against it. W = 466 gives
        // 139.
        int sd = (int) Math.round(0.2976 * W);
        if (small != null) {
            small.setBounds((int) Math.round(SMALL_X * W - sd / 2.0), (int) Math.round(SMALL_Y * h - sd / 2.0),
                    sd, sd);
        } else if ((small = named(parent, "noFiveHour")) != null) {
            // At least as wide as the ring it stands in for, kept inside the card.
            font(small, theme.text(Font.PLAIN, size(13 * s)));
            Dimension ps = small.getPreferredSize();
            // At least the ring's diameter, at most the card's inner width.
            int fw = Math.min(Math.max(ps.width, sd), W - in.left - in.right);
            int fx = (int) Math.round(SMALL_X * W - fw / 2.0);
            // The x is clamped so the placeholder stays between the left and right insets.
            small.setBounds(Math.max(in.left, Math.min(fx, W - in.right - fw)),
                    (int) Math.round(SMALL_Y * h - ps.height / 2.0), fw, ps.height);
        }

        // At W = 466 the rows are 205 px wide, starting at 349.5 - 102.5 = 247.
        int ww = (int) Math.round(0.440 * W);
        int wx = (int) Math.round(WORDS_X * W - ww / 2.0);
        place(parent, "resetHead", theme.text(Theme.MEDIUM, size(15 * s)), 0.10f, wx, ww, HEAD_Y * h);
        place(parent, "countdown", theme.text(Theme.MEDIUM, size(35 * s)), 0.02f, wx, ww, CLOCK_Y * h);
        // At W = 466, aw = 227. ax = min(236, 466 - 227) = 236 with zero insets.
        int aw = (int) Math.round(0.500 * W) - 6;
        int ax = Math.min((int) Math.round(WORDS_X * W - aw / 2.0), W - in.right - aw);
        // Shrink the at-line's font when its text is wider than its row.
        Component at = named(parent, "resetAt");
        Font atFont = theme.text(Font.PLAIN, size(14 * s));
        if (at instanceof JLabel atl) {
            // Measured with the font about to be applied, not the label's current one.
            int tw = atl.getFontMetrics(atFont).stringWidth(atl.getText());
            if (tw > aw) {
                // The font scales by row width over text width, floored at 9 pt. 14 pt text 300 px
                // wide in a 227 px row gives about 10.6 pt.
                atFont = atFont.deriveFont(Math.max(9f, atFont.getSize2D() * aw / tw));
            }
        }
        place(parent, "resetAt", atFont, 0.0f, ax, aw, AT_Y * h);

        // Runs after every part is placed. offTheBracket must come last because untangle changes
        // the at-line's bounds and alignment, and the bracket test reads them.
        untangle(small, named(parent, "resetHead"), named(parent, "countdown"), named(parent, "resetAt"));
        offTheBracket(parent, named(parent, "resetAt"));
    }

    /**
     * Moves the at-line left, one pixel at a time (at most 80), until its text no longer
     * crosses the card's bottom-right bracket.
     */
    static void offTheBracket(Container card, Component at) {
        if (!(at instanceof JLabel atl) || atl.getText() == null || atl.getText().isEmpty()) {
            return;
        }
        Shape bracket = GlassCard.bottomRightBracket(card.getWidth(), card.getHeight());
        Rectangle words = words(atl);
        int pushed = 0;
        // The 80 px cap ends the loop even if the bracket still covers the text, so the text may
        // stay crossed.
        while (pushed < 80 && bracket.intersects(words.x - pushed, words.y, words.width, words.height)) {
            pushed++;
        }
        if (pushed > 0) {
            atl.setLocation(atl.getX() - pushed, atl.getY());
        }
    }

    /**
     * Where the words of a {@link JLabel} are printed, in its parent's coordinates: the text
     * block, not the component.
     */
    static Rectangle words(JLabel label) {
        Rectangle bounds = new Rectangle(0, 0, label.getWidth(), label.getHeight());
        Rectangle text = new Rectangle();
        // Only the text rectangle is wanted, so the icon is null and the gap 0. The result is in
        // the label's own coordinates until translated.
        SwingUtilities.layoutCompoundLabel(label, label.getFontMetrics(label.getFont()),
                label.getText(), null, label.getVerticalAlignment(), label.getHorizontalAlignment(),
                label.getVerticalTextPosition(), label.getHorizontalTextPosition(), bounds,
                new Rectangle(), text, 0);
        text.translate(label.getX(), label.getY());
        return text;
    }

    /**
     * Removes vertical overlaps between the small ring and the rows below it: each row is
     * shrunk from the top (and bottom) by the overlap carried down from the row above and
     * half the overlap with the row below.
     */
    static void untangle(Component small, Component... rows) {
        Component head = rows.length == 0 ? null : rows[0];
        // The carried overlap starts as how far the small ring reaches into the first row. A ring
        // bottom at 200 over a head top at 190 gives 10.
        int pulled = small == null || head == null ? 0 : overlap(small.getBounds(), head.getBounds());
        for (int i = 0; i < rows.length; i++) {
            Component row = rows[i];
            if (row == null) {
                continue;
            }
            Rectangle b = row.getBounds();
            Component below = i + 1 < rows.length ? rows[i + 1] : null;
            int next = below == null ? 0 : overlap(b, below.getBounds());
            if (below == null && row instanceof JLabel lbl) {
                // The last label only gives up its top, and its text is kept at the bottom.
                int shift = Math.min(pulled, b.height / 2);
                if (lbl.getVerticalAlignment() != SwingConstants.BOTTOM) {
                    lbl.setVerticalAlignment(SwingConstants.BOTTOM);
                }
                row.setBounds(b.x, b.y + shift, b.width, b.height - shift);
                continue;
            }
            // With pulled 10, next 6 and height 30: shift = min(max(10, 3), 15) = 10. The row
            // moves down 10 and loses 20 of height.
            int shift = Math.min(Math.max(pulled, (next + 1) / 2), b.height / 2);
            row.setBounds(b.x, b.y + shift, b.width, b.height - 2 * shift);
            // Shrinking the bottom by shift clears that much of the overlap below; the rest
            // carries on to the next row.
            pulled = Math.max(0, next - shift);
        }
    }

    private static int overlap(Rectangle above, Rectangle below) {
        // This counts only when the horizontal spans meet. It is how far the upper box's bottom
        // passes the lower box's top.
        return above.x < below.x + below.width && below.x < above.x + above.width
                ? Math.max(0, above.y + above.height - below.y) : 0;
    }

    private static void place(Container card, String name, Font font, float tracking, int x, int w,
            double cy) {
        Component c = named(card, name);
        if (c == null) {
            return;
        }
        // A tracking of 0 leaves the font as given.
        font(c, tracking == 0.0f ? font : font.deriveFont(Map.of(TextAttribute.TRACKING, tracking)));
        if (c instanceof JComponent jc) {
            jc.setAlignmentX(0.5f);
        }
        int hh = c.getPreferredSize().height;
        // The component is centred vertically on cy at its preferred height.
        c.setBounds(x, (int) Math.round(cy - hh / 2.0), w, hh);
    }

    private static float size(double px) {
        return TextSize.drawn((float) px);
    }
}
