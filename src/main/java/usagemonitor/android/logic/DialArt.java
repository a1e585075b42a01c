package usagemonitor.android.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * The geometry of the neon dials, shared by every surface that draws them: how far the rings are
 * lit, where a compass angle lands, the circuit ornament inside the big screen, and the small
 * dial's caption fitted to its arc. Lengths are fractions of the dial's radius; angles are compass
 * degrees (0 = up, clockwise, y running down).
 */
public final class DialArt {

    /** Where the small dial's arc starts, and how far it runs; it opens at the bottom. */
    public static final double SMALL_START = 218.0, SMALL_SPAN = 284.0;

    /** The smallest a caption is drawn before it is shortened instead. */
    public static final double MIN_SCALE = 0.7;

    private DialArt() {
    }

    /** Degrees lit on the big ring for a reading in percent; none for no reading, all of it from 100%. */
    public static double sweep(double progress) {
        return fraction(progress) * 360.0;
    }

    /** Degrees lit on the small arc, out of its {@link #SMALL_SPAN}. */
    public static double smallSweep(double progress) {
        return fraction(progress) * SMALL_SPAN;
    }

    private static double fraction(double progress) {
        return Double.isNaN(progress) ? 0 : Math.max(0, Math.min(100, progress)) / 100.0;
    }

    /** The {x, y} offset from the centre of the point {@code r} out at compass angle {@code deg}. */
    public static double[] at(double r, double deg) {
        double a = Math.toRadians(deg);
        return new double[] {r * Math.sin(a), -r * Math.cos(a)};
    }

    /** An arc of the ornament: its radius, compass start and length in degrees, and its strength. */
    public static final class Arc {
        public final double r, start, length, alpha;

        Arc(double r, double start, double length, double alpha) {
            this.r = r;
            this.start = start;
            this.length = length;
            this.alpha = alpha;
        }
    }

    /** A trace of the ornament: x,y pairs from the centre, its strength, and whether it ends in a dot. */
    public static final class Line {
        public final double[] xy;
        public final double alpha;
        public final boolean dot;

        Line(double[] xy, double alpha, boolean dot) {
            this.xy = xy;
            this.alpha = alpha;
            this.dot = dot;
        }
    }

    /** A speck of the ornament: a dot, or a short dash running right when {@code length} is above 0. */
    public static final class Speck {
        public final double x, y, length, alpha;

        Speck(double x, double y, double length, double alpha) {
            this.x = x;
            this.y = y;
            this.length = length;
            this.alpha = alpha;
        }
    }

    /** The circuit ornament: everything in it lies in the ring between the reading and the screen's edge. */
    public static final class Ornament {
        public final List<Arc> arcs;
        public final List<Line> lines;
        public final List<Speck> specks;

        Ornament(List<Arc> arcs, List<Line> lines, List<Speck> specks) {
            this.arcs = List.copyOf(arcs);
            this.lines = List.copyOf(lines);
            this.specks = List.copyOf(specks);
        }
    }

    private static final Ornament ORNAMENT = build();

    /** The ornament inside the big screen, the same every time. */
    public static Ornament ornament() {
        return ORNAMENT;
    }

    /** The right half, mirrored to the left, so the ornament is even about the upright. */
    private static Ornament build() {
        List<Arc> arcs = new ArrayList<>();
        List<Line> lines = new ArrayList<>();
        List<Speck> specks = new ArrayList<>();
        double[][] arcData = {{0.75, 22, 46, 0.35}, {0.75, 112, 40, 0.3}, {0.71, 70, 28, 0.18}, {0.66, 150, 18, 0.22}};
        // Each trace: a compass angle, the radius it starts at, the radius it turns at, and how far it runs across.
        double[][] traces = {{58, 0.74, 0.64, 0.08}, {98, 0.7, 0.62, 0.0}, {132, 0.74, 0.62, 0.06}};
        double[][] speckData = {{0.36, -0.6, 0.05, 0.3}, {0.5, -0.46, 0, 0.4}, {0.58, 0.3, 0.06, 0.25}, {0.3, 0.62, 0, 0.35}};
        for (int side = 1; side >= -1; side -= 2) {
            for (double[] a : arcData) {
                arcs.add(new Arc(a[0], side > 0 ? a[1] : 360 - a[1] - a[2], a[2], a[3]));
            }
            for (double[] t : traces) {
                double[] from = at(t[1], t[0]);
                double[] turn = at(t[2], t[0]);
                double[] xy = {side * from[0], from[1], side * turn[0], turn[1]};
                if (t[3] != 0) xy = new double[] {xy[0], xy[1], xy[2], xy[3], side * (turn[0] + t[3]), turn[1]};
                lines.add(new Line(xy, 0.28, true));
            }
            for (double[] s : speckData) {
                // A dash runs right, so on the left it starts its length further out.
                double x = side > 0 ? s[0] : -s[0] - s[2];
                specks.add(new Speck(x, s[1], s[2], s[3]));
            }
        }
        return new Ornament(arcs, lines, specks);
    }

    /** A caption as drawn: its text and the scale of its font. */
    public record Name(String text, double scale) {
    }

    /**
     * The small dial's caption fitted to {@code maxWidth}: as it is when it fits, shrunk down to
     * {@link #MIN_SCALE} when that is enough, else shortened with an ellipsis at that scale.
     */
    public static Name smallName(String caption, double maxWidth, ToIntFunction<String> width) {
        int full = width.applyAsInt(caption);
        if (full <= maxWidth) return new Name(caption, 1.0);
        if (full * MIN_SCALE <= maxWidth) return new Name(caption, maxWidth / full);
        String text = caption.strip();
        while (!text.isEmpty() && width.applyAsInt(text + "\u2026") * MIN_SCALE > maxWidth) {
            text = text.substring(0, text.length() - 1).stripTrailing();
        }
        return new Name(text + "\u2026", MIN_SCALE);
    }
}
