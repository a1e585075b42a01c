package usagemonitor.desktop.ui.look;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * A scrollbar with no frame -- just the thumb.
 *
 * No arrow buttons and no track are drawn; only the rounded handle.
 */
public final class ThinScrollBar extends BasicScrollBarUI
{
    /** Narrow enough to float; wide enough to grab. */
    static final int WIDTH = 10;

    /**
     * Preferred minimum thumb length in pixels.
     */
    private static final int LEAST = 30;

    private final Theme theme;

    public ThinScrollBar (Theme theme)
    {
        this.theme = theme;
    }

    /** Applies to a bar and fixes its footprint. */
    public static void apply (JScrollBar bar, Theme theme)
    {
        bar.setUI (new ThinScrollBar (theme));
        bar.setOpaque (false);
        // Both dimensions are set to WIDTH; a bar's layout uses the one across the bar.
        bar.setPreferredSize (new Dimension (WIDTH, WIDTH));
    }

    @Override
    protected JButton createDecreaseButton (int orientation)
    {
        // The base UI still needs a button object here; zero size leaves it no room.
        return none ();
    }

    @Override
    protected JButton createIncreaseButton (int orientation)
    {
        return none ();
    }

    @Override
    protected Dimension getMinimumThumbSize ()
    {
        // Long enough to grab, but never more than half the bar, so a short bar
        // still has room for the thumb.
        int track = scrollbar == null ? 0 : Math.max (scrollbar.getWidth (), scrollbar.getHeight ());
        // A 40 px bar gives min(30, 20) = 20, never below the base UI's minimum height. The same
        // value is used for both dimensions.
        int floor = Math.max (super.getMinimumThumbSize ().height, Math.min (LEAST, track / 2));
        return new Dimension (floor, floor);
    }

    private static JButton none ()
    {
        var b = new JButton ();
        b.setPreferredSize (new Dimension (0, 0));
        b.setMinimumSize (new Dimension (0, 0));
        b.setMaximumSize (new Dimension (0, 0));
        return b;
    }

    @Override
    protected void paintTrack (Graphics g, JComponent c, Rectangle r)
    {
        // Nothing: only the thumb is drawn.
    }

    @Override
    protected void paintThumb (Graphics g, JComponent c, Rectangle r)
    {
        // A disabled bar draws nothing, not even the thumb.
        if (r.isEmpty () || !scrollbar.isEnabled ()) return;

        Graphics2D g2 = (Graphics2D) g.create ();
        try
        {
            g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Faint at rest, a little stronger under the mouse.
            g2.setColor (Theme.alpha (theme.text, isThumbRollover () ? .35 : .18));
            // The arc equals the thumb's width, so a vertical thumb gets fully round ends. On a 10
            // px bar the thumb is 6 px wide.
            int inset = 2;
            double width = r.width - 2.0 * inset;
            g2.fill (new RoundRectangle2D.Double (r.x + inset, r.y + inset,
                width, r.height - 2.0 * inset, width, width));
        }
        finally
        {
            g2.dispose ();
        }
    }
}
