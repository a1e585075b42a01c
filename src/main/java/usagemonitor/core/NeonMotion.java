package usagemonitor.core;

/**
 * The time model behind the screensaver — when a neon sign flickers and
 * where the rain drops are. Every value is a pure function of its inputs,
 * so the same seed and time always give the same picture.
 */
public final class NeonMotion {

    private NeonMotion() {}

    /** Length of one flicker slot; at most one flicker happens per slot. */
    public static final long SLOT_MS = 2600L;
    /** How dim a sign gets at its darkest. */
    public static final double DIMMEST = 0.55;

    /**
     * 1 while the sign is lit, between DIMMEST and 1 while a slot is
     * flickering.
     */
    public static double flicker(long phase, int seed) {
        // floorDiv and floorMod keep slots aligned even for a negative phase.
        var slot = Math.floorDiv(phase, SLOT_MS);
        // One roll decides the whole slot.
        long roll = mix(slot * 0x9E3779B97F4A7C15L + seed);

        // Most slots the sign stays lit: only a quarter of them flicker.
        if ((roll & 0xFF) >= 64) return 1.0;

        long t = Math.floorMod(phase, SLOT_MS);
        // dipAt goes up to 2299 ms and dipLen up to 249 ms. A dip that starts late is therefore
        // cut off at the slot's end.
        long dipAt = (roll >>> 8) % 2300L;
        long dipLen = 90L + (roll >>> 24) % 160L;
        if (t < dipAt || t >= dipAt + dipLen) return 1.0;

        // Alternates dim and lit every 35 ms during the dip.
        boolean out = (t - dipAt) / 35 % 2 == 0;
        // depth runs from 0.5 to 1.0, so the dim value lies between 0.775 and 0.55.
        double depth = 0.5 + ((roll >>> 40) & 0xFF) / 510.0;
        return out ? 1.0 - (1.0 - DIMMEST) * depth : 1.0;
    }

    /**
     * Where one rain drop is, given the panel size and the progress of time.
     * @return {x1, y1, x2, y2}, the streak's upper and lower ends
     */
    public static double[] drop(long seed, int column, double cellW, double span, double progress) {
        long w = mix(seed + column * 7919L);
        double drift = 0.18;  // sideways drift per unit of fall
        long period = 520 + (w & 0x1FF);  // each drop falls at its own speed
        double size = 10 + ((w >>> 12) & 15);  // this drop's own length
        // x runs from -span*drift to cellW, so drops that drift in from the left still reach the
        // panel.
        double x = ((w >>> 20) & 0xFFFF) / 65535.0 * (cellW + span * drift) - span * drift;
        double off = ((w >>> 40) & 0xFFFF) / 65535.0 * (span + size);
        // pos runs from -size up to span. At -size the streak's lower end sits exactly at the top
        // edge.
        double pos = (off + progress * period) % (span + size) - size;
        double head = x + pos * drift;
        return new double[] { head, pos, head + size * drift, pos + size };
    }

    /**
     * How many rain drops a panel of this size carries — one per 7000 square
     * units, at least 40.
     */
    public static int drops(double cellW, double cellH) {
        // For example, 800 by 600 gives 68 drops. Any panel under 280000 square units gets 40.
        return (int) Math.max(40, cellW * cellH / 7000);
    }

    /** Splitmix64 finalizer. */
    public static long mix(long z) {
        z ^= z >>> 30;
        z *= 0xBF58476D1CE4E5B9L;
        z ^= z >>> 27;
        z *= 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
