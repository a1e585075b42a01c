package usagemonitor.desktop.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import usagemonitor.desktop.scripts.StartCheck;
import usagemonitor.desktop.ui.look.DarkStyle;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.SeeThrough;
import usagemonitor.desktop.ui.look.Theme;

/**
 * The panel that asks before a script is run automatically: it shows the program,
 * arguments and folder, any fields that were not compared, and a "don't ask again"
 * tick. Drawn in Stintmon's own style, not the operating system's.
 */
final class StartConfirm extends JPanel {
    /** What the user chose to run with; cancelling is reported as {@code null} instead. */
    record Answer(boolean noAsk) { }

    private static final long serialVersionUID = 1L;

    /** Fixed panel width. */
    static final int W = 620;
    static final int PAD = 28;
    /** Accent for the panel edge, the Run button and the tick. */
    static final Color ORANGE = new Color(0xFF7A1A);
    /** Faint white outline of the field box. */
    static final Color EDGE = new Color(255, 255, 255, 48);

    private final transient Theme theme;

    /**
     * @param shown what to show
     * @param onAnswer given {@code null} when cancelled, which escape, the close
     *             mark and Cancel all are; otherwise what the user ticked
     */
    StartConfirm(Theme theme, StartCheck.Shown shown, Consumer<Answer> onAnswer) {
        this.theme = theme;
        setName("startConfirm");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Padding inside the painted outline.
        setBorder(BorderFactory.createEmptyBorder(22, 32, 24, PAD));

        // The title, with the close mark at its right.
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(label("Run this automatically?", "startTitle", theme.text(Font.BOLD, 21), theme.text),
                BorderLayout.CENTER);
        // The close mark cancels.
        top.add(close(theme, () -> onAnswer.accept(null)), BorderLayout.EAST);
        add(left(top));
        add(Box.createVerticalStrut(14));

        add(left(label("Stintmon will run:", "startLead", theme.text(Font.PLAIN, 14), theme.textDim)));

        // Optional amber notice, shown only when there is one.
        if (!shown.line().isEmpty()) {
            add(Box.createVerticalStrut(10));
            add(left(wrapped(shown.line(), "startChangedLine",
                    theme.text(Font.PLAIN, 14), theme.amber)));
        }
        add(Box.createVerticalStrut(12));

        // Program, arguments and folder in an outlined box, values in monospace.
        // The box takes its height from its rows, so a wrapping value makes it taller.
        JPanel box = box(EDGE);
        box.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
        line(theme, box, 0, 10, "Program:",   "startProgram",   shown.program());
        line(theme, box, 1, 10, "Arguments:", "startArguments", shown.arguments());
        line(theme, box, 2, 10, "Folder:",    "startFolder",    shown.folder());
        add(left(box));

        add(left(notCompared(theme, shown, "startNotCompared")));
        add(Box.createVerticalStrut(14));

        add(left(wrapped(
                "It runs with your Windows account's permissions each time Stintmon "
                        + "starts. Stintmon doesn't review programs you add, and you're "
                        + "responsible for what they do.", "startTail",
                theme.text(Font.PLAIN, 14), theme.textDim)));
        add(Box.createVerticalStrut(12));

        JCheckBox noAsk = tick(theme, "Don't ask again for this script", "startNoAsk",
                theme.text(Font.PLAIN, 14));
        add(left(noAsk));
        add(Box.createVerticalStrut(10));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        JButton run = new RunButton("Run automatically", theme);
        run.setName("startRun");
        // The tick is read when Run is pressed, not when it is clicked.
        run.addActionListener(e -> onAnswer.accept(new Answer(noAsk.isSelected())));
        JButton cancel = Ghost.style(new JButton("Cancel"), theme);
        cancel.setName("startCancel");
        cancel.setForeground(theme.text);
        cancel.setFont(theme.text(Font.PLAIN, 14));
        cancel.addActionListener(e -> onAnswer.accept(null));
        buttons.add(run);
        buttons.add(Box.createHorizontalStrut(14));
        buttons.add(cancel);
        add(left(buttons));

        // Escape anywhere in the window cancels.
        onEscape(this, () -> onAnswer.accept(null));
    }

    /** Escape anywhere in the panel's window is the way out. */
    static void onEscape(JComponent panel, Runnable cancel) {
        // The key binding is made in the focused window's map, so Escape works whatever has the
        // focus, as long as it is in this window.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        panel.getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) { cancel.run(); }
        });
    }

    static JButton close(Theme theme, Runnable press) {
        JButton close = new JButton(new CloseIcon(theme));
        close.setName("startClose");
        close.setContentAreaFilled(false);
        close.setBorderPainted(false);
        close.setFocusPainted(false);
        close.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        close.setToolTipText("Cancel");
        close.getAccessibleContext().setAccessibleName("Cancel");
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        close.addActionListener(e -> press.run());
        return close;
    }

    /** A checkbox with a drawn box and tick instead of the look and feel's own. */
    static JCheckBox tick(Theme theme, String text, String name, Font font) {
        JCheckBox box = new JCheckBox(text, false);
        box.setName(name);
        box.setOpaque(false);
        box.setForeground(theme.text);
        box.setFont(font);
        box.setFocusPainted(false);
        // Each TickBox has a fixed state, so the unticked and ticked looks are two separate icons
        // and Swing picks one by selection.
        box.setIcon(new TickBox(theme, false));
        box.setSelectedIcon(new TickBox(theme, true));
        box.setIconTextGap(14);
        return box;
    }

    /** A dark filled panel with a one-pixel outline in the given colour. */
    static JPanel box(Color line) {
        JPanel box = new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setColor(new Color(6, 8, 13, 240));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.setColor(line);
                    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                } finally {
                    g2.dispose();
                }
            }
        };
        box.setOpaque(false);
        return box;
    }

    /** The fields that were not compared, one per line in amber; hidden when there are none. */
    static JTextArea notCompared(Theme theme, StartCheck.Shown shown, String name) {
        JTextArea notCompared = wrapped(String.join("\n", shown.notCompared()), name,
                theme.text(Font.PLAIN, 13), theme.amber);
        notCompared.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // The area is still built when the list is empty, from an empty join. It is hidden so that
        // BoxLayout gives it no space.
        notCompared.setVisible(!shown.notCompared().isEmpty());
        return notCompared;
    }

    /**
     * One of the box's rows: a teal label and, beside it, the value in a wrapping,
     * read-only text area, so that a long value wraps rather than being cut off.
     */
    static JTextArea line(Theme theme, JPanel box, int row, int gap, String label,
            String name, String value) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        // Only rows after the first get the gap above them, so the box's own padding alone sets
        // the space above row 0. The 18 px on the right separates the label from the value.
        c.insets = new Insets(row == 0 ? 0 : gap, 0, 0, 18);
        c.gridx = 0;
        box.add(label(label, name + "Label", theme.text(Font.BOLD, 14), Theme.NEON_TEAL), c);

        JTextArea field = still(value);
        field.setName(name);
        // The value is read-only but stays focusable, so it can be selected and copied.
        field.setEditable(false);
        field.setOpaque(false);
        field.setLineWrap(true);
        field.setWrapStyleWord(false); // a path or a class name has no spaces
                                       // where the line could break
        field.setFont(Theme.mono(14));
        field.setForeground(theme.text);
        field.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
        // The label is not linked to the field, so the accessible name carries both the label and
        // the value.
        field.getAccessibleContext().setAccessibleName(label + " " + value);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(row == 0 ? 0 : gap, 0, 0, 0);
        box.add(field, c);
        return field;
    }

    /** A text area that never scrolls itself, for instance to follow the caret. */
    private static JTextArea still(String text) {
        return new JTextArea(text) {
            private static final long serialVersionUID = 1L;
            @Override public void scrollRectToVisible(Rectangle rectangle) { }
        };
    }

    /** A label with its component name, font and colour set. */
    static JLabel label(String text, String name, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setName(name);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }

    /** Read-only prose that wraps at word boundaries. */
    static JTextArea wrapped(String text, String name, Font font, Color color) {
        JTextArea area = still(text);
        area.setName(name);
        area.setEditable(false);
        // Prose is taken out of the focus order, so Tab moves between the value fields, the tick
        // and the buttons.
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(font);
        area.setForeground(color);
        // No inset around the text.
        area.setBorder(BorderFactory.createEmptyBorder());
        return area;
    }

    static <T extends JComponent> T left(T component) {
        // BoxLayout on the Y axis lines children up by their alignmentX. Every child goes through
        // here, so they all share the left edge. A child left at another alignment would shift the
        // others.
        component.setAlignmentX(LEFT_ALIGNMENT);
        return component;
    }

    @Override
    public Dimension getPreferredSize() {
        // The preferred height depends on the width, because the text areas wrap. A text area only
        // knows its wrapped height once it has been laid out at a real width, so the panel is
        // sized at W, laid out, and measured again. This repeats until the height stops changing,
        // at most four times, so it always ends.
        int height = super.getPreferredSize().height;
        for (int pass = 0; pass < 4; pass++) {
            setSize(W, height);
            layoutTree(this);      // lay out at this width, so the texts are at theirs
            // Without this, the text areas would keep the preferred sizes cached during the first
            // measurement, and the next pass would return the same height.
            invalidateTree(this);  // and forget the sizes those texts stopped them at
            int next = super.getPreferredSize().height;
            if (next == height) {
                break;
            }
            height = next;
        }
        return new Dimension(W, height);
    }

    /** Invalidates every component in the tree, so cached preferred sizes are recomputed. */
    static void invalidateTree(Container c) {
        c.invalidate();
        for (Component comp : c.getComponents()) {
            if (comp instanceof Container child) {
                invalidateTree(child);
            }
        }
    }

    /** Lays out every container in the tree at its current size. */
    static void layoutTree(Container c) {
        c.doLayout();
        for (Component comp : c.getComponents()) {
            if (comp instanceof Container child) {
                layoutTree(child);
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        paintPanel(g, getWidth(), getHeight());
    }

    /** Paints the panel's face: a dark octagon with a glowing orange edge. */
    static void paintPanel(Graphics g, int w, int h) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // ex and ey are the last pixel, so the outline stays inside the component. Each corner
            // is cut 18 px along both edges. At W = 620, the top edge runs from 18 to 601.
            int x = 0, y = 0, ex = w - 1, ey = h - 1, r = 18;
            Path2D.Double shape = new Path2D.Double();
            // Every corner cut off at 45 degrees
            shape.moveTo(x + r, y);
            shape.lineTo(ex - r, y);
            shape.lineTo(ex, y + r);
            shape.lineTo(ex, ey - r);
            shape.lineTo(ex - r, ey);
            shape.lineTo(x + r, ey);
            shape.lineTo(x, ey - r);
            shape.lineTo(x, y + r);
            shape.closePath();
            g2.setColor(new Color(11, 14, 20, 246));
            g2.fill(shape);
            g2.setColor(Theme.alpha(ORANGE, 0.25));
            // The wide, faint stroke is drawn first and acts as the glow. The 1.8 px line is then
            // drawn over its centre.
            g2.setStroke(new BasicStroke(5));
            g2.draw(shape);
            g2.setColor(ORANGE);
            g2.setStroke(new BasicStroke(1.8f));
            g2.draw(shape);
        } finally {
            g2.dispose();
        }
    }

    /**
     * The Cancel mark. The dialog is undecorated, so there is no title bar to carry
     * it and it sits in the panel itself.
     */
    private static final class CloseIcon implements Icon {
        private final Theme t;
        CloseIcon(Theme t) { this.t = t; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(t.text);
                g2.setStroke(new BasicStroke(2.0f));
                g2.drawLine(x + 3, y + 3, x + 19, y + 19);
                g2.drawLine(x + 19, y + 3, x + 3, y + 19);
                // Focus ring around the whole button
                if (c.hasFocus()) {
                    // The ring is drawn in the button's coordinates rather than at the icon's x
                    // and y, so it surrounds the whole button, including its 4 px border.
                    DarkStyle.ring(g2, t, 0, 0, c.getWidth(), c.getHeight(), 8);
                }
            } finally { g2.dispose(); }
        }
        @Override public int getIconWidth() { return 22; }
        @Override public int getIconHeight() { return 22; }
    }

    /** The drawn checkbox square: orange with a focus ring when focused, with a tick when selected. */
    private static final class TickBox implements Icon {
        private final Theme t;
        private final boolean ticked;
        TickBox(Theme t, boolean ticked) { this.t = t; this.ticked = ticked; }
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(c.hasFocus() ? ORANGE : t.textDim);
                g2.setStroke(new BasicStroke(1.5f));
                // The 20 px square is offset by 1 so the 1.5 px stroke stays inside the 23 px
                // icon.
                g2.drawRect(x + 1, y + 1, 20, 20);
                if (c.hasFocus()) {
                    DarkStyle.ring(g2, t, x + 2.5, y + 2.5, 17, 17, 2);
                }
                if (ticked) {
                    g2.setColor(ORANGE);
                    g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    g2.drawPolyline(new int[]{x + 6, x + 10, x + 17}, new int[]{y + 11, y + 16, y + 6}, 3);
                }
            } finally { g2.dispose(); }
        }
        @Override public int getIconWidth() { return 23; }
        @Override public int getIconHeight() { return 23; }
    }

    /** The orange-outlined, pill-shaped Run button. */
    static final class RunButton extends JButton {
        private static final long serialVersionUID = 1L;
        private final transient Theme t;

        RunButton(String text, Theme t) {
            super(text);
            this.t = t;
            // If Run could become the default button, Enter would run the script. Together with
            // the null default button in dialog(), Enter does nothing.
            setDefaultCapable(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setForeground(ORANGE);
            setFont(t.text(Font.PLAIN, 15));
            setBorder(BorderFactory.createEmptyBorder(9, 20, 9, 20));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * The whole paint, including the fill, the outline, the text and the ring, is drawn
         * through one 38% alpha composite, so a disabled button fades evenly.
         */
        @Override public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (!isEnabled()) {
                    g2.setComposite(AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER, 0.38f));
                }
                super.paint(g2);
            } finally { g2.dispose(); }
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // An arc equal to the shape's height makes the ends full semicircles. For example,
                // a height of 38 gives a shape 36 high and an arc of 36.
                double arc = getHeight() - 2;
                RoundRectangle2D.Double shape = new RoundRectangle2D.Double(
                        1, 1, getWidth() - 2, getHeight() - 2, arc, arc);
                // Translucent orange fill, stronger on hover
                g2.setColor(new Color(255, 0x7A, 0x1A,
                        getModel().isRollover() ? 85 : 56));
                g2.fill(shape);
                g2.setColor(ORANGE);
                g2.setStroke(new BasicStroke(1.4f));
                g2.draw(shape);
                // Focus ring following the button's rounded shape
                if (hasFocus()) {
                    DarkStyle.ring(g2, t, 0, 0, getWidth(), getHeight(),
                            getHeight() - 2);
                }
            } finally { g2.dispose(); }
            // When enabled, the look and feel draws the text. When disabled, the look and feel
            // would use its own disabled text colour, so the text is drawn below instead.
            if (isEnabled()) {
                super.paintComponent(g);
                return;
            }
            // Disabled: the text is drawn here in the normal foreground, centred;
            // paint() fades the whole button.
            g.setFont(getFont());
            g.setColor(getForeground());
            FontMetrics fm = getFontMetrics(getFont());
            if (g instanceof Graphics2D text2d) {
                text2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            // The text is centred horizontally, and its baseline is placed so the line box is
            // centred vertically. For example, with a height of 38, a font height of 20 and an
            // ascent of 16, the baseline is at 9 + 16 = 25.
            g.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                    (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        }
    }

    /**
     * Shows the question in a modal dialog over the window that holds
     * {@code window}, and waits for the answer.
     *
     * @param window a component in the owning window, or {@code null}
     * @return what was ticked, or {@code null} if cancelled
     */
    static Answer ask(Component window, Theme theme, StartCheck.Shown shown) {
        Window w = window == null ? null : SwingUtilities.getWindowAncestor(window);
        // A one-slot array lets the lambda store the answer. The dialog is modal, so dialog()
        // returns only after the panel has answered and closed it. If the dialog goes away without
        // an answer, the slot stays null, which reads as cancelled.
        Answer[] answer = new Answer[1];
        dialog(w, theme, "Run this automatically?",
                w != null && w.isShowing() ? w.getBounds() : null,
                close -> new StartConfirm(theme, shown, a -> {
                    answer[0] = a;
                    close.run();
                }));
        return answer[0];
    }

    static void dialog(Window owner, Theme theme, String title, Rectangle in,
            Function<Runnable, JPanel> body) {
        // APPLICATION_MODAL blocks input to every other window of the application until the dialog
        // is disposed.
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setUndecorated(true);
        // A translucent background is allowed only on an undecorated window, so setUndecorated
        // must come first. The transparent window lets the cut corners and the scrim show what is
        // behind.
        dialog.setBackground(new Color(0, 0, 0, 0));
        // The panel is given dispose as its close action. Disposing is what lets the modal
        // setVisible call below return.
        JPanel panel = body.apply(dialog::dispose);
        dialog.setContentPane(content(panel));
        DarkStyle.apply(dialog.getRootPane(), theme);
        // Transparent again once the style has been applied
        dialog.setBackground(new Color(0, 0, 0, 0));
        if (in != null) {
            dialog.setBounds(in);
        } else {
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        // No default button, so Enter runs nothing.
        dialog.getRootPane().setDefaultButton(null);
        // Start with the focus on Cancel.
        SwingUtilities.invokeLater(() -> {
            Component named = Lookup.named(panel, "startCancel");
            if (named != null) {
                named.requestFocusInWindow();
            }
        });
        // Modal: returns once an answer has been given.
        dialog.setVisible(true);
    }

    /** Finds a component by name anywhere under {@code root}. */
    private static final class Lookup {
        /**
         * The search is depth-first and returns the first component with that name. Names are
         * expected to be unique under root. A null result means nothing matched.
         */
        static Component named(Container root, String name) {
            for (Component c : root.getComponents()) {
                if (name.equals(c.getName())) {
                    return c;
                }
                if (c instanceof Container child) {
                    Component hit = named(child, name);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
            return null;
        }
    }

    static JPanel content(JPanel panel) {
        JPanel wrap = new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                // A half-transparent dark scrim over what is behind the panel.
                g.setColor(new Color(0, 0, 0, 128));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        wrap.setOpaque(false);
        // GridBagLayout, given one component with default constraints, keeps the panel at its
        // preferred size and centres it in the dialog.
        wrap.add(panel);
        SeeThrough.greyText(wrap);
        return wrap;
    }

}
