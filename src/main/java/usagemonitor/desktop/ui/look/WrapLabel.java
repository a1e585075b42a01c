/*
 * Splits the label text on single spaces, drops the empty pieces and measures each word with the
 * metrics of its own font. It then breaks the words greedily into lines. Nothing is cached: sizing
 * and painting recompute the words and the wrap from the current text, fonts and width on every
 * call. Preferred, minimum and maximum sizes all derive their height from the wrapped line count.
 * Painting wraps at the component's actual width, so the painted lines match the preferred height
 * only when that width is the one the layout was given.
 */
package usagemonitor.desktop.ui.look;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * A label that wraps word by word at its width and grows taller instead of
 * clipping. Its preferred width is the one-line width, or its current width
 * when that is narrower; its maximum width is the one-line width.
 *
 * <p>A subclass may set its first words in a font and colour of their own
 * ({@link #leads}, {@link #leadFont}, {@link #leadColor}) and space the lines
 * ({@link #spacing}).
 */
public class WrapLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public WrapLabel(final String text) {
        super(text);
    }

    /** How many of the first words are set in the lead font; none here. */
    protected int leads() {
        return 0;
    }

    protected Font leadFont() {
        return getFont();
    }

    protected Color leadColor() {
        return getForeground();
    }

    /** The line height as a multiple of the font's. */
    protected float spacing() {
        return 1f;
    }

    private List<Word> words() {
        List<Word> out = new ArrayList<>();
        // A word is a lead by its index among the raw split pieces, empty ones included: with
        // leads 2, "a  b" splits into "a", "" and "b", so only "a" is a lead.
        int leads = leads();
        String[] parts = getText().split(" ");
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                out.add(new Word(parts[i], i < leads));
            }
        }
        return out;
    }

    private FontMetrics fm(final boolean leading) {
        return getFontMetrics(leading ? leadFont() : getFont());
    }

    private int width(final Word w) {
        return fm(w.lead()).stringWidth(w.text());
    }

    /**
     * The space after a word is measured in that word's font, so the gap after a lead word takes
     * the lead font's width.
     */
    private int space(final Word before) {
        return fm(before.lead()).stringWidth(" ");
    }

    /**
     * Greedy wrap: with width 100, words 40, 50 and 30 wide and spaces 5 wide, the second word
     * ends at 95 and fits, while the third would reach 130, so it starts a new line.
     */
    private List<List<Word>> wrap(final int width) {
        List<List<Word>> lines = new ArrayList<>();
        List<Word> line = new ArrayList<>();
        int at = 0;
        for (Word w : words()) {
            int advance = line.isEmpty() ? width(w) : space(line.get(line.size() - 1)) + width(w);
            // The check only runs on a non-empty line, so a word wider than the whole width sits
            // alone on its own line and is never split.
            if (!line.isEmpty() && at + advance > width) {
                lines.add(line);
                line = new ArrayList<>();
                advance = width(w);
                at = 0;
            }
            line.add(w);
            at += advance;
        }
        // The last line is always added, so empty text still yields one empty line and a preferred
        // height of one line.
        lines.add(line);
        return lines;
    }

    /**
     * The width of all the words on a single line, each gap measured as in wrap.
     */
    private int natural() {
        int total = 0;
        Word prior = null;
        for (Word w : words()) {
            total += (prior == null ? 0 : space(prior)) + width(w);
            prior = w;
        }
        return total;
    }

    private int lineHeight() {
        // With a font height of 16 and spacing 1.5, a line is 24 pixels tall.
        return Math.round(fm(false).getHeight() * spacing());
    }

    /** The text's lines when wrapped at {@code width}. */
    public List<String> lines(final int width) {
        List<String> out = new ArrayList<>();
        for (List<Word> line : wrap(width)) {
            StringBuilder joined = new StringBuilder();
            for (Word w : line) {
                joined.append(joined.length() == 0 ? "" : " ").append(w.text());
            }
            out.add(joined.toString());
        }
        return out;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets in = getInsets();
        int available = getWidth() - in.left - in.right;
        // Before the label is laid out its width is 0, so it asks for its one-line width. Once it
        // is narrower than that, it asks for its current width and for as many lines as that width
        // needs.
        int width = available > 0 && available < natural() ? available : natural();
        return new Dimension(width + in.left + in.right, wrap(width).size() * lineHeight() + in.top + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        // The widest single word is the narrowest width at which no word is clipped.
        int widest = 0;
        for (Word w : words()) {
            widest = Math.max(widest, width(w));
        }
        Insets in = getInsets();
        return new Dimension(widest + in.left + in.right, getPreferredSize().height);
    }

    @Override
    public Dimension getMaximumSize() {
        Insets in = getInsets();
        return new Dimension(natural() + in.left + in.right, getPreferredSize().height);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            Object fonts = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (fonts instanceof Map) {
                g2.addRenderingHints((Map<?, ?>) fonts);
            }
            Insets in = getInsets();
            int height = lineHeight();
            // The font's height is centred inside the spaced line: with a line of 24, a font
            // height of 16 and an ascent of 12, the first baseline sits 16 pixels below the top
            // inset.
            int base = in.top + (height - fm(false).getHeight()) / 2 + fm(false).getAscent();
            // Wrapping here uses the real width, not the width returned by getPreferredSize.
            int wrapWidth = getWidth() - in.left - in.right;
            for (List<Word> line : wrap(wrapWidth)) {
                int x = in.left;
                Word prior = null;
                for (Word w : line) {
                    // The gap uses the previous word's font, the same rule wrap used, so words
                    // land where the wrap measured them.
                    x += prior == null ? 0 : space(prior);
                    g2.setFont(w.lead() ? leadFont() : getFont());
                    g2.setColor(w.lead() ? leadColor() : getForeground());
                    g2.drawString(w.text(), x, base);
                    x += width(w);
                    prior = w;
                }
                base += height;
            }
        } finally {
            g2.dispose();
        }
    }

    private record Word(String text, boolean lead) {
    }
}
