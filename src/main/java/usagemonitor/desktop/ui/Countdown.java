package usagemonitor.desktop.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.Timer;

import usagemonitor.core.text.ResetWords;

/**
 * A reset countdown - one muted line.
 *
 * <p>While it ticks, a one-second {@link Timer} updates the line, but only
 * while the label is in view. Each tick works out the time from
 * {@code pageNow} plus the time elapsed since {@code madeAt}.</p>
 *
 * <p>{@code tabular} paints the line one glyph position per character, each
 * digit centred in a fixed cell, so the ticking text does not jitter.</p>
 */
final class Countdown extends JLabel {

    private static final long serialVersionUID = 1L;

    private final long resetsAt;
    private final boolean ticking;
    /** The page's clock when this label was made. */
    private final long pageNow;
    private final long madeAt;
    private transient Timer timer;
    private boolean tabular;

    Countdown(long resetsAt, long pageNow, boolean ticking) {
        this.resetsAt = resetsAt;
        this.ticking = ticking;
        this.pageNow = pageNow;
        // madeAt is the wall clock at creation. Ticks add the wall time elapsed since then to
        // pageNow, so the line follows the page's clock, not the system's.
        madeAt = System.currentTimeMillis();
        setText(text(this.resetsAt, pageNow, ticking));
    }

    /** The line's text. */
    static String text(long resetsAt, long now, boolean ticking) {
        return ResetWords.countdown(resetsAt, now, ticking);
    }

    /** True when painting a fresh drawing into this live label would change nothing. */
    boolean same(Countdown other) {
        // A ticking line's text changes every second, so text is compared only when it is not
        // ticking.
        return resetsAt == other.resetsAt && ticking == other.ticking
                && tabular == other.tabular
                && (ticking || getText().equals(other.getText()));
    }

    /**
     * The accessible name: the countdown as of the page's time, worded as a
     * non-ticking line.
     */
    String spoken() {
        // This uses pageNow and is set once in addNotify, so it does not change as the line ticks.
        return text(resetsAt, pageNow, false);
    }

    /** Paint this line with one glyph position per character. */
    Countdown tabular() {
        tabular = true;
        return this;
    }

    /** The width of a digit cell: the widest of the digits. */
    private static int cell(FontMetrics fm) {
        int width = 0;
        for (char c = '0'; c <= '9'; c++) {
            width = Math.max(width, fm.charWidth(c));
        }
        return width;
    }

    /** The width the tabular painting takes for {@code text}. */
    static int tabularWidth(FontMetrics fm, String text) {
        int width = 0;
        for (char c : text.toCharArray()) {
            // Every digit takes the full cell. With a cell of 8 and a '1' that is 5 wide, the '1'
            // still takes 8.
            width += Character.isDigit(c) ? cell(fm) : fm.charWidth(c);
        }
        return width;
    }

    /**
     * When tabular, the width the text paints at rather than the width of the
     * plain string, unless a preferred size was set.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (!tabular || isPreferredSizeSet()) {
            return size;
        }
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        // Two pixels are added past the insets and the tabular width.
        return new Dimension(tabularWidth(fm, getText()) + in.left + in.right + 2, size.height);
    }

    /**
     * Paint the text one glyph position per character: each digit centred in a
     * cell as wide as the widest digit, everything else packed as usual.
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        if (!tabular) {
            super.paintComponent(graphics);
            return;
        }
        // Drawing goes on a copy, so the hint, font and colour set here do not leak to the
        // caller's Graphics. The copy is disposed in finally.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(getFont());
            g.setColor(getForeground());
            FontMetrics fm = g.getFontMetrics();
            String text = getText();
            int cell = cell(fm);
            // The line is centred. If the label is narrower than the line, x goes negative and
            // both ends are cut.
            int x = (getWidth() - tabularWidth(fm, text)) / 2;
            // The line is centred vertically on the font height, with the baseline an ascent below
            // the top of that band.
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            for (char c : text.toCharArray()) {
                String one = String.valueOf(c);
                if (Character.isDigit(c)) {
                    // A digit sits centred in its cell. With a cell of 8 and a glyph 6 wide, it is
                    // drawn 1 pixel in.
                    g.drawString(one, x + (cell - fm.charWidth(c)) / 2, y);
                    x += cell;
                } else {
                    g.drawString(one, x, y);
                    x += fm.charWidth(c);
                }
            }
        } finally {
            g.dispose();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        getAccessibleContext().setAccessibleName(spoken());
        // A timer runs only for a ticking line with a reset time above zero. The null check stops
        // a second timer; removeNotify clears it, so re-adding the label starts a fresh one.
        if (ticking && resetsAt > 0 && timer == null) {
            timer = new Timer(1000, e -> {
                // Ticks while out of view do not touch the text, so it can be up to a second stale
                // when it comes back into view.
                if (ScreenWork.inView(this)) {
                    setText(text(resetsAt,
                            pageNow + System.currentTimeMillis() - madeAt, true));
                }
            });
            timer.start();
        }
    }

    @Override
    public void removeNotify() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        super.removeNotify();
    }
}
