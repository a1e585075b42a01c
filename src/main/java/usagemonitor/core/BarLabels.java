package usagemonitor.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Where bar labels sit, given the bars and the plot that holds them. Pure and
 * awt-free, so the GUI only draws whatever this decides.
 *
 * <p>This finds the smallest step that leaves room: every bar, every other one,
 * every third, and so on. The labels' x rises strictly from left to right and
 * each is pinned inside the plot.
 */
public final class BarLabels {

    private BarLabels() {
    }

    /**
     * A label that belongs under a bar.
     *
     * @param bar the bar it names
     * @param x   its left edge, inside the plot, already clear of the one before
     */
    public record Placed(int bar, double x) {
    }

    /**
     * Finds a step whose labels fit, and lays them out. Empty when nothing fits.
     *
     * @param start  left edge of the plot
     * @param span   plot width
     * @param widths rendered width of each bar's label, indexed by bar
     * @param gap    clear space between two labels
     */
    public static List<Placed> place(double start, double span, double[] widths, double gap) {
        int n = widths.length;
        // At the largest step only the last bar is tried. So the result is empty only when there
        // are no bars, or when even that label is wider than the plot.
        for (int step = 1; step <= n; step++) {
            List<Placed> laid = tryStep(start, span, widths, gap, step);
            if (laid != null) {
                return laid;
            }
        }
        return List.of();
    }

    private static List<Placed> tryStep(
            double start, double span, double[] widths, double gap, int step) {
        int n = widths.length;
        // Example: a span of 300 over 10 bars gives 30 per bar. A 20-wide label under bar 2 then
        // wants start + 65.
        double slot = span / n;
        List<Placed> laid = new ArrayList<>();
        double ends = Double.NEGATIVE_INFINITY;
        // The last bar is always labelled, whatever the step.
        int first = (n - 1) % step;
        for (int bar = first; bar < n; bar += step) {
            if (widths[bar] > span) {
                return null;
            }
            // Centred on what it names, pushed only to keep it whole on the plot.
            double want = start + (bar + 0.5) * slot - widths[bar] / 2.0;
            double x = Math.max(start, Math.min(start + span - widths[bar], want));
            // Ends starts at minus infinity, so the first label never collides.
            if (x < ends + gap) {
                return null;
            }
            laid.add(new Placed(bar, x));
            ends = x + widths[bar];
        }
        return laid;
    }

    /**
     * Which bar a point is over. The plot's right edge belongs to the last bar.
     *
     * @param start left edge of the plot
     * @param span  plot width
     * @param count number of bars
     * @param x     the pointer
     * @return the bar's index, or {@code -1} outside the plot
     */
    public static int barAt(double start, double span, int count, double x) {
        if (count <= 0 || span <= 0 || x < start || x > start + span) {
            return -1;
        }
        // At x equal to the right edge the division gives count, which is clamped to the last bar.
        return Math.min(count - 1, (int) Math.floor((x - start) / (span / count)));
    }
}
