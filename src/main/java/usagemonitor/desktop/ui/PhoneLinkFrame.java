/*
 * Wraps a scroll pane in a transparent panel that paints a corner-cut octagon behind it: a dark or
 * theme fill, then an accent outline. The scroll pane's own backgrounds and borders are cleared so
 * that fill shows through. When a window is given, pressing and dragging on the scrolled view
 * moves that window.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import usagemonitor.desktop.ui.look.Theme;
import usagemonitor.desktop.ui.look.ThinScrollBar;

/** Scroll pane wrapper with cut-corner HUD edges and optional window dragging from the content. */
final class PhoneLinkFrame extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * CUT is how many pixels each corner loses along both axes; EDGE is the empty inset around the
     * scroll pane, leaving a margin where the outline can be seen.
     */
    static final int CUT = 18, EDGE = 3;

    private final transient Theme theme;
    private final JScrollPane scroll;

    PhoneLinkFrame(Theme theme, JScrollPane scroll, Window window) {
        super(new BorderLayout());
        this.theme = theme;
        this.scroll = scroll;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(EDGE, EDGE, EDGE, EDGE));
        add(scroll, BorderLayout.CENTER);
        clear();
        if (window != null) {
            MouseAdapter mouse = new MouseAdapter() {
                private Point from;
                // Screen coordinates are used because the window moves under the pointer, which
                // would skew component-relative positions.
                @Override public void mousePressed(MouseEvent e) { from = e.getLocationOnScreen(); }
                @Override public void mouseDragged(MouseEvent e) {
                    if (from != null) {
                        Point now = e.getLocationOnScreen();
                        window.setLocation(window.getX() + now.x - from.x, window.getY() + now.y - from.y);
                        // Resetting from after each move keeps the deltas incremental: a press at
                        // (100,100) then a drag to (110,95) moves the window by +10,-5.
                        from = now;
                    }
                }
            };
            // Only the view present at construction receives these listeners.
            scroll.getViewport().getView().addMouseListener(mouse);
            scroll.getViewport().getView().addMouseMotionListener(mouse);
        }
    }

    void clear() {
        scroll.setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setViewportBorder(null);
        scroll.getViewport().setOpaque(false);
        if (scroll.getColumnHeader() != null) scroll.getColumnHeader().setOpaque(false);
        // Sets 24 pixels of scroll per unit step.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        ThinScrollBar.apply(scroll.getVerticalScrollBar(), theme);
    }

    private Path2D edge() {
        // The 1.5 inset keeps the wider stroke inside the bounds. For example, width 201 gives
        // w=200, so the top edge runs from 19.5 to 180.5.
        double w = getWidth() - 1, h = getHeight() - 1, i = 1.5;
        Path2D p = new Path2D.Double();
        p.moveTo(i + CUT, i);
        p.lineTo(w - i - CUT, i);
        p.lineTo(w - i, i + CUT);
        p.lineTo(w - i, h - i - CUT);
        p.lineTo(w - i - CUT, h - i);
        p.lineTo(i + CUT, h - i);
        p.lineTo(i, h - i - CUT);
        p.lineTo(i, i + CUT);
        p.closePath();
        return p;
    }

    @Override protected void paintComponent(Graphics gd) {
        Graphics2D g2 = (Graphics2D) gd.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Path2D p = edge();
            g2.setColor(theme.neon ? new Color(11, 13, 18) : theme.backgroundBottom);
            g2.fill(p);
            Color a = PhoneLinkPanel.accent(theme);
            // The wide translucent stroke is drawn first and the thin solid one over it, giving a
            // glow around a sharp line.
            g2.setColor(Theme.alpha(a, .28));
            g2.setStroke(new BasicStroke(4f));
            g2.draw(p);
            g2.setColor(a);
            g2.setStroke(new BasicStroke(1.6f));
            g2.draw(p);
        } finally {
            // Disposing the copy keeps the hint, colour and stroke changes off the caller's
            // Graphics.
            g2.dispose();
        }
    }
}
