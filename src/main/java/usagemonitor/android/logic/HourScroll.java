package usagemonitor.android.logic;

/**
 * The glance's hour graph made wide and scrollable: pure arithmetic on widths
 * and hours, kept out of the chart view so it is testable.
 *
 * <p>One screen width shows {@link #PER_SCREEN} hours; longer spans scroll.
 */
public final class HourScroll {

    /** Hours that fit in one screen width. */
    public static final int PER_SCREEN = 24;

    /** Where a fresh graph rests: at now (the right edge). */
    public static final int AT_NOW = 0;

    private HourScroll() {}

    /** The graph's width: one screen width per 24 hours, never less than one screen. */
    public static int width(int screenWidth, int hours) {
        // Casting to float before multiplying avoids int overflow for long spans. Spans under 24
        // hours get one screen width. For example, 1080 px and 72 hours give 3240.
        return Math.round((float) screenWidth * Math.max(PER_SCREEN, hours) / PER_SCREEN);
    }

    /**
     * The scroll offset for a distance back from now: {@code AT_NOW} shows the
     * right end, and the result never goes below the left end.
     */
    public static int scrollX(int back, int width, int view) {
        // A graph narrower than the view cannot scroll, so mostBack is 0.
        int mostBack = Math.max(0, width - view);   // the farthest the content can scroll
        // A negative back is treated as 0, which rests at now. For example, width 3240 and view
        // 1080 give mostBack 2160; back 500 gives scrollX 1660.
        return Math.max(0, mostBack - Math.max(0, back));
    }

    /** The distance back from now for a scroll offset; the inverse of {@link #scrollX}. */
    public static int fromNow(int scrollX, int width, int view) {
        int mostBack = Math.max(0, width - view);
        // An offset past mostBack gives 0, never a negative distance.
        return Math.max(0, mostBack - scrollX);
    }
}
