/*
 * Builds the startup prompt that lists several scripts and reports which ones the user ticks. Each
 * script gets a row with a tick box and a card showing its program, arguments and folder. The
 * constructor fills a fixed header, a scrolling list of these rows and a footer with the run and
 * cancel buttons. Every way out hands one Answer, or null, to the done callback. The picks list is
 * filled in offer order, and ticked and follow rely on index i of picks matching index i of
 * offers. ask places the dialog against the parent window or the screen centre and returns
 * whatever the callback stored.
 */
package usagemonitor.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import usagemonitor.desktop.scripts.ScriptManager;
import usagemonitor.desktop.ui.look.Ghost;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.ThinScrollBar;

/**
 * The startup confirmation for a list of scripts.
 * <p>
 * The headline sits above a scrolling body and the action row sits below it, so keyboard users can
 * still reach Run selected/Cancel at the window's bottom with a long list above. A focused row is
 * scrolled into view.
 */
final class StartListConfirm extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The widest the panel grows on a large screen. */
    static final int W = 664;
    private static final int PAD = 28;
    /**
     * Left indent of each row's body, 9px past the outer padding (37px in all), so the cards sit
     * in from the row's tick box.
     */
    private static final int IN = PAD + 9;

    private static final int WIDER = 8;
    /**
     * Gap kept to the right of the row contents; getPreferredSize subtracts the scroll bar's width
     * from it whenever the bar shows.
     */
    private static final int CLEAR = 20;

    private final transient Theme theme;
    private final transient java.util.List<ScriptManager.Offer> offers;
    private final Dimension room;
    /**
     * One tick box per offer, appended in row() in offer order, so picks.get(i) always belongs to
     * offers.get(i).
     */
    private final java.util.List<JCheckBox> picks = new ArrayList<>();
    private final JCheckBox all;
    private final JButton run;

    private final JPanel top = column();
    private final JPanel foot = column();
    private final Rows rows = new Rows();
    private final JScrollPane scroll = new JScrollPane(rows, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    StartListConfirm(Theme theme, java.util.List<ScriptManager.Offer> offers,
        final Dimension room, final Consumer<Answer> done) {
        this.theme = theme;
        this.offers = List.copyOf(offers);
        this.room = room;

        setName("startListConfirm");
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        setBorder(BorderFactory.createEmptyBorder(22, PAD + 4, 24, PAD));

        final JPanel title = new JPanel(new BorderLayout());
        title.setOpaque(false);
        title.add(StartConfirm.label("Run these automatically?", "startTitle",
            theme.text(Font.BOLD, 21f), theme.text), BorderLayout.CENTER);
        JButton close = StartConfirm.close(theme, () -> done.accept(null));
        close.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
        title.add(close, BorderLayout.EAST);
        top.add(StartConfirm.left(title));
        top.add(Box.createVerticalStrut(14));

        top.add(StartConfirm.left(StartConfirm.label("Stintmon will run:", "startLead",
            theme.text(Font.PLAIN, 14f), theme.textDim)));

        all = tick("Select all", "startAll", Font.PLAIN, 14f);
        // Select all is shown only if at least one offer is unchanged, because it never ticks
        // changed offers; its 12px strut is added only while it is visible.
        all.setVisible(offers.stream().anyMatch(o -> !o.changed()));
        if (all.isVisible()) {
            top.add(Box.createVerticalStrut(12));
        }
        top.add(StartConfirm.left(all));
        top.add(Box.createVerticalStrut(10));
        top.add(rule());
        add(top, BorderLayout.NORTH);

        for (ScriptManager.Offer offer : offers) {
            rows.add(row(offer));
        }
        scroll.setName("startList");
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        ThinScrollBar.apply(scroll.getVerticalScrollBar(), theme);
        // A zero minimum keeps the list out of the panel's minimum height, which BorderLayout
        // works out by adding up its parts.
        scroll.setMinimumSize(new Dimension(0, 0));
        add(scroll, BorderLayout.CENTER);

        foot.add(rule());
        foot.add(Box.createVerticalStrut(12));
        foot.add(StartConfirm.left(StartConfirm.wrapped(
            "They run with your Windows account's permissions each time Stintmon starts. Stintmon "
            + "doesn't review programs you add, and you're responsible for what they do.",
            "startTail", theme.text(Font.PLAIN, 14f), theme.textDim)));
        foot.add(Box.createVerticalStrut(12));
        final JCheckBox noAsk = tick("Don't ask again for selected scripts unless they change",
            "startNoAsk", Font.PLAIN, 14f);
        foot.add(StartConfirm.left(noAsk));
        foot.add(Box.createVerticalStrut(10));

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        run = new StartConfirm.RunButton("Run selected", theme);
        run.setName("startRun");
        // Run, the title's close button, Cancel and Escape all call done; only Run passes an
        // Answer, the other three pass null.
        run.addActionListener(e -> done.accept(new Answer(ticked(), noAsk.isSelected())));
        JButton cancel = Ghost.style(new JButton("Cancel"), theme);
        cancel.setName("startCancel");
        cancel.setForeground(theme.text);
        cancel.setFont(theme.text(Font.PLAIN, 14f));
        cancel.addActionListener(e -> done.accept(null));
        buttons.add(run);
        buttons.add(Box.createHorizontalStrut(14));
        buttons.add(cancel);
        foot.add(StartConfirm.left(buttons));
        add(foot, BorderLayout.SOUTH);

        // Select all sets only the unchanged offers' boxes to its own state and leaves changed
        // ones as the user left them, then follow refreshes Run and the Select all tick.
        all.addActionListener(e -> {
            for (int i = 0; i < picks.size(); i++) {
                if (!offers.get(i).changed()) {
                    picks.get(i).setSelected(all.isSelected());
                }
            }
            follow();
        });
        // Initial sync: nothing is ticked yet, so Run starts disabled.
        follow();
        StartConfirm.onEscape(this, () -> done.accept(null));
    }

    /**
     * Collects the offer ids of ticked boxes in list order; with boxes 0 and 2 ticked it returns
     * the ids of offers 0 and 2, and with none ticked an empty list.
     */
    private java.util.List<Integer> ticked() {
        java.util.List<Integer> out = new ArrayList<>();
        for (int i = 0; i < picks.size(); i++) {
            if (picks.get(i).isSelected()) {
                out.add(offers.get(i).id());
            }
        }
        return out;
    }

    /**
     * Keeps the controls consistent after any tick change; Run is enabled only while at least one
     * box is ticked.
     */
    private void follow() {
        run.setEnabled(picks.stream().anyMatch(AbstractButton::isSelected));
        // Select all shows as ticked only if it is visible and every unchanged offer is ticked.
        // Changed offers count as satisfied, so one ticked unchanged offer plus one unticked
        // changed offer still shows it ticked.
        boolean allOn = all.isVisible();
        for (int i = 0; i < picks.size(); i++) {
            allOn &= offers.get(i).changed() || picks.get(i).isSelected();
        }
        all.setSelected(allOn);
    }

    private JPanel row(final ScriptManager.Offer offer) {
        final JPanel row = new JPanel(new BorderLayout(0, 8));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));

        final JCheckBox pick = tick("", "startPick" + offer.id(), Font.BOLD, 15f);
        PlainText.of(pick).setText(offer.name());
        pick.addActionListener(e -> follow());
        // On focus, the whole row is brought into view first and then the tick box itself, so a
        // row taller than the viewport still ends with its box on screen.
        pick.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                rows.scrollRectToVisible(row.getBounds());
                pick.scrollRectToVisible(new Rectangle(pick.getSize()));
            }
        });
        picks.add(pick);

        final JPanel tickRow = new JPanel(new BorderLayout());
        tickRow.setOpaque(false);
        tickRow.add(pick, BorderLayout.WEST);
        row.add(tickRow, BorderLayout.NORTH);

        final JPanel body = column();
        body.setBorder(BorderFactory.createEmptyBorder(0, IN, 0, 0));
        // A non-empty extra line is drawn in amber under the name and is also given to the box as
        // its accessible description.
        if (!offer.line().isEmpty()) {
            pick.getAccessibleContext().setAccessibleDescription(offer.line());
            body.add(StartConfirm.left(StartConfirm.wrapped(offer.line(), "startLine" + offer.id(),
                theme.text(Font.PLAIN, 13.5f), theme.amber)));
            body.add(Box.createVerticalStrut(8));
        }

        // Changed offers get an amber card edge at 70% opacity; unchanged ones use the shared edge
        // colour.
        final JPanel card = StartConfirm.box(offer.changed() ? Theme.alpha(theme.amber, 0.70) : StartConfirm.EDGE);
        card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        line(card, 0, "Program:", "startProgram" + offer.id(), offer.shown().program());
        line(card, 1, "Arguments:", "startArguments" + offer.id(), offer.shown().arguments());
        line(card, 2, "Folder:", "startFolder" + offer.id(), offer.shown().folder());
        body.add(StartConfirm.left(card));
        body.add(StartConfirm.left(StartConfirm.notCompared(theme, offer.shown(),
            "startNotCompared" + offer.id())));

        row.add(body, BorderLayout.CENTER);
        return row;
    }

    private void line(JPanel card, int row, String key, String name, String value) {
        JTextArea text = StartConfirm.line(theme, card, row, WIDER, key, name, value);
        text.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, WIDER));
        // Null traversal sets make the text area inherit its parent's focus keys, so Tab moves on
        // to the next control instead of staying in the field.
        text.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        text.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
    }

    /**
     * Tick boxes get the shared StartConfirm styling plus an 8px gap on the right.
     */
    private JCheckBox tick(String text, String name, int style, float size) {
        JCheckBox box = StartConfirm.tick(theme, text, name, theme.text(style, size));
        box.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, WIDER));
        return box;
    }

    private static JPanel column() {
        final JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * A divider that stretches to any width but is never more than one pixel tall.
     */
    private static JPanel rule() {
        final JPanel line = new JPanel();
        line.setOpaque(true);
        line.setBackground(new Color(0x393B40));
        line.setPreferredSize(new Dimension(10, 1));
        line.setMinimumSize(new Dimension(10, 1));
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        return StartConfirm.left(line);
    }

    /**
     * Sizes the panel to its content, within the room it was given. Width is settled first. Height
     * needs repeated passes because the list's wrapped text depends on the width left beside the
     * scroll bar, while whether the bar shows depends on the height.
     */
    @Override public Dimension getPreferredSize() {
        final int w = Math.min(W, room.width);
        int h = room.height;
        for (int i = 0; i < 6; i++) {
            setSize(w, h);
            StartConfirm.layoutTree(this);
            // The right inset is CLEAR minus the bar's width when the bar shows, so the content
            // ends 20px from the scroll pane's edge either way; an 8px bar, say, leaves an inset
            // of 12.
            rows.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
                CLEAR - (scroll.getVerticalScrollBar().isVisible()
                    ? scroll.getVerticalScrollBar().getPreferredSize().width : 0)));
            StartConfirm.invalidateTree(this);
            final Insets ins = getInsets();
            // Target height is the insets, the two 12px BorderLayout gaps and the three parts'
            // preferred heights, capped at room.height; anything taller scrolls inside the list.
            final int want = Math.min(room.height, ins.top + ins.bottom + 2 * ((BorderLayout) getLayout()).getVgap()
                + top.getPreferredSize().height + rows.getPreferredSize().height
                + foot.getPreferredSize().height);
            // Stops once the height repeats, but never before the third pass; after six passes the
            // last computed height is used.
            if (want == h && i > 1) {
                break;
            }
            h = want;
        }
        return new Dimension(w, h);
    }

    @Override protected void paintComponent(Graphics g) {
        StartConfirm.paintPanel(g, getWidth(), getHeight());
    }

    /** The most a startup dialog may cover: 16px narrower and 40px shorter than the usable area. */
    static Dimension room(Rectangle usable) {
        // A 1920 by 1040 usable area gives 1904 by 1000; the floor of 1 keeps both sides positive
        // on very small areas.
        return new Dimension(
            Math.max(1, usable.width - 16),
            Math.max(1, usable.height - 40));
    }

    /**
     * The size the main window comes up at, centred on the usable screen -- for the case where no
     * window is showing and there is nothing yet to centre on.
     */
    private static Rectangle middle(Rectangle usable) {
        // Centres the main window's first size in the usable area, then fits the result inside
        // that area with place.
        final Dimension d = MainWindow.FIRST;
        return place(new Rectangle(usable.x + (usable.width - d.width) / 2,
            usable.y + (usable.height - d.height) / 2, d.width, d.height), usable);
    }


    /** Fits {@code shown} inside the usable area; delegates to {@link MainWindow#inside}. */
    static Rectangle place(Rectangle shown, Rectangle usable) {
        return MainWindow.inside(shown, usable);
    }

    /** What the user decided in the startup confirmation. */
    record Answer(java.util.List<Integer> ids, boolean noAsk) {
        /**
         * Stores an unmodifiable copy, so later changes to the caller's list do not reach the
         * answer; List.copyOf rejects a null list or null ids.
         */
        Answer {
            ids = java.util.List.copyOf(ids);
        }
    }

    /** A scroller whose contents follow its width but end at a fixed height. */
    private static final class Rows extends JPanel implements Scrollable {

        private static final long serialVersionUID = 1L;

        Rows() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        @Override public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // Arrow-key and wheel-step scrolling moves 18px at a time.
            return 18;
        }

        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step is the visible height less 36px, so two unit steps of context stay on
            // screen: 300px visible scrolls 264. The floor of 18 covers very short viewports.
            return Math.max(18, visible.height - 36);
        }

        /**
         * Following the viewport width lets wrapped text reflow and rules out horizontal
         * scrolling; height is not tracked, so a tall list scrolls vertically.
         */
        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /** Shows the dialog on screen and waits for the answer: {@code null} is "run nothing". */
    static Answer ask(Component parent, Theme theme, java.util.List<ScriptManager.Offer> offers) {
        Window w = (parent == null) ? null : SwingUtilities.getWindowAncestor(parent);
        // A showing parent window sets the placement, fitted to the usable area of its own screen;
        // otherwise the main window's first size is centred on the default screen.
        final Rectangle placed = (w != null && w.isShowing())
            ? place(w.getBounds(), MainWindow.usable(w.getGraphicsConfiguration()))
            : middle(MainWindow.usable(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration()));
        // One-element array so the callback lambda can store the answer for this method to return.
        Answer[] out = new Answer[1];
        StartConfirm.dialog(w, theme, "Run these automatically?", placed,
            done -> new StartListConfirm(theme, offers, room(placed), answer -> {
                out[0] = answer;
                done.run();
            }));
        // Holds what the panel last passed to its callback before StartConfirm.dialog returned,
        // and stays null if the callback never ran.
        return out[0];
    }
}
