package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * The drawn mark of a radio button: an accent ring with a dot when selected,
 * a dim ring otherwise, and the focus ring while it has the keyboard focus.
 */
public final class ChoiceRing {
    private ChoiceRing() {
    }

    /** Gives {@code radio} the drawn mark in {@code accent}. */
    public static void on(final AbstractButton radio, final Theme theme, final Color accent) {
        radio.setIcon(new Mark(theme, accent, false));
        radio.setSelectedIcon(new Mark(theme, accent, true));
    }

    /** The theme's first accent, or its violet when it has none. */
    public static Color accent(final Theme theme) {
        return theme.accent(0) == null ? theme.violet : theme.accent(0);
    }

    private record Mark(Theme theme, Color accent, boolean on) implements Icon {

        @Override
        public void paintIcon(final Component c, final Graphics graphics, final int x, final int y) {
            final Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setStroke(new BasicStroke(1.7f));
                g.setColor(on ? accent : theme.textDim);
                g.draw(new Ellipse2D.Double(x + 1, y + 1, 17, 17));
                if (on) {
                    g.fill(new Ellipse2D.Double(x + 5, y + 5, 9, 9));
                }
                if (c.hasFocus()) {
                    DarkStyle.ring(g, theme, x, y, 19, 19, 19);
                }
            } finally {
                g.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return 19;
        }

        @Override
        public int getIconHeight() {
            return 19;
        }
    }
}
