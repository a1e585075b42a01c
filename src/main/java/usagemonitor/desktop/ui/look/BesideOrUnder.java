/*
 * Places the first two children of a container either side by side or one above the other. The
 * choice compares their one-line natural widths plus the gap with the container's inner width.
 * natural reads a FlowWrap or WrapRow host's one-line width in place of its wrapped width. beside
 * applies the width test, and both preferredLayoutSize and layoutContainer call it, so the
 * reported size and the placement agree. Only children 0 and 1 are ever given bounds.
 */
package usagemonitor.desktop.ui.look;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out two children side by side while their natural widths (plus the
 * gap) fit the available width, and one above the other otherwise.
 *
 * The choice depends only on the available width. {@link FlowWrap}- and
 * {@link WrapRow}-hosted children report their one-line natural widths (via
 * {@link #natural}), so the choice settles in a single pass.
 */
public final class BesideOrUnder implements LayoutManager {

    /**
     * Horizontal pixels between the two children when they sit beside each other.
     */
    private final int gap;
    /**
     * Vertical pixels between the first and second child when they are stacked.
     */
    private final int under;

    public BesideOrUnder(int gap, int under) {
        this.gap = gap;
        this.under = under;
    }

    /** One-line natural width: the width a {@link FlowWrap}- or
     *  {@link WrapRow}-hosted child needs, never its measured wrapped width
     *  (which shrink-wraps to whatever space it was given and must not be fed
     *  back into an available-width decision). */
    static int natural(java.awt.Component child) {
        if (child instanceof java.awt.Container flowHost
                && flowHost.getLayout() instanceof FlowWrap flow) {
            return flow.oneLine(flowHost).width;
        }
        if (child instanceof java.awt.Container rowHost
                && rowHost.getLayout() instanceof WrapRow row) {
            return row.oneLine(rowHost).width;
        }
        return child.getPreferredSize().width;
    }

    /**
     * With fewer than two children, or no known width yet (a host not yet sized has width 0), the
     * row layout is kept. Example: natural widths 120 and 80 with gap 8 stay beside while
     * available is at least 208.
     */
    boolean beside(Container host, int available) {
        if (host.getComponentCount() < 2 || available <= 0) {
            return true;
        }
        return natural(host.getComponent(0)) + gap + natural(host.getComponent(1)) <= available;
    }

    @Override public void addLayoutComponent(String name, java.awt.Component comp) { }

    @Override public void removeLayoutComponent(java.awt.Component comp) { }

    @Override public Dimension preferredLayoutSize(Container host) {
        synchronized (host.getTreeLock()) {
            Insets insets = host.getInsets();
            int count = host.getComponentCount();
            if (count == 0) {
                return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
            }
            Dimension first = host.getComponent(0).getPreferredSize();
            if (count == 1) {
                return new Dimension(first.width + insets.left + insets.right,
                        first.height + insets.top + insets.bottom);
            }
            Dimension second = host.getComponent(1).getPreferredSize();
            // This uses the host's current width, so before the first layout available is at most
            // 0 and beside() chooses the row size.
            int available = host.getWidth() - insets.left - insets.right;
            if (beside(host, available)) {
                return new Dimension(first.width + gap + second.width + insets.left + insets.right,
                        Math.max(first.height, second.height) + insets.top + insets.bottom);
            }
            // When stacked, the width reported is the width already available rather than the
            // children's widths, so a stacked host never asks to grow wider.
            return new Dimension(available + insets.left + insets.right,
                    first.height + under + second.height + insets.top + insets.bottom);
        }
    }

    /**
     * The width is the widest child's minimum, so a container can shrink until stacking is forced;
     * the height stays the preferred height.
     */
    @Override public Dimension minimumLayoutSize(Container host) {
        synchronized (host.getTreeLock()) {
            Insets insets = host.getInsets();
            int width = 0;
            for (java.awt.Component child : host.getComponents()) {
                width = Math.max(width, child.getMinimumSize().width);
            }
            return new Dimension(width + insets.left + insets.right,
                    preferredLayoutSize(host).height);
        }
    }

    @Override public void layoutContainer(Container host) {
        synchronized (host.getTreeLock()) {
            Insets insets = host.getInsets();
            int count = host.getComponentCount();
            int top = insets.top;
            int bottom = host.getHeight() - insets.bottom;
            int left = insets.left;
            int right = host.getWidth() - insets.right;
            if (count == 0) {
                return;
            }
            java.awt.Component first = host.getComponent(0);
            if (count == 1) {
                first.setBounds(left, top, right - left, bottom - top);
                return;
            }
            java.awt.Component second = host.getComponent(1);
            if (beside(host, right - left)) {
                // Giving the second child its final height before reading its preferred size lets
                // a size-dependent child measure at that height. It is then right-aligned at its
                // preferred width, and the first child takes what remains left of the gap.
                second.setSize(second.getWidth(), bottom - top);
                Dimension ps = second.getPreferredSize();
                second.setBounds(right - ps.width, top, ps.width, bottom - top);
                first.setBounds(left, top, right - ps.width - gap - left, bottom - top);
            } else {
                // Each child gets the full inner width before its preferred height is read, so a
                // child that wraps reports its height at that width. Example: if the first child
                // is 40 tall and under is 6, the second starts at top + 46.
                first.setSize(right - left, first.getHeight());
                int firstH = first.getPreferredSize().height;
                first.setBounds(left, top, right - left, firstH);
                second.setSize(right - left, second.getHeight());
                int secondH = second.getPreferredSize().height;
                second.setBounds(left, top + firstH + under, right - left, secondH);
            }
        }
    }
}
