package usagemonitor.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.ZoneId;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;

import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.ThinScrollBar;
import usagemonitor.desktop.view.DisplayState;
import usagemonitor.desktop.view.Texts;

/**
 * One session's current state, either as a neon panel over the screen or in a
 * plain window of its own.
 *
 * <p>Opening a session replaces the one that is shown, so there is never more
 * than one at a time.</p>
 */
final class SessionWindow {

    /** Shown in place of the session once it has left the display state. */
    static final String CLOSED = "This session is no longer open.";

    /** Placement and margins of the neon panel. */
    static final int RIGHT = 28, TOP = 96, CORNER = 18, FOOT = 12;

    private JDialog dialog;

    private JLayeredPane layers;
    private JComponent backdrop;
    private JScrollPane overlay;
    private ComponentListener follow;
    private Theme theme;
    private Color accent;

    /** The plain window's text, used when the theme is not neon. */
    private JTextArea text;

    /** The session this window was opened for, so a refresh can find its row again. */
    private String accountId, sessionId;

    /** Run on close to put the focus back where it was before the panel opened. */
    private Runnable back;

    /** What the panel is drilled into, or null for the session itself. */
    private String drilled;

    /** Open it here, or replace what is open on it, for a session of that account. */
    void open(Component parent, AccountView account, SessionView session, long now,
              Theme theme, Color accent) {
        close();
        if (theme != null && theme.neon && parent instanceof RootPaneContainer top) {
            this.theme = theme;
            this.accent = accent;
            accountId = account.accountId;
            sessionId = session.sessionId;
            drilled = null;
            overlay(top.getLayeredPane(), account, session, now);
            return;
        }
        open(parent, account, session, now);
    }

    /** The neon panel, floating over the screen above a dimmed backdrop. */
    private void overlay(JLayeredPane layers, AccountView account, SessionView session,
                         long now) {
        this.layers = layers;
        back = KeepFocus.mark(SwingUtilities.getRootPane(layers).getContentPane());
        backdrop = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(new Color(0, 0, 0, 90));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        backdrop.setOpaque(false);
        backdrop.setName("sessionPanelBackdrop");
        backdrop.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                close();
            }
        });

        overlay = new JScrollPane(panel(account, session, now)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                SessionPanel.fill((Graphics2D) g, theme, getWidth(), getHeight());
            }

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                Graphics2D copy = (Graphics2D) g.create();
                SessionPanel.edge(copy, theme, accent, getWidth(), getHeight());
                copy.dispose();
            }
        };
        overlay.setLayout(new ScrollPaneLayout() {
            private static final long serialVersionUID = 1L;

            @Override
            public void layoutContainer(Container parent) {
                super.layoutContainer(parent);
                int width = parent.getWidth();
                int height = parent.getHeight();
                viewport.setBounds(0, 0, width, Math.max(0, height - FOOT));
                vsb.setBounds(width - FOOT - 2, CORNER, FOOT - 2,
                        Math.max(0, height - 2 * CORNER));
            }
        });
        ThinScrollBar.apply(
                overlay.getVerticalScrollBar(), theme);
        overlay.setName("sessionPanelScroll");
        overlay.setFocusCycleRoot(true);
        overlay.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
        overlay.setOpaque(false);
        overlay.getViewport().setOpaque(false);
        overlay.setBorder(BorderFactory.createEmptyBorder());
        overlay.setHorizontalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        overlay.getVerticalScrollBar().setUnitIncrement(24);
        overlay.registerKeyboardAction(event -> close(),
                KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        layers.add(backdrop, JLayeredPane.MODAL_LAYER);
        layers.add(overlay, JLayeredPane.MODAL_LAYER, 0);
        follow = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                place();
            }
        };
        layers.addComponentListener(follow);
        place();
        layers.revalidate();
        layers.repaint();
        KeepFocus.ask.accept(panelShown().getComponent(0));
    }

    /** The neon panel for this session, drilling wherever the last one was. */
    private SessionPanel panel(AccountView account, SessionView session, long now) {
        SessionPanel panel = new SessionPanel(theme, accent, account, session, now,
                        ZoneId.systemDefault(), this::close)
                .unframed();
        if (drilled != null) {
            panel.drill(drilled);
        }
        return panel.onDrill(path -> {
            drilled = path.isEmpty() ? null : path;
            place();
        });
    }

    /** Fit the panel to its width and place it near the right edge, below the top. */
    private void place() {
        if (layers == null || overlay == null) {
            return;
        }
        int width = layers.getWidth();
        int height = layers.getHeight();
        backdrop.setBounds(0, 0, width, height);
        int panelWidth = Math.max(320, Math.min(SessionPanel.W, width - 2 * RIGHT));
        int x = Math.max(0, width - RIGHT - panelWidth);
        int y = Math.min(TOP, Math.max(8, height / 8));
        SessionPanel panel = panelShown();
        int need = panel.heightFor(panelWidth);
        int panelHeight = Math.max(120, Math.min(need + FOOT, height - y - 16));
        panel.setPreferredSize(new Dimension(panelWidth, need));
        overlay.setBounds(x, y, panelWidth, panelHeight);
        overlay.doLayout();
        overlay.revalidate();
    }

    /** The panel being shown, or null when there is none. */
    SessionPanel panelShown() {
        return overlay == null ? null : (SessionPanel) overlay.getViewport().getView();
    }

    void open(Component parent, AccountView account, SessionView session, long now) {
        close();
        accountId = account.accountId;
        sessionId = session.sessionId;
        text = new JTextArea(body(account, session, now));
        text.setName("sessionText");
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(560, 340));
        dialog = Ask.dialog(
                new JOptionPane(scroll, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION),
                parent, session.label);
        // Modeless, so update() can refresh it while it is open.
        dialog.setModal(false);
        dialog.setVisible(true);
    }

    /**
     * Show the session's state as it is now, or say it has closed.
     *
     * @param state the display state the screen just produced; nothing happens when
     *              it is null
     */
    void update(DisplayState state) {
        if (overlay != null) {
            if (state == null) {
                return;
            }
            int scroll = overlay.getVerticalScrollBar().getValue();
            boolean found = false;
            for (AccountView account : state.accounts) {
                for (List<SessionView> group : List.of(account.sessions, account.closed)) {
                    for (SessionView session : group) {
                        if (account.accountId.equals(accountId) && session.sessionId.equals(sessionId)) {
                            found = true;
                            panelShown().take(account, session, state.atMillis);
                        }
                    }
                }
            }
            if (!found) {
                panelShown().closed(state.atMillis);
            }
            place();
            overlay.getVerticalScrollBar().setValue(scroll);
            return;
        }
        if (dialog == null || !dialog.isVisible() || state == null) {
            return;
        }
        String shown = CLOSED;
        for (AccountView account : state.accounts) {
            if (!account.accountId.equals(accountId)) {
                continue;
            }
            for (List<SessionView> group : List.of(account.sessions, account.closed)) {
                for (SessionView session : group) {
                    if (session.sessionId.equals(sessionId)) {
                        shown = body(account, session, state.atMillis);
                    }
                }
            }
        }
        showNewer(text, shown);
    }

    /**
     * Put the new text in, keeping the selection when the lines it covers are the
     * same ones. Refreshing the session would otherwise throw away whatever was
     * selected.
     */
    static void showNewer(JTextArea area, String newText) {
        String oldText = area.getText();
        if (newText.equals(oldText)) {
            return;
        }
        String[] oldLines = oldText.split("\n", -1);
        String[] newLines = newText.split("\n", -1);
        int[] start = lineAndColumn(oldLines, area.getCaret().getMark());
        int[] end = lineAndColumn(oldLines, area.getCaret().getDot());

        boolean unchanged = true;
        for (int line = Math.min(start[0], end[0]); line <= Math.max(start[0], end[0]); line++) {
            unchanged &= line < newLines.length && oldLines[line].equals(newLines[line]);
        }
        area.setText(newText);
        if (end[0] >= newLines.length) {
            area.setCaretPosition(0);
        } else if (unchanged) {
            area.setCaretPosition(offset(newLines, start[0], start[1]));
            area.moveCaretPosition(offset(newLines, end[0], end[1]));
        } else {
            area.setCaretPosition(offset(newLines, end[0], Math.min(end[1], newLines[end[0]].length())));
        }
    }

    private static int[] lineAndColumn(String[] lines, int position) {
        int line = 0;
        // A position past the end of the last line still counts as on that line.
        while (line < lines.length - 1 && position > lines[line].length()) {
            position -= lines[line].length() + 1;
            line++;
        }
        return new int[] {line, position};
    }

    private static int offset(String[] lines, int line, int column) {
        int position = column;
        for (int i = 0; i < line; i++) {
            position += lines[i].length() + 1;
        }
        return position;
    }

    /** The text of the plain window, or null when it is not shown. */
    String shown() {
        return dialog != null && dialog.isVisible() ? text.getText() : null;
    }

    void close() {
        if (layers != null) {
            layers.remove(overlay);
            layers.remove(backdrop);
            layers.removeComponentListener(follow);
            layers.revalidate();
            layers.repaint();
            layers = null;
            overlay = null;
            backdrop = null;
            back.run();
        }
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    /** The session's details, followed by its work. */
    static String body(AccountView account, SessionView session, long now) {
        return Texts.sessionDetails(session, account, now)
                + "\n\n"
                + Texts.sessionWork(session, account, now);
    }
}
