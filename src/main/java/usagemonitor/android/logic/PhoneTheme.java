package usagemonitor.android.logic;

import usagemonitor.core.Appearance;

/**
 * The palettes the phone renders with: dark, light and neon. Plain value
 * holders the screens read as data.
 */
public final class PhoneTheme
{
    /**
     * Plain dark and light themes get no accents, so accent() returns 0 and accentCount() returns
     * 0 for them.
     */
    private PhoneTheme(boolean dark, int[] colors)
    {
        this(dark, false, colors, new int[0]);
    }

    /** True for both dark themes, plain dark and neon. */
    public final boolean dark;

    /** True only for the neon theme. */
    public final boolean neon;
    public final int backgroundTop;
    public final int backgroundBottom;
    public final int card;
    public final int cardEdge;
    public final int text;
    public final int textDim;
    /** Dimmed further than textDim. */
    public final int textFaint;
    public final int track;

    // ------------------------------------------------------------ status

    public final int green;
    public final int amber;
    public final int red;

    // ------------------------------------------------------------ accents
    // Extra account colours; empty when the theme has none.

    private final int[] accents;

    public final int violet;
    public final int blue;

    /**
     * colors needs at least 13 entries, in the order assigned below; a shorter array throws
     * ArrayIndexOutOfBoundsException. The accents array is cloned, so later writes to the caller's
     * array don't reach the theme.
     */
    private PhoneTheme(boolean dark, boolean neon, int[] colors, int[] accents)
    {
        this.dark = dark;
        this.neon = neon;
        this.accents = accents.clone();
        backgroundTop = colors[0];
        backgroundBottom = colors[1];
        card = colors[2];
        cardEdge = colors[3];
        text = colors[4];
        textDim = colors[5];
        textFaint = colors[6];
        track = colors[7];
        green = colors[8];
        amber = colors[9];
        red = colors[10];
        violet = colors[11];
        blue = colors[12];
    }

    /** The word on a toggle switch. */
    public static String switchWord(boolean on)
    {
        return on ? "ON" : "OFF";
    }

    public static final int SWITCH_ON = 0xFF1A7F45;

    public static final int SWITCH_OFF = 0xFFCC2F2F;

    public static final int SWITCH_WORD = 0xffffffff;

    public static final int NEON_OVERLAY_BACKGROUND = 0xEB07080D;

    public static final int OVERLAY_BACKGROUND = 0xE614141C;

    /** The floating dial's colours. */
    public static final int DIAL_TEXT = 0xffffffff;

    public static final int DIAL_TEXT_DIM = 0xCCFFFFFF;

    public static final int DIAL_TRACK = 0x24FFFFFF;

    /** The action chip's fill alpha. */
    public static final int CHIP_FILL = 38;

    // --------------------------------------------------------------------

    public int accent(int index)
    {
        // 0 is the "no colour" value that shown() and forPct(pct, accent) fall back from.
        if (accents.length == 0)
        {
            return 0;
        }
        // floorMod wraps any index, negative ones too: with six accents, 7 gives index 1 and -1
        // gives index 5.
        return accents[Math.floorMod(index, accents.length)];
    }

    /** How many accent colours this theme offers. */
    public int accentCount()
    {
        return accents.length;
    }

    /** The colour an account actually shows: the explicit one, else the default blue. */
    public int shown(int explicit)
    {
        // 0 means "none", so a fully transparent black can never be picked as an explicit colour.
        return explicit != 0 ? explicit : blue;
    }

    /** The bars' empty track: a fixed dark one on neon, else the theme's track. */
    public int barTrack()
    {
        return neon ? 0xFF1A1F2B : track;
    }

    public static PhoneTheme of(boolean darkTheme)
    {
        return darkTheme ? PhoneTheme.DARK : PhoneTheme.LIGHT;
    }

    /** The look-aware resolver: neon for the neon look, else dark or light. */
    public static PhoneTheme of(Appearance.Look look, boolean darkTheme)
    {
        return look == Appearance.Look.NEON ? PhoneTheme.NEON : of(darkTheme);
    }

    public int forPct(java.lang.Double pct, int accent)
    {
        if (pct == null)
        {
            return textFaint;
        }
        // Thresholds are inclusive: 95 is red, 75 is amber, 74.9 is the accent (or green). At 75
        // and above the accent is ignored.
        return pct >= 95 ? red : pct >= 75 ? amber : (accent != 0 ? accent : green);
    }

    public int color(usagemonitor.android.logic.PhoneView.Light light)
    {
        return switch (light)
        {
            case GREEN -> green;
            case YELLOW -> amber;
            case RED -> red;
            // Any other light value shows faint.
            default -> textFaint;
        };
    }

    /**
     * A ratio of exactly 1.0 counts as on pace and stays green.
     */
    public int pace(java.lang.Double paceRatio)
    {
        // Ahead of pace in amber, otherwise green.
        return paceRatio == null ? textFaint : (paceRatio > 1.0 ? amber : green);
    }

    /** Three-tier percent colour (green / amber / red), faint when unknown. */
    public int forPct(java.lang.Double pct)
    {
        if (pct == null)
        {
            return textFaint;
        }
        return pct >= 95 ? red : pct >= 75 ? amber : green;
    }

    /**
     * What this colour is on TEXT, not on a fill: on light, darker
     * versions of the status and accent colours; on dark, a brighter
     * violet and red; on neon, the colour itself.
     */
    public int ink(int statusColor)
    {
        // Colours are compared by value, so an accent equal to a status colour gets that status
        // colour's ink. The faint test comes first and applies on every theme.
        if (statusColor == textFaint)
        {
            return textDim;
        }
        if (dark)
        {
            // Neon keeps every colour except faint as it is.
            return neon ? statusColor : statusColor == violet
                    ? 0xFFA296F8
                    : statusColor == red ? 0xFFF87E7E : statusColor;
        }
        if (statusColor == green)
        {
            return 0xFF086442;
        }
        if (statusColor == amber)
        {
            return 0xFF805100;
        }
        if (statusColor == red)
        {
            return 0xFFA32626;
        }
        if (statusColor == violet)
        {
            return 0xFF5441C5;
        }
        return statusColor == blue ? 0xFF1959A6 : statusColor;
    }

    /** The colour with its alpha set to the given 0-255 value. */
    public static int alpha(int rgb, int alpha)
    {
        // alpha must be 0-255; higher bits shift out of the int. Example: alpha(0xFF123456, 0x80)
        // gives 0x80123456.
        return alpha << 24 | rgb & 0xFFFFFF;
    }

    /** Standard source-over compositing onto an opaque field. */
    public static int over(int source, int field)
    {
        // The unsigned shift reads alpha as 0-255. The field's own alpha is ignored and the result
        // is always opaque. Example: 0x80FFFFFF over 0xFF000000 gives a = 128/255, so each channel
        // rounds to 128, giving 0xFF808080.
        double a = (source >>> 24) / 255.0;
        return 0xff000000
                | (int) Math.round(((source >> 16) & 0xff) * a + ((field >> 16) & 0xff) * (1 - a)) << 16
                | (int) Math.round(((source >> 8) & 0xff) * a + ((field >> 8) & 0xff) * (1 - a)) << 8
                | (int) Math.round((source & 0xff) * a + (field & 0xff) * (1 - a));
    }

    /** WCAG contrast ratio of two colours. */
    public static double contrast(int a, int b)
    {
        double lumA = luminance(a);
        double lumB = luminance(b);
        // The order of the arguments doesn't matter. The result runs from 1 (equal luminance) to
        // 21 (black on white).
        return (Math.max(lumA, lumB) + 0.05) / (Math.min(lumA, lumB) + 0.05);
    }

    /**
     * Relative luminance from 0 to 1; alpha is ignored, so translucent colours should be
     * composited with over() first.
     */
    public static double luminance(int color)
    {
        return 0.2126 * channel((color >> 16) & 0xff) + 0.7152 * channel((color >> 8) & 0xff) + 0.0722 * channel(color & 0xff);
    }

    private static double channel(int value)
    {
        double v = value / 255.0;
        // sRGB linearisation with the 0.03928 threshold used by the WCAG contrast formula.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    public static final PhoneTheme DARK = new PhoneTheme(
            true, new int[]{0xFF14141C, 0xFF0B0B10, 0xB81A1A22,
            0x24FFFFFF, 0xFFF4F4F8, 0xFFA4A4B4, 0xFF8A8A9C, 0x2EFFFFFF,
            0xFF34D399, 0xFFF5B83D, 0xFFF87171, 0xFF8B7CF6, 0xFF60A5FA});

    /**
     * CLOSE_HOT reads LIGHT.red, and static fields initialise in order, so LIGHT has to stay
     * declared above it.
     */
    public static final PhoneTheme LIGHT = new PhoneTheme(
            false, new int[]{0xFFF4F4F8, 0xFFE8E8F0, 0xE6FFFFFF,
            0x1A000000, 0xFF15151C, 0xFF55556A, 0xFF606074, 0x1A000000,
            0xFF0B8457, 0xFFA86A00, 0xFFCC2F2F, 0xFF5B47D6, 0xFF1F6FCF});

    public static final PhoneTheme NEON = new PhoneTheme(
            true, true, new int[]{0xFF07080D, 0xFF040509, 0xE00B0E16, 0x55FF7A1A, 0xFFF2F5FA,
            0xFFA9B3C4, 0xFF8C96A8, 0x2AFFFFFF,
            0xFF2BF59A, 0xFFFFD21F, 0xFFFF5E62, 0xFFC084FF, 0xFF4DB8FF},
            // the neon account accents
            new int[]{0xFFFF7A1A,
                    0xFF19E6D6, 0xFFFF4FC3, 0xFFB8F23A, 0xFFA97CFF, 0xFF5CB6FF});

    /** The close target's hot colour: the light theme's red. */
    public static final int CLOSE_HOT = PhoneTheme.LIGHT.red;

}
