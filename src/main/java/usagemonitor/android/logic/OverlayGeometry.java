package usagemonitor.android.logic;

/**
 * The overlay's geometry as pure math: where the bubble may sit, how it snaps
 * to an edge, what counts as "over the close button", and a stack of dials
 * sized to a free rect.
 *
 * <p>Positions are kept inside the free {@link Area}, never the raw display.
 */
public final class OverlayGeometry {

    private OverlayGeometry() {}

    /** A free rectangle: the area an overlay window may use. */
    public static final class Area {
        public final int left;
        public final int top;
        /** Exclusive. */
        public final int right;
        public final int bottom;

        public Area(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            // Raising right and bottom to at least left and top keeps width and height from going
            // negative. Insets larger than the screen give an empty area.
            this.right = Math.max(left, right);
            this.bottom = Math.max(top, bottom);
        }

        public int width() { return right - left; }
        public int height() { return bottom - top; }

        @Override public String toString() {
            return "[" + left + "," + top + " - " + right + "," + bottom + "]";
        }
    }

    /** The free rect inside the display after insets. */
    public static Area safe(int screenW, int screenH, int insetLeft, int insetTop,
                            int insetRight, int insetBottom) {
        // Negative insets count as 0, so the area never extends past the display.
        return new Area(Math.max(0, insetLeft), Math.max(0, insetTop),
                screenW - Math.max(0, insetRight), screenH - Math.max(0, insetBottom));
    }

    public static final class Spot {
        public final int x;
        public final int y;

        public Spot(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Spot s && s.x == x && s.y == y;
        }

        @Override public int hashCode() {
            return 31 * x + y;
        }

        @Override public String toString() {
            return "(" + x + "," + y + ")";
        }
    }

    /** Force a window fully inside the free area, as far as it fits. */
    public static Spot clamp(int x, int y, int w, int h, Area area) {
        // A window larger than the area is pinned to the left or top edge instead of being pushed
        // off it.
        int maxX = Math.max(area.left, area.right - w);
        int maxY = Math.max(area.top, area.bottom - h);
        return new Spot(Math.min(Math.max(x, area.left), maxX),
                Math.min(Math.max(y, area.top), maxY));
    }

    /** A position as fractions of the room left in the free area, each 0 to 1. */
    public static double[] toFractions(Spot pos, int w, int h, Area area) {
        // With no room left on an axis, the fraction is 0 rather than a division by zero.
        int xRange = area.width() - w;
        int yRange = area.height() - h;
        double fx = xRange <= 0 ? 0.0 : (double) (pos.x - area.left) / xRange;
        double fy = yRange <= 0 ? 0.0 : (double) (pos.y - area.top) / yRange;
        // A position outside the area would give fractions outside 0 to 1, so both are clamped.
        return new double[]{clamp01(fx), clamp01(fy)};
    }

    /** Where fractions land in the current free area, clamped the same way a drag is. */
    public static Spot fromFractions(double fx, double fy, int w, int h, Area area) {
        // For example, area width 1000, w 200 and fx 0.5 give left + 400.
        int xRange = Math.max(0, area.width() - w);
        int yRange = Math.max(0, area.height() - h);
        return clamp(area.left + (int) Math.round(clamp01(fx) * xRange),
                area.top + (int) Math.round(clamp01(fy) * yRange), w, h, area);
    }

    /** The edge the bubble settles against. */
    public enum Side { LEFT, RIGHT }

    /** Which side of the area centre the bubble's middle is on: left on the tie. */
    public static Side nearerSide(int x, int w, Area area) {
        int middle = x + w / 2;
        // An exact tie goes to LEFT.
        return middle - area.left <= area.right - middle ? Side.LEFT : Side.RIGHT;
    }

    /** Pin the bubble to the given edge at height {@code y}, clamped. */
    public static Spot docked(Side side, int y, int w, int h, Area area) {
        // right is exclusive, so right - w puts the bubble flush with the right edge.
        int x = side == Side.LEFT ? area.left : area.right - w;
        return clamp(x, y, w, h, area);
    }

    /** The close target's position: bottom-centre of the free area, lifted by {@code lift}. */
    public static Spot closeTarget(int targetSize, int lift, Area area) {
        // Integer centring can sit up to a pixel left. The clamp keeps the target inside when lift
        // pushes it past the top.
        return clamp(area.left + (area.width() - targetSize) / 2,
                area.bottom - lift - targetSize, targetSize, targetSize, area);
    }

    /** Whether a w-by-h bubble at {@code pos} has its centre within {@code radius} of the target's. */
    public static boolean overTarget(Spot pos, int w, int h, Spot target, int targetSize,
                                     int radius) {
        // Long arithmetic keeps the squares from overflowing int on large distances.
        long dx = pos.x + w / 2 - (target.x + targetSize / 2);
        long dy = pos.y + h / 2 - (target.y + targetSize / 2);
        return dx * dx + dy * dy <= (long) radius * radius;
    }

    /**
     * Snaps a column so that its bottom {@code capHeight} rows are centred where
     * a square of {@code oldW} at {@code pos} was, then clamps the whole column.
     */
    public static Spot columnSnapTo(Spot pos, int oldW, int newW, int newH,
                                    int capHeight, Area area) {
        // The column is snapped using only its capped bottom part. y is then raised by newH -
        // colH, so that part lands over the old square. For example, newH 300 with cap 100 raises
        // y by 200.
        int colH = Math.min(capHeight, newH);
        Spot col = snapTo(pos, oldW, newW, colH, area);
        return clamp(col.x, col.y - (newH - colH), newW, newH, area);
    }

    /** Centres a newW-by-h window on where a square of {@code oldW} at {@code pos} was, clamped. */
    public static Spot snapTo(Spot pos, int oldW, int newW, int h, Area area) {
        // The old square's centre is pos plus oldW/2 on both axes, since it was oldW tall as well
        // as wide.
        return clamp(pos.x + oldW / 2 - newW / 2,
                pos.y + oldW / 2 - h / 2, newW, h, area);
    }

    /**
     * Hit-test over the column's bottom {@code capHeight} rows only. Passing the
     * whole height as capHeight makes it the same as overTarget.
     */
    public static boolean columnOverTarget(Spot pos, int w, int h, int capHeight,
                                           Spot target, int targetSize, int radius) {
        // The bottom colH rows start at pos.y + h - colH.
        int colH = Math.min(capHeight, h);
        return overTarget(new Spot(pos.x, pos.y + h - colH), w, colH, target,
                targetSize, radius);
    }

    /** Whether a w-by-h window at {@code pos} lies wholly inside the free area. */
    public static boolean inside(Spot pos, int w, int h, Area area) {
        return pos.x >= area.left && pos.y >= area.top
                && pos.x + w <= area.right && pos.y + h <= area.bottom;
    }

    static double clamp01(double v) {
        // Math.max and Math.min pass NaN through, so NaN is mapped to 0 first.
        if (Double.isNaN(v)) return 0.0;
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Sizes a stack of {@code count} dials so the whole stack fits the free
     * area's height: one dial takes up to {@code maxSize} within the area; more
     * split the height left after the gaps evenly. Never smaller than a third
     * of {@code maxSize} (and at least 1).
     */
    public static int stackDial(int count, int maxSize, int gap, Area area) {
        // A single dial is also kept within the area's width.
        if (count <= 1) return Math.min(maxSize, Math.min(area.width(), area.height()));
        // For example, height 1000, 3 dials and gap 20 give (1000 - 40) / 3 = 320, then capped at
        // maxSize.
        int budget = (area.height() - (count - 1) * gap) / count;
        int floor = Math.max(1, maxSize / 3);
        // When the floor wins, the stack can be taller than the area.
        return Math.max(Math.min(maxSize, budget), floor);
    }

    /** Total height of a stack of dials with gaps between them. */
    public static int stackHeight(int count, int dial, int gap) {
        // A count of zero or less gives a single dial's height.
        return count <= 0 ? dial : count * dial + (count - 1) * gap;
    }
}
