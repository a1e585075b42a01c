/*
 * Styles Swing buttons in place and returns them for chaining: style gives an outlined look whose
 * text brightens under the pointer, and flat drops the edge and fill for a link-like look. The
 * outline is an Edge border that reads the button's model each time it is painted, so it is drawn
 * violet or in the card edge color to match the current rollover state.
 */
package usagemonitor.desktop.ui.look;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

/** Ghost buttons: outlined in a hairline that lights violet on hover. */
public final class Ghost {
    private Ghost() {
    }

    public static <T extends AbstractButton> T style(final T button, final Theme theme) {
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setRolloverEnabled(true);
        button.setForeground(theme.textDim);
        button.setFont(Theme.font(Font.PLAIN, 12.5f));
        button.setBorder(new Edge(theme));
        // Runs on every model change, including press, arm and enable, and each time sets the text
        // to full or dim ink from isRollover alone.
        button.getModel().addChangeListener(e ->
                button.setForeground(button.getModel().isRollover() ? theme.text : theme.textDim));
        return button;
    }

    /** A link-like button: no edge, no fill, full-contrast text. */
    public static <T extends AbstractButton> T flat(final T button, final Theme theme) {
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        // The east margin separates one button from the next in a row
        button.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 12));
        button.setOpaque(false);
        button.setForeground(theme.text);
        button.setFont(Theme.font(Font.PLAIN, 13f));
        return button;
    }

    /** The pill-shaped hairline edge: violet while an enabled button is hovered. */
    static final class Edge implements Border {
        private final Theme theme;

        Edge(final Theme theme) {
            this.theme = theme;
        }

        @Override
        public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int w, final int h) {
            final Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Any component that is not a button gets the unlit edge, and a disabled button
                // stays unlit even while hovered.
                final AbstractButton b = c instanceof AbstractButton button ? button : null;
                final boolean lit = b != null && b.getModel().isRollover() && b.isEnabled();
                g2.setColor(lit ? Theme.alpha(theme.violet, 0.8) : theme.cardEdge);
                // The arc width and height both equal h - 1, so the ends are full half-circles.
                // For example, h = 30 gives 29-pixel arcs. The 0.5 offsets put the hairline on
                // pixel centers.
                g2.draw(new RoundRectangle2D.Double(x + 0.5, y + 0.5, w - 1.0, h - 1.0, h - 1.0, h - 1.0));
            } finally {
                g2.dispose();
            }
        }

        @Override
        public Insets getBorderInsets(final Component c) {
            // Fixed padding of 5 above and below and 14 at each side, whatever the button's size.
            return new Insets(5, 14, 5, 14);
        }

        @Override
        public boolean isBorderOpaque() {
            // False because the rounded ends leave the corners of the bounds unpainted.
            return false;
        }
    }
}
