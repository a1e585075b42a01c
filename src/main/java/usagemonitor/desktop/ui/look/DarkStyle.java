package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import usagemonitor.core.Appearance;

/**
 * The app's skin for what Swing builds itself: the default colours of every
 * component, the option panes and file choosers, and the keyboard focus ring.
 *
 * <p>Only colours, borders and fonts that still come from the look and feel
 * are replaced, so what a panel set itself stays as it is. A styled root pane
 * carries {@value #DONE} and is not styled twice.
 */
public final class DarkStyle {
    private DarkStyle() {
    }

    /** The client property on a root pane once it is styled. */
    private static final String DONE = "darkStyle.done";

    private static volatile Theme current = Theme.forLook(Appearance.DEFAULT.look);

    /** The palette the app is in now. */
    public static Theme current() {
        return current;
    }

    /** Re-points the palette; what is built from now on paints from it. */
    public static void setCurrent(final Theme theme) {
        current = theme;
    }

    /** Makes {@code theme} current and the default of every component built from now on. */
    public static void install(final Theme theme) {
        setCurrent(theme);
        final Color surface = theme.backgroundTop;
        final Color field = field(theme);
        for (final String key : new String[] {"Panel", "OptionPane", "Viewport", "ScrollPane", "CheckBox",
                "RadioButton", "Button", "ToggleButton", "PopupMenu", "MenuItem", "TabbedPane", "ToolBar"}) {
            UIManager.put(key + ".background", new ColorUIResource(surface));
            UIManager.put(key + ".foreground", new ColorUIResource(theme.text));
        }
        for (final String key : new String[] {"TextField", "FormattedTextField", "PasswordField", "TextArea",
                "List", "Table", "ComboBox", "Spinner"}) {
            UIManager.put(key + ".background", new ColorUIResource(field));
            UIManager.put(key + ".foreground", new ColorUIResource(theme.text));
            UIManager.put(key + ".selectionBackground", new ColorUIResource(theme.mainFill(false)));
            UIManager.put(key + ".selectionForeground", new ColorUIResource(Color.WHITE));
            UIManager.put(key + ".caretForeground", new ColorUIResource(theme.text));
        }
        UIManager.put("Label.foreground", new ColorUIResource(theme.text));
        UIManager.put("OptionPane.messageForeground", new ColorUIResource(theme.text));
        UIManager.put("ComboBox.disabledForeground", new ColorUIResource(theme.textFaint));
        UIManager.put("TableHeader.background", new ColorUIResource(surface));
        UIManager.put("TableHeader.foreground", new ColorUIResource(theme.textDim));
        UIManager.put("ToolTip.background", new ColorUIResource(field));
        UIManager.put("ToolTip.foreground", new ColorUIResource(theme.text));
        UIManager.put("ToolTip.border", new BorderUIResource.LineBorderUIResource(opaque(theme.cardEdge, field)));
        UIManager.put("TitledBorder.titleColor", new ColorUIResource(theme.textDim));
    }

    /**
     * Dresses {@code c} and everything in it in the look of {@code theme}; a
     * root pane is stamped {@value #DONE}, and one already stamped is left alone.
     */
    public static <T extends JComponent> T apply(final T c, final Theme theme) {
        if (c instanceof JRootPane root && Boolean.TRUE.equals(root.getClientProperty(DONE))) {
            return c;
        }
        dress(c, theme);
        if (c instanceof JRootPane root) {
            root.putClientProperty(DONE, Boolean.TRUE);
        }
        return c;
    }

    private static void dress(final Component c, final Theme theme) {
        final boolean input = c instanceof JTextComponent || c instanceof JList || c instanceof JTable
                || c instanceof JComboBox;
        if (c.getBackground() == null || c.getBackground() instanceof UIResource) {
            c.setBackground(input ? field(theme) : theme.backgroundTop);
        }
        if (c.getForeground() == null || c.getForeground() instanceof UIResource) {
            c.setForeground(theme.text);
        }
        if (c instanceof JLabel label && label.getFont() instanceof UIResource) {
            label.setFont(Theme.font(Font.PLAIN, 13f));
        }
        if (c instanceof JButton button && button.getBorder() instanceof UIResource) {
            Ghost.style(button, theme);
        }
        if (c instanceof JTextComponent text) {
            text.setCaretColor(theme.text);
            text.setSelectionColor(theme.mainFill(false));
            text.setSelectedTextColor(Color.WHITE);
            if (text.getBorder() instanceof UIResource && text.isEditable()) {
                text.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(opaque(theme.cardEdge, field(theme))),
                        BorderFactory.createEmptyBorder(3, 5, 3, 5)));
            }
        }
        if (c instanceof JList<?> list) {
            list.setSelectionBackground(theme.mainFill(false));
            list.setSelectionForeground(Color.WHITE);
        }
        if (c instanceof JTable table) {
            table.setSelectionBackground(theme.mainFill(false));
            table.setSelectionForeground(Color.WHITE);
            table.setGridColor(opaque(theme.track, field(theme)));
            if (table.getTableHeader() != null) {
                dress(table.getTableHeader(), theme);
            }
        }
        if (c instanceof JScrollBar bar) {
            ThinScrollBar.apply(bar, theme);
            return;
        }
        // A combo box draws its own parts
        if (c instanceof Container box && !(c instanceof JComboBox)) {
            for (final Component child : box.getComponents()) {
                dress(child, theme);
            }
        }
    }

    /** A file chooser that opens in the look of {@code theme}, at {@code start} (null: the default folder). */
    public static JFileChooser chooser(final File start, final Theme theme) {
        return new JFileChooser(start) {
            private static final long serialVersionUID = 1L;

            @Override
            protected JDialog createDialog(final Component parent) {
                final JDialog dialog = super.createDialog(parent);
                apply(dialog.getRootPane(), theme);
                return dialog;
            }
        };
    }

    /** The keyboard focus ring: a violet line just inside the given rounded rectangle. */
    public static void ring(final Graphics2D g, final Theme theme, final double x, final double y,
                            final double w, final double h, final double arc) {
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Theme.alpha(theme.violet, 0.9));
            g2.setStroke(new BasicStroke(1.5f));
            g2.draw(new RoundRectangle2D.Double(x + 0.75, y + 0.75, w - 1.5, h - 1.5, arc, arc));
        } finally {
            g2.dispose();
        }
    }

    /** The fill of a field or list: the card's colour, opaque. */
    static Color field(final Theme theme) {
        return new Color(theme.card.getRGB() & 0xFFFFFF);
    }

    /** {@code c} laid over {@code under}, as one opaque colour. */
    static Color opaque(final Color c, final Color under) {
        final double a = c.getAlpha() / 255.0;
        return new Color((int) Math.round(c.getRed() * a + under.getRed() * (1 - a)),
                (int) Math.round(c.getGreen() * a + under.getGreen() * (1 - a)),
                (int) Math.round(c.getBlue() * a + under.getBlue() * (1 - a)));
    }
}
