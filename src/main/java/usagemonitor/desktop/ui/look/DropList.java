/*
 * Builds a string combo box whose look comes entirely from a theme. Each refresh of the look and
 * feel runs updateUI, which installs a private BasicComboBoxUI subclass and a padded cell renderer
 * and resets the font, colours and a 1-pixel empty border. The UI paints the field shape itself:
 * an octagon for neon themes, otherwise a rounded rectangle. The shape is filled with the opaque
 * field colour and outlined in the accent while the box is focused or open. The basic UI then lays
 * out and draws the shown value and the arrow on top. The arrow button draws only a chevron, and
 * the popup gets an accent border and the main fill for selection.
 */
package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A drop-down list in the app's look: a dark field with a hairline edge (cut
 * corners in Neon) that lights in the accent while it has the focus, a drawn
 * chevron, and a dark popup. Like any combo box it grows as wide as its
 * parent lets it; a caller that wants it narrower caps its maximum size.
 */
public class DropList extends JComboBox<String> {
    private static final long serialVersionUID = 1L;

    /**
     * Still null while JComboBox's constructor runs, which updateUI uses to tell that first call
     * apart.
     */
    private final transient Theme theme;

    public DropList(final Theme theme, final String... items) {
        super(items);
        this.theme = theme;
        // Runs again now that theme is set, because the constructor's own call left only the
        // default UI in place.
        updateUI();
    }

    @Override
    public void updateUI() {
        // The first call comes from JComboBox's constructor, before the theme is known
        if (theme == null) {
            super.updateUI();
            return;
        }
        // A new Look on each refresh; as an inner class it reads this box's theme when painting.
        setUI(new Look());
        setOpaque(false);
        setFont(theme.text(Font.PLAIN, 13f));
        setForeground(theme.text);
        setBackground(DarkStyle.field(theme));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setRenderer(new Cell());
    }

    /** Items padded, the chosen one in the main fill. */
    private static final class Cell extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                      final boolean selected, final boolean focused) {
            // Passes false for focus so the default renderer adds no focus border; the padding set
            // next replaces the border anyway.
            super.getListCellRendererComponent(list, value, index, selected, false);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            // The shown value is drawn on the field, not on a box of its own
            setOpaque(index >= 0);
            return this;
        }
    }

    private final class Look extends BasicComboBoxUI {

        @Override
        protected JButton createArrowButton() {
            final JButton arrow = new JButton() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void paintComponent(final Graphics g) {
                    final Graphics2D g2 = (Graphics2D) g.create();
                    try {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(comboBox.isEnabled() ? theme.textDim : theme.textFaint);
                        g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        // Centred one pixel left of the middle; the chevron is 8 pixels wide and 4
                        // tall.
                        final double cx = getWidth() / 2.0 - 1;
                        final double cy = getHeight() / 2.0;
                        final Path2D.Double v = new Path2D.Double();
                        v.moveTo(cx - 4, cy - 2);
                        v.lineTo(cx, cy + 2);
                        v.lineTo(cx + 4, cy - 2);
                        g2.draw(v);
                    } finally {
                        g2.dispose();
                    }
                }
            };
            arrow.setName("ComboBox.arrowButton");
            arrow.setContentAreaFilled(false);
            arrow.setBorderPainted(false);
            // Not focusable, so focus stays on the combo box and its accent outline stays lit.
            arrow.setFocusable(false);
            arrow.setOpaque(false);
            arrow.setBorder(BorderFactory.createEmptyBorder());
            return arrow;
        }

        @Override
        protected ComboPopup createPopup() {
            final BasicComboPopup popup = new BasicComboPopup(comboBox);
            popup.setBorder(BorderFactory.createLineBorder(ChoiceRing.accent(theme)));
            popup.getList().setSelectionBackground(theme.mainFill(false));
            popup.getList().setSelectionForeground(Color.WHITE);
            return popup;
        }

        @Override
        public void paint(final Graphics g, final JComponent c) {
            final Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Width minus one and the 0.5 offset keep the 1-pixel outline inside the
                // component's bounds.
                final double w = c.getWidth() - 1.0;
                final double h = c.getHeight() - 1.0;
                final Shape field = theme.neon
                        ? Neon.octagon(0.5, 0.5, w, h, 5, 5)
                        : new RoundRectangle2D.Double(0.5, 0.5, w, h, 8, 8);
                g2.setColor(DarkStyle.field(theme));
                g2.fill(field);
                g2.setColor(comboBox.hasFocus() || isPopupVisible(comboBox)
                        ? ChoiceRing.accent(theme) : theme.cardEdge);
                g2.draw(field);
            } finally {
                g2.dispose();
            }
            // Runs after the field is drawn so the current value and the arrow button paint on top
            // of it.
            super.paint(g, c);
        }

        @Override
        public void paintCurrentValueBackground(final Graphics g, final Rectangle bounds, final boolean focus) {
        }

        @Override
        public void paintCurrentValue(final Graphics g, final Rectangle bounds, final boolean focus) {
            final Component shown = comboBox.getRenderer()
                    .getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);
            shown.setFont(comboBox.getFont());
            // Set after rendering because the renderer's own foreground does not follow whether
            // the box is enabled.
            shown.setForeground(comboBox.isEnabled() ? theme.text : theme.textFaint);
            currentValuePane.paintComponent(g, shown, comboBox, bounds.x, bounds.y, bounds.width, bounds.height,
                    false);
        }
    }
}
