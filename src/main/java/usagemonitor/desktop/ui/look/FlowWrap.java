package usagemonitor.desktop.ui.look;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A {@link FlowLayout} whose preferred size is the size of its wrapped rows at
 * the host's width, so a parent gives it the height its rows take. Before the
 * host has a width it prefers one row.
 */
public class FlowWrap extends FlowLayout {
    private static final long serialVersionUID = 1L;

    public FlowWrap(final int align, final int hgap, final int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(final Container host) {
        return rows(host, false);
    }

    @Override
    public Dimension minimumLayoutSize(final Container host) {
        return rows(host, true);
    }

    /** The size of all the children on one row. */
    Dimension oneLine(final Container host) {
        return super.preferredLayoutSize(host);
    }

    /** The rows where {@link FlowLayout#layoutContainer} breaks them at the host's width. */
    private Dimension rows(final Container host, final boolean least) {
        synchronized (host.getTreeLock()) {
            Insets in = host.getInsets();
            int room = host.getWidth() - in.left - in.right - getHgap() * 2;
            if (room <= 0) {
                room = Integer.MAX_VALUE;
            }
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : host.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = least ? c.getMinimumSize() : c.getPreferredSize();
                if (rowWidth > 0 && (long) rowWidth + d.width > room) {
                    width = Math.max(width, rowWidth);
                    height += (height == 0 ? 0 : getVgap()) + rowHeight;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth == 0 ? 0 : getHgap()) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += (height == 0 ? 0 : getVgap()) + rowHeight;
            return new Dimension(width + in.left + in.right + getHgap() * 2,
                    height + in.top + in.bottom + getVgap() * 2);
        }
    }
}

