package usagemonitor.core;

import java.util.Locale;

/**
 * How full a conversation is, measured against its model's context window,
 * so the chip reads "312k / 1M" instead of bare tokens.
 *
 * <p>A reported number that claims more than its window holds (by more than
 * {@link #PAST_COMPACT}) is not trusted against that window; a fallback window
 * is used instead, and the fill is then marked approximate.
 */
public record ContextFill(long used, long window, boolean approx) {

    /** The usual context window. */
    public static final long USUAL = 200_000L;
    /** The large context window. */
    public static final long LARGE = 1_000_000L;
    /** How far past its window a number can sit before it is not that window. */
    public static final double PAST_COMPACT = 1.10;

    public ContextFill {
        // Negative usage reads as zero and the window is at least 1, so pct never divides by zero.
        used = Math.max(0, used);
        window = Math.max(1, window);
    }

    /**
     * The fill of a conversation from what it reported.
     *
     * @param reported the tokens in use
     * @param newest   the window reported alongside, or 0
     * @param filed    a fallback window, or 0
     */
    public static ContextFill measured(long reported, long newest, long filed) {
        // With no usage reported there is no fill at all, and callers get null.
        if (reported <= 0) {
            return null;
        }
        // The reported window gets ten percent of slack: with a 200k window, up to 220k still
        // counts as exact.
        if (newest > 0 && reported <= newest * PAST_COMPACT) {
            return new ContextFill(reported, newest, false);
        }
        // Claims more than its own window allows, so use the fallback if it holds.
        if (filed > 0 && reported <= filed) {
            return new ContextFill(reported, filed, true);
        }
        // Nothing known holds it, so guess a window.
        return assumed(reported);
    }

    /** As {@link #measured(long, long, long)}, then {@link #choose} with the rewritten window. */
    public static ContextFill measured(
            long reported, long newest, long filed, Long rewrote, boolean confirmed) {
        return choose(measured(reported, newest, filed), rewrote, confirmed);
    }

    /**
     * Takes the rewritten window as exact when it is confirmed and positive;
     * otherwise the fill stands as it is.
     */
    public static ContextFill choose(ContextFill fill, Long rewrote, boolean confirmed) {
        if (fill == null || !confirmed || rewrote == null || rewrote <= 0) {
            return fill;
        }
        // Keeps the measured usage, swaps in the confirmed window and drops the approximate mark.
        return new ContextFill(fill.used, rewrote, false);
    }

    /** The most it is worth assuming for a conversation this large. */
    public static ContextFill assumed(long reported) {
        if (reported <= 0) {
            return null;
        }
        // Past 200k the large window is guessed, so 250k reads against 1M. Past 1M the window
        // stays 1M and pct stops at 100.
        long window = reported > USUAL ? LARGE : USUAL;
        return new ContextFill(reported, window, true);
    }

    public double pct() {
        return Math.min(100.0, 100.0 * used / window);
    }

    /** {@code 312k}, {@code 1.2M}, or a small number as is - never {@code 1000k}. */
    public static String tokens(long n) {
        if (n < 1_000) {
            return Long.toString(n);
        }
        // From here the M form would round to 1000M, so this switches to B. For example,
        // 999,950,000 rounds to 1.00, the trailing zeros go, and it reads 1B.
        if (n >= 999_950_000L) {
            double b = Math.round(n / 1e7) / 100.0;
            return String.format(Locale.ROOT, "%.2f", b).replaceAll("\\.?0+$", "") + "B";
        }
        if (n >= 1_000_000L) {
            return trim(n / 1e6) + "M";
        }
        return trim(n / 1e3) + "k";
    }

    private static String trim(double value) {
        // Keeps one decimal and drops it when it is zero: 312,400 gives 312.4 and 312,000 gives
        // 312.
        double rounded = Math.round(value * 10) / 10.0;
        String s = String.format(Locale.ROOT, "%.1f", rounded);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** The usage with the window size against it. */
    public String of() {
        return approx
                ? "about " + tokens(used) + " of " + tokens(window) + " (approx.)"
                : tokens(used) + " of " + tokens(window) + " tokens";
    }

    /** "312k of 1M". */
    public String pair() {
        return tokens(used) + " of " + tokens(window);
    }

    /** The unit, marked when the window is guessed. */
    public String unit() {
        return approx ? "tokens (approx.)" : "tokens";
    }

    /** The same reading, squeezed tight enough for a status line. */
    public String slash() {
        return tokens(used) + " / " + tokens(window) + (approx ? " approx." : "");
    }

    /** The amount on its own, for lines that did not ask how big the window is. */
    public String amount() {
        return (approx ? "≈ " : "") + tokens(used);
    }

    /** The window's size on its own, for a line that already said what was in it. */
    public String ofWindow() {
        return approx
                ? "of about " + tokens(window) + " tokens (approx.)"
                : "of " + tokens(window) + " tokens in its window";
    }
}
