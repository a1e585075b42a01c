package usagemonitor.android.logic;

import java.util.List;

/**
 * Which tile is shown when several take turns. The index is derived from
 * wall time, so every view that asks at the same moment shows the same
 * tile.
 */
public final class Rotation {
    private Rotation() {
    }

    /** The choice nearest to the given seconds. */
    public static int clamp(int seconds) {
        // Ties keep the smaller choice, since only a strictly closer one replaces it. Example: 20
        // gives 10. The long casts keep extreme inputs from overflowing.
        int best = CHOICES.get(0);
        for (int c : CHOICES)
            if (Math.abs((long) c - seconds) < Math.abs((long) best - seconds)) best = c;
        return best;
    }

    /**
     * Which tile shows now. With one tile or none this is 0.
     */
    public static int index(long now, int seconds, int tiles) {
        if (tiles <= 1) return 0;
        // Seconds must be above 0, or the division throws. Turns change at multiples of the period
        // since the epoch, and floorMod keeps the index non-negative.
        long period = seconds * 1000L;
        return (int) Math.floorMod(Math.floorDiv(now, period), (long) tiles);
    }

    public static long nextChange(long now, int seconds) {
        long period = seconds * 1000L;
        // Example: now 65 000 with 30 s gives 90 000.
        return (Math.floorDiv(now, period) + 1) * period;
    }

    /**
     * Time to the next change, at least 250 ms; -1 with one tile or none.
     */
    public static long delay(long now, int seconds, int tiles) {
        if (tiles <= 1) return -1;
        // Exactly on a boundary the delay is a full period, never 0.
        return Math.max(250, nextChange(now, seconds) - now);
    }

    /**
     * "Every 30 s", "Every 5 min".
     */
    public static String label(int seconds) {
        // Minutes are truncated: 90 gives "Every 1 min".
        return seconds < 60
                ? "Every " + seconds + " s"
                : "Every " + seconds / 60 + " min";
    }

    public static final List<Integer> CHOICES = List.of(10, 30, 60, 300, 900);
    public static final int DEFAULT_SECONDS = 30;
}
