/*
 * Holds token amounts per kind of work for each of three time windows and derives a window's total
 * and whole percentages, the latter through WorkKinds.percents. Instances come from of or sum, and
 * none of the shown methods change them afterwards.
 */
package usagemonitor.core;

import java.util.Arrays;
import java.util.List;
import usagemonitor.core.WorkKinds.Kind;

public final class WorkSplit {

    public enum Window {
        FIVE_HOUR("5-hour"), WEEK("Week"), TODAY("Today");

        public final String label;

        Window(String label) {
            this.label = label;
        }
    }

    public static final WorkSplit EMPTY = new WorkSplit(new double[Window.values().length][Kind.values().length]);

    /**
     * Indexed [window ordinal][kind ordinal], as amount, total and percents read it.
     */
    private final double[][] amounts;

    private WorkSplit(double[][] amounts) {
        this.amounts = amounts;
    }

    /**
     * Arrays go in Window order, five-hour, week, today; each needs one entry per Kind or the call
     * throws. Negatives become 0, and values are copied, so later changes to the inputs don't
     * reach the split.
     */
    public static WorkSplit of(double[] fiveHour, double[] week, double[] today) {
        int kinds = Kind.values().length;
        double[][] grid = new double[Window.values().length][];
        double[][] sources = {fiveHour, week, today};
        for (int w = 0; w < grid.length; w++) {
            if (sources[w].length != kinds) throw new IllegalArgumentException("one amount per kind of work");
            grid[w] = new double[kinds];
            for (int k = 0; k < kinds; k++) grid[w][k] = Math.max(0, sources[w][k]);
        }
        return new WorkSplit(grid);
    }

    /**
     * Adds splits cell by cell; an empty list gives all zeros.
     */
    public static WorkSplit sum(List<WorkSplit> splits) {
        double[][] grid = new double[Window.values().length][Kind.values().length];
        for (var split : splits) for (int w = 0; w < grid.length; w++) for (int k = 0; k < grid[w].length; k++) {
            grid[w][k] += split.amounts[w][k];
        }
        return new WorkSplit(grid);
    }

    public double amount(Window window, Kind kind) {
        return amounts[window.ordinal()][kind.ordinal()];
    }

    public double total(Window window) {
        return Arrays.stream(amounts[window.ordinal()]).sum();
    }

    public boolean isEmpty(Window window) {
        return total(window) <= 0;
    }

    /**
     * A fresh array adding to 100, or all zeros when the window is empty.
     */
    public int[] percents(Window window) {
        return WorkKinds.percents(amounts[window.ordinal()]);
    }
}
