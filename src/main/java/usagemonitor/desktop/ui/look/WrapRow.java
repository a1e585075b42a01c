package usagemonitor.desktop.ui.look;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Lays its children out in a row and wraps them onto more lines when the
 * width runs out, instead of clipping them.
 *
 * <p>{@code gap} is the space between two lines, and between two neighbours
 * on a line unless a strut ({@link Box.Filler}) stands between them. A strut
 * that falls at the start or the end of a line is left out. Children marked
 * with {@link #right} are pushed to the right end of their line. Each child
 * keeps its preferred size, never wider than the row, centred in the height
 * of its line.
 */
public final class WrapRow implements LayoutManager {

    private static final String RIGHT = "wrapRow.right";

    private final int gap;

    public WrapRow(final int gap) {
        this.gap = gap;
    }

    /** Marks {@code c} as pushed to the right end of its line; returns it. */
    public static <T extends JComponent> T right(final T c) {
        c.putClientProperty(RIGHT, Boolean.TRUE);
        return c;
    }

    private static boolean isRight(final Component c) {
        return c instanceof JComponent j && Boolean.TRUE.equals(j.getClientProperty(RIGHT));
    }

    /** The space between two neighbours: a strut stands in for the gap. */
    private int between(final Component before, final Component after) {
        return before instanceof Box.Filler || after instanceof Box.Filler ? 0 : gap;
    }

    /** One line: its children in order, their sizes, and its width and height. */
    private static final class Line {
        final List<Component> parts = new ArrayList<>();
        final List<Dimension> sizes = new ArrayList<>();
        int width;
        int height;
    }

    /** The children broken into lines no wider than {@code available} (unbounded when not positive). */
    private List<Line> lines(final Container host, final int available) {
        int room = available > 0 ? available : Integer.MAX_VALUE;
        List<Line> lines = new ArrayList<>();
        Line line = new Line();
        for (Component c : host.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension size = c.getPreferredSize();
            size = new Dimension(Math.min(size.width, room), size.height);
            boolean strut = c instanceof Box.Filler;
            if (line.parts.isEmpty() && strut) {
                continue;
            }
            int step = line.parts.isEmpty() ? 0 : between(line.parts.get(line.parts.size() - 1), c);
            if (!line.parts.isEmpty() && (long) line.width + step + size.width > room) {
                lines.add(trim(line));
                line = new Line();
                if (strut) {
                    continue;
                }
                step = 0;
            }
            line.parts.add(c);
            line.sizes.add(size);
            line.width += step + size.width;
            line.height = Math.max(line.height, size.height);
        }
        if (!line.parts.isEmpty()) {
            lines.add(trim(line));
        }
        return lines;
    }

    /** Leaves out the struts at the end of a line. */
    private Line trim(final Line line) {
        while (line.parts.size() > 1 && line.parts.get(line.parts.size() - 1) instanceof Box.Filler) {
            int last = line.parts.size() - 1;
            line.width -= line.sizes.get(last).width + between(line.parts.get(last - 1), line.parts.get(last));
            line.parts.remove(last);
            line.sizes.remove(last);
        }
        line.height = 0;
        for (Dimension d : line.sizes) {
            line.height = Math.max(line.height, d.height);
        }
        return line;
    }

    private Dimension size(final Container host, final int available) {
        Insets in = host.getInsets();
        int width = 0;
        int height = 0;
        for (Line line : lines(host, available)) {
            width = Math.max(width, line.width);
            height += (height == 0 ? 0 : gap) + line.height;
        }
        return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
    }

    /** The size of all the children on one line, as wide as they want. */
    Dimension oneLine(final Container host) {
        synchronized (host.getTreeLock()) {
            return size(host, 0);
        }
    }

    @Override
    public void addLayoutComponent(final String name, final Component comp) {
    }

    @Override
    public void removeLayoutComponent(final Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(final Container host) {
        synchronized (host.getTreeLock()) {
            Insets in = host.getInsets();
            return size(host, host.getWidth() - in.left - in.right);
        }
    }

    @Override
    public Dimension minimumLayoutSize(final Container host) {
        synchronized (host.getTreeLock()) {
            Insets in = host.getInsets();
            int width = 0;
            for (Component c : host.getComponents()) {
                if (c.isVisible() && !(c instanceof Box.Filler)) {
                    width = Math.max(width, c.getMinimumSize().width);
                }
            }
            return new Dimension(width + in.left + in.right, preferredLayoutSize(host).height);
        }
    }

    @Override
    public void layoutContainer(final Container host) {
        synchronized (host.getTreeLock()) {
            Insets in = host.getInsets();
            int available = host.getWidth() - in.left - in.right;
            List<Line> lines = lines(host, available);
            List<Component> placed = new ArrayList<>();
            lines.forEach(line -> placed.addAll(line.parts));
            for (Component c : host.getComponents()) {
                if (!placed.contains(c)) {
                    c.setBounds(0, 0, 0, 0);
                }
            }
            int y = in.top;
            for (Line line : lines) {
                // The right-hand children, from the right edge inwards
                int x = host.getWidth() - in.right;
                Component after = null;
                for (int i = line.parts.size() - 1; i >= 0; i--) {
                    Component c = line.parts.get(i);
                    if (isRight(c)) {
                        x -= after == null ? 0 : between(c, after);
                        Dimension d = line.sizes.get(i);
                        x -= d.width;
                        c.setBounds(x, y + (line.height - d.height) / 2, d.width, d.height);
                        after = c;
                    }
                }
                x = in.left;
                Component before = null;
                for (int i = 0; i < line.parts.size(); i++) {
                    Component c = line.parts.get(i);
                    if (!isRight(c)) {
                        x += before == null ? 0 : between(before, c);
                        Dimension d = line.sizes.get(i);
                        c.setBounds(x, y + (line.height - d.height) / 2, d.width, d.height);
                        x += d.width;
                        before = c;
                    }
                }
                y += line.height + gap;
            }
        }
    }
}
