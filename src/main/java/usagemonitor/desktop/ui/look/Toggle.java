package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JToggleButton;

/**
 * An on/off switch drawn as a pill.
 *
 * The track is filled green when on and red when off, a white knob sits at one end,
 * and the word {@link #ON} or {@link #OFF} sits in white in the space beside it.
 */
public final class Toggle extends JToggleButton
{
    private static final long serialVersionUID = 1L;

    /** Canonical switch size, before scaling. */
    public static final int W = 58;
    public static final int H = 24;

    public static final String ON = "ON";
    public static final String OFF = "OFF";

    /**
     * Transient because Theme is not Serializable. After deserialisation it is null.
     */
    private final transient Theme theme;
    private final double w;
    private final double h;

    public Toggle (Theme theme, String label)
    {
        this (theme, label, 1);
    }

    /**
     * {@code scale} grows the switch beyond its canonical size, on top of the text
     * scale; everything drawn is derived from {@code w} and {@code h}.
     */
    public Toggle (Theme theme, String label, float scale)
    {
        this.theme = theme;
        // Rounded to whole pixels. At a scale of 1.5, the switch is 87 by 36.
        this.w = Math.round (W * scale * TextSize.scale ());
        this.h = Math.round (H * scale * TextSize.scale ());
        setContentAreaFilled (false);
        setBorderPainted (false);
        setFocusPainted (false);
        setOpaque (false);
        setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        setForeground (theme.text);
        // The name tells a screen reader what the switch is for.
        getAccessibleContext ().setAccessibleName (label);
        setToolTipText (label);
    }

    @Override
    public Dimension getPreferredSize ()
    {
        // The extra 4 px leaves 2 px on each side for the focus ring drawn outside the track.
        return new Dimension ((int) w + 4, (int) h + 4);
    }

    @Override
    public Dimension getMaximumSize ()
    {
        // Same as preferred, so a layout cannot stretch the switch.
        return getPreferredSize ();
    }

    @Override
    protected void paintComponent (Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g.create ();
        try
        {
            g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Centred in whatever size the layout grants.
            double x = (getWidth () - w) / 2.0;
            double y = (getHeight () - h) / 2.0;
            boolean on = isSelected ();

            // Track -- green when on, red when off.
            Color fill = on ? Theme.SWITCH_ON : Theme.SWITCH_OFF;
            // A disabled switch keeps its colour at 40% alpha.
            if (!isEnabled ()) fill = Theme.alpha (fill, 0.4);
            g2.setColor (fill);
            g2.fill (new RoundRectangle2D.Double (x, y, w, h, h, h));

            // Knob size scales with the switch height, 3px in from the edge.
            double knob = h - 6.0;

            // The word, with its font sized to the switch height.
            g2.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // 10 pt at the canonical height of 24; a 36 px switch gets 15 pt.
            g2.setFont (new Font (Theme.family (), Font.BOLD, 10).deriveFont ((float) (10 * h / H)));
            FontMetrics fm = g2.getFontMetrics ();
            String word = on ? ON : OFF;
            // Centre it in the free space between the track edge and the knob.
            double room = w - knob - 6;       // free width between the track edge and the knob
            // At 58 by 24 the knob is 18, so room is 34 and the word is centred in those 34 px.
            double inset = (room - fm.stringWidth (word)) / 2;
            // When on, the knob is at the right, so the word sits in the left space; when off, it
            // sits in the right space.
            double textX = on ? x + 3 + inset : x + w - 3 - room + inset;
            g2.setColor (isEnabled () ? Theme.SWITCH_WORD : Theme.alpha (Theme.SWITCH_WORD, 0.6));
            // Centres the text's line box vertically in the track, then moves to the baseline.
            g2.drawString (word, (float) textX, (float) (y + (h - fm.getHeight ()) / 2.0 + fm.getAscent ()));

            // A violet ring when focused.
            if (hasFocus ())
            {
                g2.setColor (Theme.alpha (theme.violet, 0.8));
                g2.setStroke (new BasicStroke (1.5f));
                // 2 px outside the track, inside the padding added by getPreferredSize.
                g2.draw (new RoundRectangle2D.Double (x - 2, y - 2, w + 4, h + 4, h + 4, h + 4));
            }

            // Knob -- on the right when on, on the left when off.
            double kx = on ? x + w - 3 - knob : x + 3;
            // The knob is painted last so it sits above the word and the focus ring.
            g2.setColor (Color.WHITE);
            g2.fill (new Ellipse2D.Double (kx, y + 3, knob, knob));
        }
        finally
        {
            g2.dispose ();
        }
    }
}
