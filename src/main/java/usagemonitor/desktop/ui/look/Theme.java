package usagemonitor.desktop.ui.look;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import usagemonitor.core.Appearance;
import usagemonitor.core.Light;

/**
 * The palettes and fonts of the looks.
 */
public final class Theme
{
    /** Whether the surfaces are dark. */
    public final boolean dark;
    /** Whether this is the Neon look, which uses the bundled faces and the accent pool. */
    public final boolean neon;

    /** Accent pool that monitor colours cycle through; empty outside Neon. */
    private final Color[] accents;

    // -- surfaces ---------------------------------------------------------------

    public final Color backgroundTop;
    public final Color backgroundBottom;
    public final Color sidebar;
    public final Color card;
    public final Color cardEdge;

    // -- text -------------------------------------------------------------------

    public final Color text;
    public final Color textDim;
    public final Color textFaint;
    public final Color track;

    // -- status -----------------------------------------------------------------

    public final Color green;
    public final Color amber;
    public final Color red;
    public final Color violet;
    public final Color blue;

    /**
     * Palette layout, which must match the constructor: indices 0 to 1 are backgrounds, 2 to 4 are
     * sidebar, card and edge, 5 to 7 are text, 8 is the track, and 9 to 13 are green, amber, red,
     * violet and blue. Only indices 2, 3, 4 and 8 read the top byte as alpha; the others are
     * opaque. CLASSIC is this same instance.
     */
    public static final Theme DARK = new Theme (true,
        new int[] {0x14141C, 0x0B0B10,
            0x3C10101A, 0xB81A1A22, 0x24FFFFFF,
            0xF4F4F8, 0xA4A4B4, 0x9090A2, 0x2EFFFFFF,
            0x34D399, 0xF5B83D, 0xF87171, 0x8B7CF6, 0x60A5FA});

    /** Classic uses the dark palette. */
    public static final Theme CLASSIC = DARK;

    /** The Neon look, with its own accent pool. */
    public static final Theme NEON = new Theme (true, true,
        new int[] {0x07080D, 0x040509,
            0x80080A10, 0xE00B0E16, 0x55FF7A1A,
            0xF2F5FA, 0xA9B3C4, 0x8C96A8, 0x2AFFFFFF,
            0x2BF59A, 0xFFD21F, 0xFF5E62, 0xC084FF, 0x4DB8FF},
        new int[] {0xFF7A1A, 0x19E6D6, 0xFF4FC3, 0xB8F23A, 0xA97CFF, 0x5CB6FF});

    /** Text inks for Classic's status colours, handed out by {@link #ink}. */
    private static final Color CLASSIC_GREY_INK = new Color (0xA8A8B8);
    private static final Color CLASSIC_RED_INK = new Color (0xF88080);
    private static final Color CLASSIC_VIOLET_INK = new Color (0xA396F6);
    private static final Color CLASSIC_BLUE_INK = new Color (0x69ABFA);

    public static final Theme LIGHT = new Theme (false,
        new int[] {0xF4F4F8, 0xE8E8F0,
            0x14FFFFFF, 0xE6FFFFFF, 0x1A000000,
            0x15151C, 0x55556A, 0x76768A, 0x1A000000,
            0x0B8457, 0xA86A00, 0xCC2F2F, 0x5B47D6, 0x1F6FCF});

    /** The switch fill when on and when off. */
    public static final Color SWITCH_ON = new Color (0x1A7F45);

    public static final Color SWITCH_OFF = new Color (0xCC2F2F);

    /** The word inside the switch. */
    public static final Color SWITCH_WORD = Color.WHITE;

    public static final Color NEON_TEAL = new Color (0x4BC2BB);

    public static final Color NEON_CLOCK = new Color (0x18CCC5);

    public static final Color NEON_TEAL_DIM = new Color (0x59A09B);

    /** Percentages from which the status turns amber and red. */
    public static final double AMBER_FROM = 75;
    /**
     * Both bounds are inclusive, so exactly 75 is amber and exactly 95 is red.
     */
    public static final double RED_FROM = 95;

    // -- typography ----------------------------------------------------------------

    /** UI families in order of preference; the first installed one is used. */
    private static final String[] PREFERRED_FONTS =
        {"Segoe UI Variable Text", "Segoe UI", "Inter", "SF Pro Text", "Helvetica Neue", "Cantarell", "DejaVu Sans"};

    /**
     * Cached after the first call, under the Theme.class lock that the static synchronized
     * family() holds.
     */
    private static String family;

    public static synchronized String family ()
    {
        if (family == null)
        {
            // A Java logical family that is always available. It stays in use when headless or
            // when no preferred family is installed.
            family = "Dialog";
            // No font enumeration when headless.
            if (!GraphicsEnvironment.isHeadless ())
            {
                String[] available = GraphicsEnvironment.getLocalGraphicsEnvironment ()
                    .getAvailableFontFamilyNames (Locale.ROOT);
                for (String f : PREFERRED_FONTS)
                {
                    if (Arrays.asList (available).contains (f))
                    {
                        family = f;
                        break;
                    }
                }
            }
        }
        return family;
    }

    /** Creates a font carrying the current text scale ({@link TextSize}). */
    public static Font font (int style, float size)
    {
        // Built at 12 and then resized, so the requested size times the scale is the real size.
        // Size 13 at a scale of 1.5 gives 19.5 pt.
        return new Font (family (), style, 12).deriveFont (size * TextSize.scale ());
    }

    /** A monospace font carrying the current text scale. */
    public static Font mono (float size)
    {
        return new Font (Font.MONOSPACED, Font.PLAIN, 12).deriveFont (size * TextSize.scale ());
    }

    /**
     * The family for display type: in Neon, {@code Bahnschrift} where installed,
     * otherwise the UI family.
     */
    public String displayFamily ()
    {
        if (!neon)
        {
            return family ();
        }
        // The same lock as family(), wideBase() and textBase(); calling family() while holding it
        // is reentrant.
        synchronized (Theme.class)
        {
            if (displayFamily == null)
            {
                displayFamily = family ();
                if (!GraphicsEnvironment.isHeadless ()
                    && Arrays.asList (GraphicsEnvironment.getLocalGraphicsEnvironment ()
                        .getAvailableFontFamilyNames (Locale.ROOT))
                        .contains (NEON_DISPLAY))
                {
                    displayFamily = NEON_DISPLAY;
                }
            }
            return displayFamily;
        }
    }

    static final String NEON_DISPLAY = "Bahnschrift";

    /**
     * Static and shared, but only Neon instances ever fill it.
     */
    private static String displayFamily;

    /** {@link #font(int, float)} in the display family. */
    public Font display (int style, float size)
    {
        return new Font (displayFamily (), style, 12).deriveFont (size * TextSize.scale ());
    }

    /** The bundled wide face {@link #wide} uses in Neon. */
    static final String WIDE_RESOURCE = "/fonts/Orbitron-Bold.ttf";

    private static Font wideBase;
    private static boolean wideTried;

    /** The wide face at unit size, or null when the bundle is missing (see {@link #wide}). */
    static Font wideBase ()
    {
        synchronized (Theme.class)
        {
            // The flag is set before loading, so a missing or broken resource is tried once and
            // then stays null.
            if (!wideTried)
            {
                wideTried = true;
                try (InputStream in = Theme.class.getResourceAsStream (WIDE_RESOURCE))
                {
                    // A null stream means the resource is not bundled.
                    wideBase = in == null ? null : Font.createFont (Font.TRUETYPE_FONT, in);
                }
                catch (IOException | FontFormatException ex)
                {
                    wideBase = null;
                }
            }
            return wideBase;
        }
    }

    /** {@link #font(int, float)} in the wide face, or the display family when it is absent. */
    public Font wide (int style, float size)
    {
        Font base = neon ? wideBase () : null;
        // The wide face is always derived as PLAIN, so the style is used only by the display
        // fallback.
        return base == null ? display (style, size) : base.deriveFont (Font.PLAIN, size * TextSize.scale ());
    }

    // -- text -------------------------------------------------------------------

    /**
     * Body text in Neon, set in the bundled Barlow cuts: {@link #MEDIUM} picks the
     * Medium cut, bold the SemiBold cut, anything else the Regular cut. Outside Neon,
     * or when the cut is missing, falls back to {@link #font(int, float)}.
     */
    public Font text (int style, float size)
    {
        // Cut 1 needs exactly MEDIUM. MEDIUM combined with other bits falls through to the bold
        // test, and has no bold bit.
        int cut = style == MEDIUM ? 1 : (style & Font.BOLD) != 0 ? 2 : 0;
        Font base = neon ? textBase (cut) : null;
        if (base == null)
        {
            // Font has no Medium weight, so the fallback uses bold instead. A style of 4 passed
            // straight to Font would not be a valid style.
            return font (style == MEDIUM ? Font.BOLD : style, size);
        }
        // The weight comes from the cut; bold is never synthesised over it, only italic.
        return base.deriveFont ((style & Font.ITALIC) != 0 && style != MEDIUM ? Font.ITALIC : Font.PLAIN,
            size * TextSize.scale ());
    }

    /** A style asking {@link #text} for Barlow's Medium cut; {@code java.awt.Font} has no numeric weight. */
    public static final int MEDIUM = 4;

    /** Barlow's cuts: Regular, Medium, SemiBold. */
    static final String[] TEXT_RESOURCES =
        {"/fonts/Barlow-Regular.ttf", "/fonts/Barlow-Medium.ttf", "/fonts/Barlow-SemiBold.ttf"};

    /**
     * Slots follow TEXT_RESOURCES: Regular, Medium, SemiBold. A slot stays null if its cut failed
     * to load.
     */
    private static final Font[] textBase = new Font[3];

    private static boolean textTried;

    /** A Barlow cut at unit size, or null when the bundle is missing. */
    private static Font textBase (int cut)
    {
        synchronized (Theme.class)
        {
            if (!textTried)
            {
                // All three cuts load on the first call, and each can fail on its own. After that,
                // results are only read.
                textTried = true;
                for (int f = 0; f < 3; f++)
                {
                    try (InputStream in = Theme.class.getResourceAsStream (TEXT_RESOURCES[f]))
                    {
                        textBase[f] = in == null ? null : Font.createFont (Font.TRUETYPE_FONT, in);
                    }
                    catch (IOException | FontFormatException ex)
                    {
                        textBase[f] = null;
                    }
                }
            }
            return textBase[cut];
        }
    }

    /** The palette for a look: Classic for Classic, Neon otherwise. */
    public static Theme forLook (Appearance.Look look)
    {
        // Any look other than CLASSIC, null included, gets Neon.
        return look == Appearance.Look.CLASSIC ? CLASSIC : NEON;
    }

    /** The number of accent slots. */
    public int accentCount ()
    {
        return accents.length;
    }

    /** The monitor colour for slot {@code index}, cycling the accent pool; null without a pool. */
    public Color accent (int index)
    {
        // Callers must supply their own colour when this returns null, as it does in Classic and
        // Light.
        if (accents.length == 0) return null;
        // floorMod, not %: % is a remainder, negative for a negative index, indexing off the pool.
        return accents[Math.floorMod (index, accents.length)];
    }

    /** Status colour for a percentage, with {@code fallback} below amber when given. */
    public Color forPct (double pct, Color fallback)
    {
        // NaN shows as faint, so a missing reading never shows as green.
        if (Double.isNaN (pct)) return textFaint;
        // Red is checked before amber because the thresholds overlap upward.
        if (pct >= RED_FROM) return red;
        if (pct >= AMBER_FROM) return amber;
        return fallback == null ? green : fallback;
    }

    // -- construction -----------------------------------------------------------

    private Theme (boolean dark, int[] s)
    {
        this (dark, false, s, new int[0]);
    }

    /**
     * s needs at least 14 entries. Accent colours are always opaque.
     */
    private Theme (boolean dark, boolean neon, int[] s, int[] accentRgb)
    {
        this.dark = dark;
        this.neon = neon;
        this.accents = new Color[accentRgb.length];
        for (int i = 0; i < accentRgb.length; i++)
            accents[i] = rgb (accentRgb[i]);
        backgroundTop = rgb (s[0]);
        backgroundBottom = rgb (s[1]);
        sidebar = rgba (s[2]);
        card = rgba (s[3]);
        cardEdge = rgba (s[4]);
        text = rgb (s[5]);
        textDim = rgb (s[6]);
        textFaint = rgb (s[7]);
        track = rgba (s[8]);
        green = rgb (s[9]);
        amber = rgb (s[10]);
        red = rgb (s[11]);
        violet = rgb (s[12]);
        blue = rgb (s[13]);
    }

    /**
     * The top byte is ignored, so the colour is opaque.
     */
    private static Color rgb (int v)
    {
        return new Color (v);
    }

    /**
     * The top byte is alpha, so 0x80 is about half transparent.
     */
    private static Color rgba (int v)
    {
        return new Color (v, true);
    }

    /** The UI colour for a light. */
    public Color of (Light l)
    {
        // No light shows as faint, like a NaN percentage.
        if (l == null) return textFaint;
        // No default branch, so a new Light constant will not compile until it is handled here.
        return switch (l) {
            case GREEN -> green;
            case YELLOW -> amber;
            case RED -> red;
        };
    }

    /** Status colour for a percentage. */
    public Color forPct (double pct)
    {
        // Matches forPct(pct, null).
        if (Double.isNaN (pct)) return textFaint;
        if (pct >= RED_FROM) return red;
        if (pct >= AMBER_FROM) return amber;
        return green;
    }

    /**
     * The text ink for one of Classic's colours: red, violet and blue get their inks,
     * the dim and faint greys the grey ink; any other colour is returned as it is.
     */
    public static Color ink (Color c)
    {
        // c must not be null. equals compares RGB and alpha, so only exact Classic colours are
        // swapped; Neon and Light colours pass through.
        if (c.equals (CLASSIC.red)) return CLASSIC_RED_INK;
        if (c.equals (CLASSIC.violet)) return CLASSIC_VIOLET_INK;
        if (c.equals (CLASSIC.blue)) return CLASSIC_BLUE_INK;
        if (c.equals (CLASSIC.textFaint) || c.equals (CLASSIC.textDim)) return CLASSIC_GREY_INK;
        return c;
    }

    /** The fill of a main control, brighter when intensified. */
    public Color mainFill (boolean intensified)
    {
        // Returns a new Color on every call.
        return neon ? new Color (intensified ? 0x9450E0 : 0x7E3CD0)
            : new Color (intensified ? 0x6D5CE6 : 0x5F4DDB);
    }

    /** Same colour at a fractional alpha -- name the intent, not the byte. */
    public static Color alpha (Color c, double fraction)
    {
        // Clamped to 0 to 1 and replaces c's own alpha rather than scaling it. 0.32 gives 82 and
        // 0.85 gives 217.
        int a = (int) Math.round (Math.max (0, Math.min (1, fraction)) * 255);
        return new Color (c.getRed (), c.getGreen (), c.getBlue (), a);
    }
}
