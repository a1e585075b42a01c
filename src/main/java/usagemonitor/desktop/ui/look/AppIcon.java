package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The application-icon artwork, generated deterministically from a fixed
 * seed: a dark city skyline with lit windows in front of a soft orange sun,
 * and over it a ring with a pulse line.
 *
 * The art is defined once as data ({@link Shape} specifications in a fixed
 * 108 × 108 space) and rasterized by {@link #image} at any size, with an
 * optional colored badge at the bottom-right.
 */
public final class AppIcon {

    private AppIcon() { }

    /** Background of the rounded icon square and of the badge's outer disc. */
    static final Color BACKGROUND = new Color(0x07080F);

    /** The ring's orange. */
    static final Color ORANGE = new Color(0xFF7A1A);

    /** The pulse line's color. */
    static final Color CORE = new Color(0xFFB27A);

    /** Ring geometry within the 108 space: centre and radius. */
    static final double CX = 54;
    static final double CY = 52;
    static final double RING_R = 25;

    /** The pulse line across the ring, as x,y pairs in the 108 space. */
    static final double[] PULSE = {-2,54, 18,54, 21,51, 23,57, 25,54, 33,54,
        36,47, 39,60, 42,54, 47,54, 50.5,30, 55.5,76, 59,50, 61,54, 66,54,
        69,46, 72,60, 74,54, 80,54, 83,49, 86,58, 88,54, 110,54};

    /** The pulse line of the status mark, as x,y pairs in its 24 × 24 space. */
    static final double[] STATUS_PULSE = {0.8,12, 8.4,12, 9.2,10.9, 10,13.1,
        11.6,5.4, 13.3,18.3, 14.3,10.6, 15,12.6, 15.6,12.0, 17.2,12.0};

    /** Deterministic pseudo-random draws for the skyline. */
    static final class Seq {
        private long state;
        Seq(long seed) { state = seed; }
        double next() {
            // A 64-bit linear congruential step; multiplication overflow wraps modulo 2^64, and
            // that wrap is part of the sequence. The same seed always gives the same numbers in
            // the same order.
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Keeps the high 53 bits, the width of a double's mantissa, and divides by 2^53. The
            // result lies in [0, 1) and is exact.
            return ((state >>> 11) & 0x1FFFFFFFFFFFFFL) / (double) (1L << 53);
        }
        double between(double lo, double hi) { return lo + (hi - lo) * next(); }
    }

    /** Rounds to one decimal place. */
    static double r1(double value) {
        // Keeps coordinates on a 0.1 grid, for example 3.14 becomes 3.1. Math.round rounds halves
        // upward, so -2.45 becomes -2.4.
        return Math.round(value * 10) / 10.0;
    }

    /** How a shape is painted. */
    public enum Kind { RECTS, TRIANGLES, LINES, POLYLINE, ARC, CIRCLE }

    /**
     * A drawable shape of the icon art, in the fixed 108 × 108 space. Fills
     * carry an ARGB {@code fill}; strokes a {@code stroke} + {@code width}
     * ({@code butt} selects square caps, for the arcs that tile the ring).
     * {@code v} layout is per {@link #kind}.
     */
    public record Shape(Kind kind, double[] v, int fill, int stroke, double width, boolean butt) {
        static Shape fill(Kind kind, int argb, double... coords) {
            return new Shape(kind, coords, argb, 0, 0, false);
        }
        static Shape line(Kind kind, int argb, double width, double... coords) {
            return new Shape(kind, coords, 0, argb, width, false);
        }
        static Shape butt(Kind kind, int argb, double width, double... coords) {
            return new Shape(kind, coords, 0, argb, width, true);
        }
    }

    /** The skyline and glow behind the ring: background fill first, drawn in order. */
    public static List<Shape> city() {
        List<Shape> shapes = new ArrayList<>();
        // Every draw below comes from this sequence in order. Adding, removing or reordering any
        // draw moves every later building, window and streak.
        Seq rng = new Seq(20261120);
        final double horizon = 74;
        shapes.add(Shape.fill(Kind.RECTS, 0xFF07080F, 0, 0, 108, 108));

        // Sun disc centred on the horizon.
        shapes.add(Shape.fill(Kind.CIRCLE, 0x14FF6A1A, CX, horizon, 30));

        // City: back row of narrower buildings, some with triangular roofs.
        List<Double> sideRects = new ArrayList<>();
        List<Double> sideRoofs = new ArrayList<>();
        List<Double> towers = new ArrayList<>();
        List<Double> lit = new ArrayList<>();
        List<Double> bright = new ArrayList<>();
        double bw;
        // The first building starts off the left edge at -2, and the loop stops once x reaches
        // 108. bw is set in the body before the update reads it, so each step is that building's
        // width plus a 0.4–2.5 gap.
        for (double x = -2; x < 108; x = r1(x + bw + rng.between(0.4, 2.5))) {
            bw = r1(rng.between(3, 6.5));
            double roof = r1(rng.between(16, 48));
            // Each rectangle runs from its roof down to the horizon. For example, a roof at 30
            // gives a height of 44.
            add(sideRects, x, roof, bw, horizon - roof);
            if (rng.next() < 0.35) {
                // Roof triangle: apex over the building's centre, 4–10 above the roof line, base
                // along the roof.
                add(sideRoofs, x, roof, x + bw / 2, r1(roof - rng.between(4, 10)), x + bw, roof);
            }
            windows(rng, x, roof, bw, horizon, 0.1, lit, bright);
        }

        // City: front row of wider, lower towers with denser windows.
        double tw;
        for (double x = -3; x < 108; x = r1(x + tw + rng.between(0.5, 4.0))) {
            tw = r1(rng.between(5, 10));
            double roof = r1(rng.between(42, 64));
            add(towers, x, roof, tw, horizon - roof);
            windows(rng, x, roof, tw, horizon, 0.16, lit, bright);
        }

        // Paint order matters. The back row and its roofs come first, then the darker front towers
        // cover them, then windows from both rows go on top.
        shapes.add(Shape.fill(Kind.RECTS, 0xFF141826, unbox(sideRects)));
        shapes.add(Shape.fill(Kind.TRIANGLES, 0xFF141826, unbox(sideRoofs)));
        shapes.add(Shape.fill(Kind.RECTS, 0xFF0A0B13, unbox(towers)));
        shapes.add(Shape.fill(Kind.RECTS, 0xCCFF8A2A, unbox(lit)));
        shapes.add(Shape.fill(Kind.RECTS, 0xFFFFC27A, unbox(bright)));

        // Ground below the horizon, and the sun's glow spreading down over it.
        shapes.add(Shape.fill(Kind.RECTS, 0xFF05060A, 0, horizon, 108, 108 - horizon));
        // A glow fanning from the sun centre on the horizon down to the bottom edge, between x =
        // 40 and 68.
        shapes.add(Shape.fill(Kind.TRIANGLES, 0x10FF7A1A, CX, horizon, 40, 108, 68, 108));

        // Reflections: thin streaks below the horizon under some of the lit windows.
        List<Double> reflections = new ArrayList<>();
        // lit stores four values per window (x, y, w, h). A step of 36 takes every ninth window,
        // and get(i) is that window's x.
        for (int i = 0; i < lit.size(); i += 36) {
            add(reflections, lit.get(i), r1(horizon + rng.between(0.6, 6)), 0.5, r1(rng.between(3, 14)));
        }
        shapes.add(Shape.fill(Kind.RECTS, 0x44FF7A1A, unbox(reflections)));

        // The horizon line.
        shapes.add(Shape.line(Kind.LINES, 0x66FF7A1A, 0.4, 0, horizon, 108, horizon));

        // Faint short slanted streaks across the whole scene.
        List<Double> scratches = new ArrayList<>();
        // 46 streaks. Each drops 4–7 units while leaning 0.8 to the left.
        for (int i = 0; i < 46; i++) {
            double cx = r1(rng.between(0, 110));
            double cy = r1(rng.between(-4, 100));
            add(scratches, cx, cy, r1(cx - 0.8), r1(cy + rng.between(4, 7)));
        }
        shapes.add(Shape.line(Kind.LINES, 0x33FFFFFF, 0.3, unbox(scratches)));

        return shapes;
    }

    /** Scatters lit and bright window pixels over a building's face. */
    private static void windows(Seq rng, double x, double ground, double bw, double horizon,
                                double density, List<Double> lit, List<Double> bright) {
        // Cells lie on a 1.6 × 2.2 grid with 0.8 side margins. Each cell uses one draw whether or
        // not it lights, so a density of 0.1 gives 1.5% bright and 8.5% lit windows.
        for (double y = ground + 2; y < horizon - 1; y += 2.2) {
            for (double wx = x + 0.8; wx < x + bw - 0.8; wx += 1.6) {
                double roll = rng.next();
                // Bright takes the lowest slice of the roll, so bright windows are a subset of the
                // density share and never counted twice.
                if (roll < density * 0.15) {
                    add(bright, r1(wx), r1(y), 0.7, 0.7);
                } else if (roll < density) {
                    add(lit, r1(wx), r1(y), 0.7, 0.7);
                }
            }
        }
    }

    /**
     * The ring and pulse line drawn over the city. {@code ring} colors the
     * ring, its ticks and the pulse's under-strokes (its alpha is replaced per
     * layer); {@code pulse} is the full ARGB of the pulse's top stroke.
     */
    public static List<Shape> front(int ring, int pulse) {
        // The caller's alpha is discarded; each layer below ORs in its own alpha.
        int rgb = ring & 0x00ffffff;

        List<Shape> list = new ArrayList<>();
        // Ring: a faint wide stroke under a crisp thin one.
        list.add(Shape.line(Kind.CIRCLE, 0x33000000 | rgb, 2.4, CX, CY, RING_R));
        list.add(Shape.line(Kind.CIRCLE, 0xCC000000 | rgb, 0.8, CX, CY, RING_R));
        // A thin arc just inside the ring.
        list.add(Shape.line(Kind.ARC, 0x55000000 | rgb, 0.5, CX, CY, RING_R - 3.5, 110, 120));
        // A faint wide band on the ring, under five butt-capped tick segments.
        list.add(Shape.butt(Kind.ARC, 0x40000000 | rgb, 8.0, CX, CY, RING_R, -90, 106));
        for (int k = 0; k < 5; k++) {
            // Ticks are 19.6° long, placed every 21.6°, which leaves 2° gaps between them.
            list.add(Shape.butt(Kind.ARC, 0xFF000000 | rgb, 4.6, CX, CY, RING_R, -90 + k * 21.6, 19.6));
        }
        // The pulse line: two translucent under-strokes, then the pulse color on top.
        list.add(Shape.line(Kind.POLYLINE, 0x22000000 | rgb, 4.5, PULSE));
        list.add(Shape.line(Kind.POLYLINE, 0x55000000 | rgb, 2.4, PULSE));
        // The top stroke uses the pulse ARGB unchanged, including its alpha.
        list.add(Shape.line(Kind.POLYLINE, pulse, 1.3, PULSE));
        return list;
    }

    /** {@link #front} in the icon's own orange ring and light pulse colors. */
    public static List<Shape> front() {
        return front(0xFFFF7A1A, 0xFFFFB27A);
    }

    /** {@link #front} in plain white. */
    public static List<Shape> monochrome() {
        return front(0xFFFFFFFF, 0xFFFFFFFF);
    }

    /**
     * The small status mark in a 24 × 24 space: an open white ring with the
     * pulse line inside.
     */
    public static List<Shape> status() {
        List<Shape> list = new ArrayList<>();
        // The arc starts at -38° and spans 343°, leaving a 17° opening in the ring.
        list.add(Shape.butt(Kind.ARC, 0xFFFFFFFF, 2.4, 12.6, 12.0, 8.4, -38, 343));
        list.add(Shape.line(Kind.POLYLINE, 0xFFFFFFFF, 1.15, STATUS_PULSE));
        return list;
    }

    private static void add(List<Double> list, double... values) {
        for (double value : values) { list.add(value); }
    }

    private static double[] unbox(List<Double> list) {
        double[] out = new double[list.size()];
        for (int i = 0; i < out.length; i++) { out[i] = list.get(i); }
        return out;
    }

    /**
     * Renders the icon at {@code size} px on a transparent canvas: the rounded
     * square with the art clipped to it, then — when {@code badge} is
     * non-null — a disc in that color at the bottom-right corner.
     */
    public static BufferedImage image(Color badge, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Maps the 108 space to pixels, for example 0.296 at 32 px.
            double k = size / 108.0;
            // Inset by half a pixel and shrunk by one, so the antialiased edge stays on the
            // canvas. The corner arc is 36% of the size.
            RoundRectangle2D.Double squircle = new RoundRectangle2D.Double(0.5, 0.5, size - 1, size - 1, size * 0.36, size * 0.36);
            g.setColor(BACKGROUND);
            g.fill(squircle);

            // A separate context, so the clip and transforms do not apply to the badge drawn later
            // on g.
            Graphics2D art = (Graphics2D) g.create();
            art.clip(squircle);
            art.scale(k, k);
            // Zoom the art about the ring centre so the ring fills more of the square.
            double zoom = 1.22;
            // Translate, scale, translate back: this keeps (CX, CY) fixed while zooming. Art
            // pushed past the square is cut off by the clip.
            art.translate(CX, CY);
            art.scale(zoom, zoom);
            art.translate(-CX, -CY);
            // Below 32 px the hairlines are dropped and the thin pulse stroke is
            // widened so it stays visible.
            boolean smallIcon = size < 32;
            for (Shape shape : city()) {
                // LINES are the horizon and the scratches; at small sizes they would only blur.
                if (smallIcon && shape.kind() == Kind.LINES) { continue; }
                paint(art, shape);
            }
            for (Shape shape : front()) {
                // Only strokes under 2 wide are widened, which here is the 1.3 top pulse stroke.
                // The 4.5 and 2.4 under-strokes keep their width.
                paint(art, smallIcon && shape.kind() == Kind.POLYLINE && shape.width() < 2 ? widened(shape, 2.6) : shape);
            }
            art.dispose();

            if (badge != null) {
                // The badge is 38% of the size up to 32 px, 24% above that, and at least 5 px. For
                // example, 16 px gives 6.08 and 64 px gives 15.36.
                double badgePx = Math.max(5, size * (size <= 32 ? 0.38 : 0.24));
                g.setColor(BACKGROUND);
                // A background disc one pixel wider than the badge acts as an outline against the
                // art. The colored disc is 70% of the badge, inset 15% on each side.
                g.fill(new Ellipse2D.Double(size - badgePx - 0.5, size - badgePx - 0.5, badgePx + 1, badgePx + 1));
                g.setColor(badge);
                g.fill(new Ellipse2D.Double(size - badgePx + 0.15 * badgePx, size - badgePx + 0.15 * badgePx, 0.7 * badgePx, 0.7 * badgePx));
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static Shape widened(Shape shape, double width) {
        return new Shape(shape.kind(), shape.v(), shape.fill(), shape.stroke(), width, shape.butt());
    }

    static void paint(Graphics2D g, Shape shape) {
        java.awt.Shape outline = shape(shape);
        // A fill of 0 selects stroking. This means a fully transparent black fill is painted as a
        // stroke of the stroke color.
        if (shape.fill() != 0) {
            g.setColor(new Color(shape.fill(), true));
            g.fill(outline);
        } else {
            g.setColor(new Color(shape.stroke(), true));
            g.setStroke(new BasicStroke((float) shape.width(), shape.butt() ? BasicStroke.CAP_BUTT : BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(outline);
        }
    }

    /** Materializes one {@link Shape} as an AWT shape. */
    static java.awt.Shape shape(Shape shape) {
        double[] c = shape.v();
        Path2D.Double path = new Path2D.Double();
        switch (shape.kind()) {
            case RECTS -> {
                // A trailing group with fewer than four values is ignored, as is a short trailing
                // group for triangles and lines below.
                for (int i = 0; i + 3 < c.length; i += 4) {
                    path.append(new Rectangle2D.Double(c[i], c[i + 1], c[i + 2], c[i + 3]), false);
                }
            }
            case TRIANGLES -> {
                for (int i = 0; i + 5 < c.length; i += 6) {
                    path.moveTo(c[i], c[i + 1]);
                    path.lineTo(c[i + 2], c[i + 3]);
                    path.lineTo(c[i + 4], c[i + 5]);
                    path.closePath();
                }
            }
            case LINES -> {
                for (int i = 0; i + 3 < c.length; i += 4) {
                    path.moveTo(c[i], c[i + 1]);
                    path.lineTo(c[i + 2], c[i + 3]);
                }
            }
            case POLYLINE -> {
                // Needs at least one x,y pair; an empty array throws.
                path.moveTo(c[0], c[1]);
                for (int i = 2; i + 1 < c.length; i += 2) {
                    path.lineTo(c[i], c[i + 1]);
                }
            }
            case ARC -> {
                return new Arc2D.Double(c[0] - c[2], c[1] - c[2], c[2] * 2, c[2] * 2, -c[3], -c[4], Arc2D.OPEN);
            }
            // CIRCLE: centre x, centre y and radius.
            default -> {
                return new Ellipse2D.Double(c[0] - c[2], c[1] - c[2], c[2] * 2, c[2] * 2);
            }
        }
        return path;
    }
}
