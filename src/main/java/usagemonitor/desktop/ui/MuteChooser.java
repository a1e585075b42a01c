/*
 * Builds a popup sheet where the user picks what to mute for one alert entry (a scope) and for how
 * long (a length), then hands the pair to a callback. open wraps the chooser in a JPopupMenu,
 * keeps a button trigger selected while the sheet is shown, and places the sheet under that
 * trigger. Inside, two EnumMaps tie each enum value to its radio button, and picked reads the
 * selection back from them. fit runs on every scope click and once after the defaults are set; it
 * disables the always length whenever AlertBook.allowed refuses it for the chosen scope. The Mute
 * button checks allowed again before calling onMute and closes the sheet either way.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Path2D;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import usagemonitor.android.logic.AlertBook;
import usagemonitor.android.logic.AlertWords;
import usagemonitor.desktop.ui.look.ChoiceRing;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.WrapLabel;

/**
 * The small "Don't alert me about this" chooser: what to mute for an alert, and for how long.
 */
final class MuteChooser extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Fixed width of the chooser sheet. */
    static final int W = TextSize.px(420);
    /**
     * Inner horizontal padding, used both for the border and for the wrap width of wrapping labels
     * (W minus 2 * PAD).
     */
    static final int PAD = 22;

    private final transient Theme theme;
    private final Color accent;
    private final transient AlertBook.Entry entry;
    /**
     * Holds only the scopes that AlertWords.scopes offers for this entry, so some Scope values may
     * have no button here.
     */
    private final Map<AlertBook.Scope, JRadioButton> scopes = new EnumMap<>(AlertBook.Scope.class);
    /**
     * Holds every Length value, so fit can look up ALWAYS and TODAY without a null check.
     */
    private final Map<AlertBook.Length, JRadioButton> lengths = new EnumMap<>(AlertBook.Length.class);
    private final JLabel note;

    MuteChooser(Theme theme, AlertBook.Entry entry, BiConsumer<AlertBook.Scope, AlertBook.Length> onMute,
                Runnable close) {
        this.theme = theme;
        this.accent = theme.accent(0) != null ? theme.accent(0) : theme.violet;
        this.entry = entry;
        setName("muteChooser");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(18, PAD, 16, PAD));

        add(label("DON'T ALERT ME ABOUT THIS", "muteHead", tracked(14f, 0.14f), accent));
        add(Box.createVerticalStrut(10));
        add(label(AlertWords.chooserLine(entry), "muteAbout", theme.text(Font.PLAIN, 13f), theme.textDim));

        add(Box.createVerticalStrut(18));
        add(label("MUTE", "muteScopeHead", tracked(11f, 0.14f), Theme.NEON_TEAL));
        add(Box.createVerticalStrut(4));
        ButtonGroup scopeGroup = new ButtonGroup();
        // The list must not be empty, because the default selection reads choices.get(0) and open
        // focuses the first button; an empty list throws there.
        List<AlertWords.Choice> choices = AlertWords.scopes(entry);
        for (AlertWords.Choice c : choices) {
            JRadioButton b = radio(c.words(), "muteScope:" + c.scope().name());
            scopeGroup.add(b);
            scopes.put(c.scope(), b);
            // fit reruns on each scope click, so the always button and the note follow the current
            // scope.
            b.addActionListener(e -> fit());
            add(b);
        }

        add(Box.createVerticalStrut(8));
        add(label("FOR", "muteLengthHead", tracked(11f, 0.14f), Theme.NEON_TEAL));
        add(Box.createVerticalStrut(4));
        ButtonGroup lengthGroup = new ButtonGroup();
        AlertBook.Length[] allLengths = AlertBook.Length.values();
        for (int i = 0; i < allLengths.length; i++) {
            // LENGTHS is indexed by ordinal, so it needs at least as many entries as Length has
            // values, in the same order, or the labels land on the wrong button or the index
            // throws.
            JRadioButton b = radio(AlertWords.LENGTHS.get(i), "muteLength:" + allLengths[i].name());
            lengthGroup.add(b);
            lengths.put(allLengths[i], b);
            add(b);
        }

        // Shown when the chosen scope cannot be muted for always.
        note = label(new WrapLabel("Limit reached can be muted for a session or an account, "
                + "but never always as a whole type."), "muteNote", theme.text(Font.PLAIN, 12.5f), theme.amber);
        add(Box.createVerticalStrut(8));
        add(note);

        add(Box.createVerticalStrut(8));
        add(label(new WrapLabel("You can undo it any time under Muted alerts in "
                + "Settings > Notifications."), "muteFoot", theme.text(Font.PLAIN, 13f), theme.textDim));

        add(Box.createVerticalStrut(14));
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        btns.setOpaque(false);
        btns.setAlignmentX(LEFT_ALIGNMENT);
        String about = AlertWords.chooserLine(entry);
        JButton cancel = RecentAlertsCard.pill(theme, "Cancel", theme.text, "muteCancel", about);
        cancel.addActionListener(e -> close.run());
        JButton mute = RecentAlertsCard.pill(theme, "Mute", accent, "muteOk", about);
        mute.setSelected(true);
        // Nothing is sent unless a scope and a length are both chosen and allowed for the entry;
        // the sheet closes in every case.
        mute.addActionListener(e -> {
            AlertBook.Scope scope = picked(scopes);
            AlertBook.Length length = picked(lengths);
            if (scope != null && length != null && AlertBook.allowed(this.entry, scope, length)) {
                onMute.accept(scope, length);
            }
            close.run();
        });
        btns.add(cancel);
        btns.add(mute);
        // Caps the row at its preferred height so BoxLayout does not stretch it vertically; the
        // labels and radios use the same cap.
        btns.setMaximumSize(new Dimension(Integer.MAX_VALUE, btns.getPreferredSize().height));
        add(btns);

        // Setting a radio's selection in code fires no ActionEvent, so fit is called explicitly
        // after the defaults (first offered scope, HOUR) are set.
        scopes.get(choices.get(0).scope()).setSelected(true);
        lengths.get(AlertBook.Length.HOUR).setSelected(true);
        fit();
        getAccessibleContext().setAccessibleName("DON'T ALERT ME ABOUT THIS: " + about);
    }

    /** Make the offered lengths match what the chosen scope may really mute. */
    private void fit() {
        AlertBook.Scope scope = picked(scopes);
        // With no scope chosen, always counts as allowed, so its button stays enabled and the note
        // stays hidden.
        boolean always = scope == null || AlertBook.allowed(entry, scope, AlertBook.Length.ALWAYS);
        JRadioButton alwaysButton = lengths.get(AlertBook.Length.ALWAYS);
        alwaysButton.setEnabled(always);
        // If always was selected when it becomes disallowed, the selection moves to TODAY so the
        // group never rests on a disabled button.
        if (!always && alwaysButton.isSelected()) {
            lengths.get(AlertBook.Length.TODAY).setSelected(true);
        }
        note.setVisible(!always);
    }

    /**
     * Returns the key of the first selected button in the map's order, or null when none is
     * selected; the ButtonGroup keeps at most one selected.
     */
    private static <K> K picked(Map<K, JRadioButton> group) {
        for (Map.Entry<K, JRadioButton> e : group.entrySet()) {
            if (e.getValue().isSelected()) {
                return e.getKey();
            }
        }
        return null;
    }

    private Font tracked(float px, float tracking) {
        // Tracking is letter spacing as a fraction of the font size: 0.14 at 14 px adds about 2 px
        // per character.
        return theme.text(Font.BOLD, px).deriveFont(Map.of(TextAttribute.TRACKING, tracking));
    }

    private static JLabel label(String text, String name, Font font, Color color) {
        return label(new JLabel(text), name, font, color);
    }

    /** Styles a label; a wrapping label gets the sheet's inner width so it can wrap. */
    private static JLabel label(JLabel l, String name, Font font, Color color) {
        // Styling applies to whatever PlainText.of returns, and that label is what comes back, so
        // callers must add the returned label.
        l = PlainText.of(l);
        l.setName(name);
        l.setFont(font);
        l.setForeground(color);
        l.setAlignmentX(LEFT_ALIGNMENT);
        if (l instanceof WrapLabel) {
            l.setSize(W - PAD * 2, 1);
        } else {
            l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height));
        }
        return l;
    }

    private JRadioButton radio(String text, String name) {
        JRadioButton b = new JRadioButton(text);
        b.setName(name);
        b.setOpaque(false);
        b.setForeground(theme.text);
        b.setFont(theme.text(Font.PLAIN, 14f));
        ChoiceRing.on(b, theme, accent);
        // Keep the keyboard focus marker visible.
        b.setFocusPainted(true);
        b.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
        return b;
    }

    @Override
    public Dimension getPreferredSize() {
        // Width is pinned to W whatever the children prefer; only the height comes from the
        // BoxLayout.
        return new Dimension(W, super.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy of the Graphics is used and disposed in finally, so the hint, colour and stroke
        // changes never reach the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Subtracting one keeps the right and bottom edges of the outline inside the
            // component.
            int w = getWidth() - 1;
            int h = getHeight() - 1;
            // Each corner is cut by a 16 px diagonal, giving an octagon: the top edge runs from x
            // 16 to w minus 16, then a diagonal down to y 16.
            int cut = 16;
            Path2D.Double p = new Path2D.Double();
            p.moveTo(cut, 0);
            p.lineTo(w - cut, 0);
            p.lineTo(w, cut);
            p.lineTo(w, h - cut);
            p.lineTo(w - cut, h);
            p.lineTo(cut, h);
            p.lineTo(0, h - cut);
            p.lineTo(0, cut);
            p.closePath();
            // Near-opaque dark fill, alpha 244 of 255.
            g2.setColor(new Color(11, 14, 20, 244));
            g2.fill(p);
            // The wide faint stroke is drawn first and the thin full accent stroke on top of it,
            // so the sharp line sits in the middle of a soft band.
            g2.setColor(Theme.alpha(accent, 0.25));
            g2.setStroke(new BasicStroke(5f));
            g2.draw(p);
            g2.setColor(accent);
            g2.setStroke(new BasicStroke(1.6f));
            g2.draw(p);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Open it as a popup sheet below {@code bell}, sized to the chooser itself.
     */
    static void open(Component bell, Theme theme, AlertBook.Entry entry,
                     BiConsumer<AlertBook.Scope, AlertBook.Length> onMute) {
        JPopupMenu pop = new JPopupMenu();
        pop.setName("muteChooserPopup");
        pop.setOpaque(false);
        pop.setBorder(BorderFactory.createEmptyBorder());
        // The popup is transparent and paints no border, so only the chooser's octagon shows.
        pop.setBackground(new Color(0, 0, 0, 0));
        pop.setLayout(new BorderLayout());
        // The close action only hides the popup; Cancel and Mute both use it.
        MuteChooser chooser = new MuteChooser(theme, entry, onMute, () -> pop.setVisible(false));
        if (bell instanceof AbstractButton btn) {
            btn.setSelected(true);
            // The bell stays selected while the popup is open.
            pop.addPopupMenuListener(new PopupMenuListener() {
                @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
                // This fires on every hide, including Cancel, Mute and a click outside, so the
                // bell is deselected on each path.
                @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    btn.setSelected(false);
                }
                @Override public void popupMenuCanceled(PopupMenuEvent e) { }
            });
        }
        pop.add(chooser, BorderLayout.CENTER);
        // Right edges meet, under the bell that opened it.
        int x = bell.getWidth() - chooser.getPreferredSize().width;
        JRootPane root = SwingUtilities.getRootPane(bell);
        if (root != null) {
            // Keep the popup at least 4 px inside the root pane's left edge.
            x = Math.max(4 - SwingUtilities.convertPoint(bell, 0, 0, root).x, x);
        }
        // The sheet opens 8 px below the bell's bottom edge.
        pop.show(bell, x, bell.getHeight() + 8);
        // Focus goes to the first scope in enum order, which may differ from the first offered
        // choice. It is requested after show, once the buttons are displayable.
        chooser.scopes.values().iterator().next().requestFocusInWindow();
    }
}
