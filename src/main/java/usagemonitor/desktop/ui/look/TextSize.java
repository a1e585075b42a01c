package usagemonitor.desktop.ui.look;

import java.awt.Font;
import java.util.List;
import java.util.function.Function;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * The text scale, read from the desktop's fonts.
 *
 * The fonts the theme creates carry {@link #scale}, and drawn geometry is sized
 * from it too, so text and the geometry around it grow together.
 */
public final class TextSize
{
    /** The largest scale allowed. */
    public static final float MOST = 2.25f;

    /** The desktop property whose font size sets the scale. */
    public static final String PROPERTY = "win.messagebox.font";

    /** The desktop font properties whose sizes the desktop has already grown. */
    private static final List<String> WINDOWS = List.of (PROPERTY,
        "win.menu.font", "win.status.font", "win.tooltip.font",
        "win.icon.font", "win.frame.captionFont", "win.frame.smallCaptionFont");

    private static final float PLAIN = 12;

    /**
     * Volatile, because follow() writes it while painting code reads it.
     */
    private static volatile float scale = 1;

    private TextSize ()
    {
    }

    /**
     * The scale a value implies -- a point size over the 12 it is measured against,
     * at least 1 and capped at {@value #MOST}x; 1 for anything that is not a font.
     */
    public static float from (Object value)
    {
        // An 18 pt font gives 1.5 and a 9 pt font gives 1. A 30 pt font would give 2.5 but is
        // capped at 2.25.
        return value instanceof Font font ? Math.max (1, Math.min (MOST, font.getSize2D () / PLAIN)) : 1;
    }

    /**
     * Reads the scale from the desktop's font properties and, unless it is 1, grows
     * every look-and-feel font the desktop has not already grown.
     */
    public static void follow (Function<String, Object> lookup)
    {
        scale = from (lookup.apply (PROPERTY));
        // At a scale of 1 the look-and-feel fonts are left untouched.
        if (scale == 1) return;

        UIDefaults table = UIManager.getLookAndFeelDefaults ();
        // Loops over a copy of the keys, so the puts made inside the loop cannot disturb the
        // iteration.
        for (Object key : List.copyOf (table.keySet ()))
        {
            Object value = table.get (key);
            // Fonts matching a desktop font are skipped; growing them again would scale them
            // twice.
            if (value instanceof Font font && !grown (font, lookup))
            {
                // A UIResource, so it still counts as the look and feel's default.
                UIManager.put (key, new FontUIResource (font.deriveFont (font.getSize2D () * scale)));
            }
        }
    }

    /**
     * Whether the font matches one of the desktop's fonts in family and size, and so
     * arrives already grown.
     */
    static boolean grown (Font font, Function<String, Object> lookup)
    {
        // A match needs both the same family and exactly the same float size.
        return WINDOWS.stream ()
            .map (lookup)
            .anyMatch (value -> value instanceof Font other
                && other.getFamily ().equals (font.getFamily ())
                && other.getSize2D () == font.getSize2D ());
    }

    public static float scale ()
    {
        return scale;
    }

    /** A pixel size grown by the scale, rounded to whole pixels. */
    public static int px (int value)
    {
        // At a scale of 1.5, 10 becomes 15. At 1.25, 10 becomes 12.5 and rounds to 13.
        return Math.round (value * scale);
    }

    /** A scaled size expressed back in unscaled units. */
    public static float drawn (float value)
    {
        // At a scale of 1.5, 18 becomes 12.
        return value / scale;
    }
}
