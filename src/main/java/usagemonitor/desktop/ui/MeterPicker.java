package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import usagemonitor.core.MeterPrefs;
import usagemonitor.core.text.MeterWords;
import usagemonitor.desktop.ui.look.Gauge;
import usagemonitor.desktop.ui.look.LineIcon;
import usagemonitor.desktop.ui.look.Neon;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.view.MeterChoices;

/**
 * The meter picker, drawn as a popup card: one row per meter choice, an
 * optional swap-sides row, then a wrapped foot note.
 */
final class MeterPicker extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Client property holding the supplier that builds a component's picker. */
    private static final String KEY = "usagemonitor.meterPicker";

    /** Card width, padding, row height, heading height and foot wrap width and line height. */
    static final int W = TextSize.px(380), PAD = 18, ROW = TextSize.px(52), HEAD = TextSize.px(26),
            FOOT_W = TextSize.px(252), FOOT_LINE = TextSize.px(17);
    /** Baselines inside a row: ring centre, name and sub line. */
    private static final int MIDDLE = TextSize.px(17), NAME = TextSize.px(23), SUB = TextSize.px(41);

    static final Color FILL = new Color(0x05070D);
    /** Alpha of the faint text on a row that isn't offered. */
    static final double OFF = 0.55;

    private final transient Theme theme;
    private final Color accent;
    private final List<String> foot;
    private final String head;

    private MeterPicker(Theme theme, Color accent, MeterChoices choices,
            Consumer<MeterPrefs.Meter> choose, Consumer<String> tile, Runnable swap, Runnable close) {
        this.theme = theme;
        this.accent = accent;
        // Corners outside the rounded or octagon card stay transparent.
        setOpaque(false);
        // Rows are placed with explicit bounds, not a layout manager.
        setLayout(null);
        setName("meterPicker");
        head = choices.head();
        // head must be non-empty, because sentence() reads its first character.
        getAccessibleContext().setAccessibleName(sentence(head));

        int y = PAD + HEAD;
        for (var row : choices.rows()) {
            var b = row(row, choose, tile, close);
            // Rows are inset 6 px and made 4 px shorter than ROW, leaving a gap between rows.
            b.setBounds(6, y, W - 13, ROW - 4);
            add(b);
            y += ROW;
        }
        // attach always passes null for swap, so the gauge's picker never has this row.
        if (choices.swap() && swap != null) {
            var s = swapRow(swap, close);
            s.setBounds(6, y, W - 13, ROW - 4);
            add(s);
            y += ROW;
        }
        foot = wrap(choices.foot(), getFontMetrics(footFont()), FOOT_W);
        // The height must match paintComponent's foot layout, which starts below the rows plus
        // px(24) and adds one FOOT_LINE per wrapped line. A mismatch clips the foot or leaves
        // empty card.
        setPreferredSize(new Dimension(W, y + TextSize.px(12) + foot.size() * FOOT_LINE + PAD - 6));
    }

    /** Turns an upper-case label into sentence case. */
    static String sentence(String s) {
        // Needs a non-empty string, since an empty one throws StringIndexOutOfBoundsException.
        // "SMALL METER ON THIS CARD" becomes "Small meter on this card". Only the first character
        // keeps its case.
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * The one action here that isn't a choice, so it has no ring: a bare row
     * with the swap icon and its label.
     */
    private JComponent swapRow(Runnable swap, Runnable close) {
        JButton b = new JButton() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g0) {
                // This is a copy, so stroke and hints don't leak into the caller's Graphics.
                Graphics2D g = (Graphics2D) g0.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    if (getModel().isRollover() || isFocusOwner()) {
                        g.setColor(Theme.alpha(theme.text, 0.06));
                        g.fillRect(0, 0, getWidth(), getHeight());
                    }
                    new LineIcon(LineIcon.Kind.SWAP, 16, accent).paintIcon(this, g, PAD - 6, (getHeight() - 16) / 2);
                    g.setFont(font(16));
                    g.setColor(theme.text);
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString("Swap sides", PAD + 20, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                    if (isFocusOwner()) {
                        // Dashed ring shows keyboard focus.
                        g.setColor(Theme.alpha(accent, 0.8));
                        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                            10f, new float[] {2, 2}, 0));
                        g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
                    }
                } finally {
                    g.dispose();
                }
            }
        };
        b.setName("swapSides");
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        b.setBorder(BorderFactory.createEmptyBorder());
        b.getAccessibleContext().setAccessibleName("Swap sides");
        // The menu is hidden before swap runs.
        b.addActionListener(e -> { close.run(); swap.run(); });
        return b;
    }

    private Font footFont() {
        return font(12.5f);
    }

    private Font font(float size) {
        // Neon themes use the theme's own font; others the shared UI font.
        return theme.neon ? theme.text(Theme.MEDIUM, size) : Theme.font(Font.PLAIN, size);
    }

    /** Greedy word wrap to the given width. */
    static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The first word of a line is always kept, even when wider than the limit. Words are
            // never split, so a line can exceed width.
            if (!line.isEmpty() && fm.stringWidth(next) > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        // The last line is always added, so the result is never empty. Blank text still gives one
        // line and one FOOT_LINE of height.
        lines.add(line.toString());
        return lines;
    }

    private JComponent row(MeterChoices.Row choice,
            Consumer<MeterPrefs.Meter> choose, Consumer<String> tile, Runnable close) {
        JComponent row;
        if (choice.offered()) {
            row = new JButton() {
                private static final long serialVersionUID = 1L;
                @Override
                protected void paintComponent(Graphics g) {
                    paintRow((Graphics2D) g, this, choice,
                        getModel().isRollover() || isFocusOwner());
                }
            };
            ((JButton) row).setContentAreaFilled(false);
            ((JButton) row).setBorderPainted(false);
            ((JButton) row).setFocusPainted(false);
            row.setOpaque(false);
            ((JButton) row).setRolloverEnabled(true);
            row.setBorder(BorderFactory.createEmptyBorder());
            // For example "name, value, sub, selected". Parts that are null or empty are left out.
            row.getAccessibleContext().setAccessibleName(choice.name()
                + (choice.value() == null ? "" : ", " + choice.value())
                + (choice.sub().isEmpty() ? "" : ", " + choice.sub())
                + (choice.chosen() ? ", selected" : ""));
            ((JButton) row).addActionListener(e -> {
                // Closing comes first, so even the already chosen row dismisses the popup.
                close.run();
                // Picking the row that is already chosen changes nothing.
                if (choice.chosen())
                    return;
                // Tile rows go to the tile consumer only. With no tile consumer, picking a tile
                // row just closes the menu.
                if (choice.tile() == null)
                    choose.accept(choice.meter());
                else if (tile != null)
                    tile.accept(choice.tile());
            });

            // Names take the form "meterChoice:tile:<tile>", "meterChoice:<code>", or
            // "meterChoice:none" when the choice has no meter.
            row.setName("meterChoice:" + (choice.tile() != null ? "tile:" + choice.tile()
                : (choice.meter() == null ? "none" : choice.meter().code)));
        } else {
            // Rows that aren't offered are plain panels. They can't be clicked and fire no action.
            row = new JPanel(null) {
                private static final long serialVersionUID = 1L;
                @Override
                protected void paintComponent(Graphics g) {
                    paintRow((Graphics2D) g, this, choice, false);
                }
            };
            row.setOpaque(false);
            row.setName("meterChoiceOff");   // no click handler, no meter choice
            row.getAccessibleContext().setAccessibleName(choice.name() + ", not offered yet: "
                + choice.sub());
        }
        // Only rows that aren't offered get a tooltip. Null clears any earlier one.
        row.setToolTipText(choice.offered() ? null : choice.sub());
        return row;
    }

    private void paintRow(Graphics2D g0, JComponent row, MeterChoices.Row r, boolean hover) {
        Graphics2D g2 = (Graphics2D) g0.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // This shadows the card width W: here it is the row's own width.
            int W = row.getWidth();
            boolean off = !r.offered();
            if (r.chosen() || hover) {
                // A chosen row gets a stronger accent tint than the faint hover tint.
                g2.setColor(Theme.alpha(r.chosen() ? accent : theme.text, r.chosen() ? 0.13333333333333333 : 0.06));
                g2.fillRect(0, 0, W, row.getHeight());
            }
            Color dim = Theme.alpha(theme.textFaint, OFF);
            int dot = 20, lx = 38;
            // Without a sub line, the ring and name centre vertically in the row. The name
            // baseline below moves by the same offset as the ring.
            int rowMid = r.sub().isEmpty() ? row.getHeight() / 2 : MIDDLE;
            g2.setStroke(new BasicStroke(1.6f));
            g2.setColor(off ? dim : (r.chosen() ? accent : theme.textDim));
            g2.drawOval(dot - 7, rowMid - 7, 14, 14);
            if (r.chosen())
                g2.fillOval(dot - 4, rowMid - 4, 8, 8);

            g2.setFont(font(16));
            g2.setColor(off ? dim : theme.text);
            g2.drawString(r.name(), lx, NAME + rowMid - MIDDLE);
            if (r.value() != null) {
                FontMetrics fm = g2.getFontMetrics();
                g2.setColor(r.chosen() ? accent : theme.text);
                g2.drawString(r.value(), W - 12 - fm.stringWidth(r.value()), NAME);
            }
            g2.setFont(font(12.5f));
            g2.setColor(off ? dim : (theme.neon ? Theme.NEON_TEAL_DIM : theme.textDim));
            FontMetrics fm = g2.getFontMetrics();
            // Shorten the sub line to fit the row.
            g2.drawString(MeterWords.fit(r.sub(), fm::stringWidth,
                W - 12 - lx), lx, SUB);
            // Dashed ring shows keyboard focus.
            if (row.isFocusOwner()) {
                g2.setColor(Theme.alpha(accent, 0.8));
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10f, new float[] {2, 2}, 0));
                g2.drawRect(1, 1, W - 3, row.getHeight() - 3);
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // Inset one pixel so the outline is never clipped by the popup window.
            int W = getWidth() - 1, H = getHeight() - 1;
            if (theme.neon) {
                Path2D seal = Neon.octagon(0, 0, W, H, 12, 12);
                g2.setColor(FILL);
                g2.fill(seal);
                // A wide translucent stroke under the thin one gives the outline a glow.
                g2.setStroke(new BasicStroke(5f));
                g2.setColor(Theme.alpha(accent, 0.18823529411764706));
                g2.draw(seal);
                g2.setStroke(new BasicStroke(1.4f));
                g2.setColor(accent);
                g2.draw(seal);
            } else {
                // Color(int) ignores the alpha bits, so this lays an opaque base under a possibly
                // translucent card colour. What sits behind the popup doesn't show through.
                g2.setColor(new Color(theme.backgroundTop.getRGB()));
                g2.fillRoundRect(0, 0, W, H, 14, 14);
                g2.setColor(theme.card);
                g2.fillRoundRect(0, 0, W, H, 14, 14);
                g2.setColor(theme.cardEdge);
                g2.drawRoundRect(0, 0, W, H, 14, 14);
            }

            g2.setFont(font(12.5f).deriveFont(
                    Map.of(TextAttribute.TRACKING, theme.neon ? 0.16f : 0.06f)));
            g2.setColor(theme.neon ? Theme.NEON_TEAL : theme.textDim);
            g2.drawString(head, PAD, PAD + TextSize.px(13));

            // The foot sits below the LAST row, however tall the list grows.
            int lineY = PAD + HEAD + getComponentCount() * ROW;
            g2.setColor(new Color(255, 255, 255, 30));
            g2.drawLine(PAD, lineY + 4, W - PAD, lineY + 4);
            g2.setFont(footFont());
            g2.setColor(theme.textDim);
            int y = lineY + TextSize.px(24);
            for (var l : foot) {
                g2.drawString(l, PAD, y);
                y += FOOT_LINE;
            }
        } finally {
            g2.dispose();
        }
    }

    /** The foot note, wrapped to lines. */
    List<String> foot() {
        return foot;
    }

    /** Opens the picker from the gauge by click or Enter/Space. */
    static void attach(Gauge gauge, Theme theme, Color accent,
            Supplier<MeterChoices> choices, Consumer<MeterPrefs.Meter> choose) {
        gauge.chooser();
        clicks(gauge, opener(gauge, theme, accent, choices, choose, null, null));
    }

    /** Opens the picker from a small meter, without tile rows. */
    static void attachSmall(JComponent small, Theme theme, Color accent,
            Supplier<MeterChoices> choices, Consumer<MeterPrefs.Meter> choose, Runnable swap) {
        attachSmall(small, theme, accent, choices, choose, null, swap);
    }

    /**
     * One popup for both kinds of button. A JButton fires from the keyboard by
     * itself; a JPanel doesn't, so Enter/Space are added where there is no
     * action to fire.
     */
    static void attachSmall(JComponent small, Theme theme, Color accent,
            Supplier<MeterChoices> choices, Consumer<MeterPrefs.Meter> choose, Consumer<String> tile, Runnable swap) {
        Runnable open = opener(small, theme, accent, choices, choose, tile, swap);
        if (small instanceof JButton b) {
            b.addActionListener(e -> open.run());
        } else {
            // Without focus, the key listener added by clicks() never receives Enter or Space.
            small.setFocusable(true);
            small.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            clicks(small, open);
        }
        small.setToolTipText(MeterPicker.sentence("SMALL METER ON THIS CARD"));
    }

    private static Runnable opener(JComponent anchor, Theme theme, Color accent,
            Supplier<MeterChoices> choices, Consumer<MeterPrefs.Meter> choose, Consumer<String> tile, Runnable swap) {
        JPopupMenu[] open = new JPopupMenu[1];
        // A row closes its own menu before it acts, so the Runnable has to exist
        // before the picker that calls it — resolved late, through the array.
        Runnable close = () -> { if (open[0] != null) open[0].setVisible(false); };
        // A null accent falls back to the theme's violet.
        Supplier<MeterPicker> make = () ->
            new MeterPicker(theme, accent == null ? theme.violet : accent, choices.get(), choose, tile, swap, close);
        // Lets of() build a picker for this component.
        anchor.putClientProperty(KEY, make);
        return () -> {
            // JPopupMenu.show needs its invoker on screen. An anchor that isn't showing gets no
            // popup.
            if (!anchor.isShowing())
                return;
            JPopupMenu menu = new JPopupMenu();
            menu.setName("meterPickerPopup");
            // Transparent popup; the picker paints its own card.
            menu.setOpaque(false);
            menu.setBorder(BorderFactory.createEmptyBorder());
            menu.setBackground(new Color(0, 0, 0, 0));
            menu.setLayout(new BorderLayout());
            MeterPicker picker = make.get();
            menu.add(picker, BorderLayout.CENTER);
            // Set before show, so a row's close hides this menu. Each open builds a new menu and
            // picker, so choices are read afresh every time.
            open[0] = menu;

            // Just below the component, horizontally placed by place().
            menu.show(anchor, place(anchor), anchor.getHeight() - 6);
            // Put the keyboard inside the picker too.
            Component first = picker.getComponentCount() == 0 ? null : picker.getComponent(0);
            if (first != null)
                first.requestFocusInWindow();
        };
    }

    /**
     * The popup's x offset relative to the anchor, kept inside the root pane.
     */
    static int place(JComponent anchor) {
        Container root = SwingUtilities.getRootPane(anchor);
        // With no root pane there is nothing to clamp against, so the default 30 px offset is
        // used.
        if (root == null)
            return 30;
        // Measured in root-pane coordinates, since the anchor may sit inside
        // another panel.
        Point at = SwingUtilities.convertPoint(anchor, 0, 0, root);
        // Say W is 380, the root is 900 wide and the anchor sits at x 500. min(530, 506) is 506,
        // max(4, 506) is 506, so the offset is 6. The card stays 14 px inside the right edge and
        // at least 4 px from the left.
        return Math.max(4, Math.min(at.x + 30, root.getWidth() - MeterPicker.W - 14)) - at.x;
    }

    /** A new picker for a component set up by attach or attachSmall, or null. */
    static JComponent of(JComponent anchor) {
        // Null when the anchor was never attached. Otherwise each call builds a new picker that
        // closes the anchor's current popup.
        return anchor.getClientProperty(KEY) instanceof Supplier<?> s
            ? (JComponent) s.get() : null;
    }

    private static void clicks(JComponent target, Runnable show) {
        target.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Focus moves to the target first, so it repaints with focus when the popup
                // closes.
                target.requestFocusInWindow();
                show.run();
            }
        });
        // Enter and Space open it from the keyboard.
        target.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                    show.run();
                    // Consumed so the same key press isn't handled again further along.
                    e.consume();
                }
            }
        });
        // Repaint when focus arrives and when it leaves.
        target.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                target.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                target.repaint();
            }
        });
    }
}
