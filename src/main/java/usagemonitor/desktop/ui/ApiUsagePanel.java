package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import usagemonitor.desktop.providers.ProviderTile;
import usagemonitor.desktop.ui.look.GlassCard;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapLabel;
import usagemonitor.desktop.ui.look.WrapRow;

/**
 * The "API usage" card: one row of provider tiles, shown only when there is at
 * least one tile. Hidden entirely otherwise.
 */
final class ApiUsagePanel {

    static final String TITLE = "API usage";
    static final String ESTIMATE = "Local / subscription estimate";
    private static final int GAP = 24;

    private ApiUsagePanel() {
    }

    /** The card, or null when there is nothing to show. */
    static GlassCard of(Theme theme, List<ProviderTile> tiles) {
        // The one-argument form passes a budget function that always returns null, so no tile gets
        // a budget line.
        return of(theme, tiles, t -> null);
    }

    /**
     * Same, but each tile may carry a budget line of its own; null means none.
     */
    static GlassCard of(Theme theme, List<ProviderTile> tiles,
            Function<ProviderTile, String> balance) {
        // An empty list gives null, not an empty card, so callers must check for null before
        // adding the result.
        if (tiles.isEmpty()) {
            return null;
        }
        GlassCard card = new GlassCard(theme, new BorderLayout(0, 10), 16);
        card.setName("apiUsage");
        JLabel head = label("API usage", theme.text, Font.BOLD, 16);
        // Named so the tests can find the title.
        head.setName("apiUsageTitle");
        if (theme.neon) {
            // Only the neon theme swaps in the display face. It keeps the same bold 16 so the
            // header's size does not change.
            head.setFont(theme.display(Font.BOLD, 16));
        }
        card.add(head, BorderLayout.NORTH);

        // Wrap instead of clip.
        JPanel row = new JPanel(new WrapRow(14));
        row.setOpaque(false);
        for (ProviderTile tile : tiles) {
            JPanel cell = new Words();
            JLabel use = PlainText.of(label(tile.provider().label, theme.text, Font.BOLD, 14));
            use.setName("apiTile:" + tile.provider().name());
            cell.add(use);
            cell.add(Box.createVerticalStrut(2));
            JLabel text = line(tile.text(), theme);
            text.setName("apiTileText:" + tile.provider().name());
            cell.add(text);
            String budget = balance.apply(tile);
            if (budget != null) {
                JLabel spend = line(budget, theme);
                spend.setName("apiTileBudget:" + tile.provider().name());
                cell.add(spend);
            }
            // A screen reader speaks the tile as one: name, text and budget.
            cell.getAccessibleContext().setAccessibleName(tile.provider().label
                    + ": " + tile.text() + (budget == null ? "" : " " + budget));
            // A strut goes in only before the second and later cells, so the first cell has no gap
            // in front of it. The strut is its own child of the row.
            if (row.getComponentCount() > 0) {
                row.add(Box.createHorizontalStrut(GAP));
            }
            row.add(cell);
        }
        card.add(row, BorderLayout.CENTER);
        return card;
    }

    /**
     * The note that the provider figures are local estimates.
     *
     * <p>Null when there is no provider row to attribute the figures in.
     */
    static JLabel estimateLabel(Theme theme, List<ProviderTile> tiles) {
        if (tiles.isEmpty()) {
            return null;
        }
        // This follows the card's rule on an empty list, so the note never shows without a
        // provider row.
        JLabel note = label(ESTIMATE, theme.textDim, Font.BOLD, 12.5f);
        // Named so tests can find it.
        note.setName("estimateLabel");
        return note;
    }

    private static JLabel label(String text, Color colour, int weight, float size) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(weight, size));
        l.setForeground(colour);
        return l;
    }

    /** One small muted line. */
    private static JLabel line(String text, Theme theme) {
        JLabel l = PlainText.of(new WrapLabel(text));
        l.setFont(Theme.font(Font.PLAIN, 12.5f));
        l.setForeground(theme.textDim);
        return l;
    }

    /**
     * A vertical column of labels that {@link WrapRow} wraps as one item.
     *
     * <p>Its preferred width is the widest maximum width of its labels, so the
     * row lays the column out at the width its labels will take.
     */
    private static final class Words extends JPanel {
        private static final long serialVersionUID = 1L;

        Words() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            int width = 0;
            // Only JLabels count. Struts and other children add nothing, and a cell with no labels
            // asks for width 0.
            for (Component c : getComponents()) {
                if (c instanceof JLabel) {
                    width = Math.max(width, c.getMaximumSize().width);
                }
            }
            // The height stays whatever BoxLayout wants for the stacked labels.
            return new Dimension(width, super.getPreferredSize().height);
        }
    }
}
