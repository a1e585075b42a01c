/*
 * Builds a dim city skyline bitmap once and paints it as a panel background, with animated rain
 * strokes drawn over it on every repaint. On the first paint at a nonzero size, if no image was
 * supplied, city() generates it from a fixed-seed Random. It layers a gradient sky, haze, tower
 * rows with mist between them, signs, corner clutter and streaks, then applies soften, bloom,
 * katakana glyphs and a luminance cap. paintComponent caches a cover-scaled copy for the current
 * panel size and adds rain from the Motion clock. One Random is passed through the drawing helpers
 * in a fixed order, so changing any call order or the number of random draws changes the whole
 * image.
 */
package usagemonitor.desktop.ui.look;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JPanel;

import usagemonitor.core.NeonMotion;

/**
 * Paints the neon-city artwork on a single shared backdrop, low-brightness so
 * the foreground UI stays readable on top.
 *
 * <p>A once-built textured city (towers, window lights, signs, katakana) plus
 * a cheap per-frame rain layer.
 */
public final class NeonBackdrop extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Peak brightness cap for the backdrop lights (Reinhard knee). The artwork
     * is authored at a bright "HDR" level and rolled off so it reads as a
     * low-contrast, low-luminance texture wherever it bleeds through.
     */
    public static final double MAX_LUMINANCE = 0.036;

    /**
     * Drawn over the scaled city on every paint at RAIN_ALPHA opacity, so the strokes stay faint
     * against the dark artwork.
     */
    static final Color RAIN = new Color(42, 52, 74); // dim steel strokes
    static final double RAIN_ALPHA = 0.30;

    /** Resolution of the cached city artwork. */
    static final int CITY_W = 1600, CITY_H = 1000;
    /**
     * Seeds both the city's Random and each rain drop's position, so the skyline and the rain
     * pattern repeat identically across runs.
     */
    static final long SEED = 1461133350L;

    /** Katakana glyphs drawn on the sign boxes. */
    static final String[] KATAKANA = {"ネオン", "シティ", "モニター", "ライブ"};

    private final transient Theme theme;
    private final transient Motion motion;

    /**
     * Null until first needed; paintComponent generates it then, while a caller-supplied image is
     * used unchanged.
     */
    private transient BufferedImage city; // full-resolution textured city (cached)
    /**
     * Rebuilt only when the panel size differs from this image's size.
     */
    private transient BufferedImage scaled; // cover-scaled to the current size

    /**
     * Passing a null city makes paintComponent generate the artwork lazily on the first real
     * paint.
     */
    public NeonBackdrop(Theme theme, Motion motion, LayoutManager layout) {
        this(theme, motion, layout, null);
    }

    /** Renders {@code city} as the skyline, animating rain over it. */
    public NeonBackdrop(Theme theme, Motion motion, LayoutManager layout,
                        BufferedImage city) {
        super(layout);
        this.theme = theme;
        this.motion = motion;
        this.city = city;
        // Opaque is consistent with painting: cover() returns a w×h image that fills every pixel
        // before rain is drawn.
        setOpaque(true);
        setBackground(theme.backgroundBottom);
    }

    /** The shared animation clock. */
    public Motion motion() {
        return motion;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so rain hints and composite never leak into the caller's Graphics; the
        // finally block disposes it even on early return.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            int w = getWidth(), h = getHeight();
            // A zero-sized BufferedImage would throw, and skipping here also avoids generating the
            // city before layout gives the panel a size.
            if (w <= 0 || h <= 0) return;
            // Generation and scaling are costly (full-size blurs), so both happen only on the
            // first paint or after a resize, not per frame.
            if (scaled == null || scaled.getWidth() != w || scaled.getHeight() != h) {
                if (city == null) city = city(theme, CITY_W, CITY_H, SEED);
                scaled = cover(city, w, h);
            }
            g2.drawImage(scaled, 0, 0, null);
            rain(g2, w, h, motion.seconds());
        } finally {
            g2.dispose();
        }
    }

    /** Scale to aspect-fill without distortion, anchored so the buildings' base remains at the bottom. */
    static BufferedImage cover(BufferedImage image, int w, int h) {
        // Example: a 1600×1000 image into 800×600 gives s = max(0.5, 0.6) = 0.6, so 960×600 drawn
        // at x = -80, cropping 80 px each side; into 1000×400 gives s = 0.625, 1000×625 at y =
        // -225, cropping only the top.
        double s = Math.max((double) w / image.getWidth(), (double) h / image.getHeight());
        int dw = (int) Math.ceil(image.getWidth() * s), dh = (int) Math.ceil(image.getHeight() * s);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, (w - dw) / 2, h - dh, dw, dh, null); // flush to bottom
        g.dispose();
        return out;
    }

    /** Diagonal rain layer, animated live. Cheap vector strokes. */
    static void rain(Graphics2D g, int w, int h, double t) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) RAIN_ALPHA));
            g2.setColor(RAIN);
            g2.setStroke(new BasicStroke(1f));
            // The drop count comes from the panel size; each drop's endpoints depend on seed,
            // index, size and time, so the same t always gives the same strokes.
            int n = NeonMotion.drops(w, h);
            for (int i = 0; i < n; i++) {
                // The four values are used as the line's x1, y1, x2, y2.
                double[] d = NeonMotion.drop(SEED, i, w, h, t);
                g2.draw(new Line2D.Double(d[0], d[1], d[2], d[3]));
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Procedural cyberpunk city at (w,h): towers, lit-window grids, spire
     * antennas, katakana signs, corner clutter, drifting streaks over a skyline.
     */
    static BufferedImage city(Theme theme, int w, int h, long seed) {
        // This single Random is consumed in turn by towers, signs, corner and streaks; reordering
        // those calls reshuffles every later element.
        Random rnd = new Random(seed);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Each of the first three accents falls back to a fixed theme colour when the theme
        // returns null for that index.
        Color neon0 = theme.accent(0) != null ? theme.accent(0) : theme.amber;
        Color neon1 = theme.accent(1) != null ? theme.accent(1) : theme.green;
        Color neon2 = theme.accent(2) != null ? theme.accent(2) : theme.violet;
        Color neon3 = theme.red;
        Color warm = new Color(255, 214, 160); // amber sodium
        Color cool = new Color(190, 225, 255); // sodium/cool white

        // Night sky.
        g.setPaint(new GradientPaint(0, 0, new Color(1, 4, 9), 0, h * 0.7f, new Color(10, 13, 22)));
        g.fillRect(0, 0, w, h);

        // Districts: far > near haze.
        haze(g, w * 0.55, h * 0.18, w * 0.30, new Color(60, 90, 130), 0.10);
        haze(g, w * 0.82, h * 0.35, w * 0.40, new Color(70, 140, 200), 0.10);
        haze(g, w * 0.45, h * 0.70, w * 0.55, neon0, 0.07);
        haze(g, w * 0.10, h * 0.92, w * 0.30, neon2, 0.30);
        haze(g, w * 0.04, h * 0.80, w * 0.16, neon3, 0.22);

        // neon0 appears twice, so tower window tints pick it twice as often as the others.
        Color[] facadePal = {neon0, neon0, neon1, neon2, warm, cool};

        // Far skyline.
        towers(g, rnd, w, 0, w, h, 0.00, 0.22, new Color(10, 13, 22), 0.025, facadePal, 0.45, cool, 50);

        // Mid-far: darker, more blocky.
        towers(g, rnd, w, (int) (w * 0.40), (int) (w * 0.70), h, -0.05, 0.06,
                new Color(12, 15, 25), 0.030, facadePal, 0.50, new Color(90, 120, 160), 60);

        // Each mist pass tints everything drawn so far; earlier layers get more passes and so
        // recede further than later ones.
        mist(g, w, h, new Color(16, 20, 32), 0.14);

        // Mid skyline: tall dense glass towers.
        towers(g, rnd, w, 0, w, h, 0.08, 0.38, new Color(8, 11, 19), 0.040,
                facadePal, 0.65, neon1, 40);

        // Holographic district: varied silhouettes and capped antennas.
        towers(g, rnd, w, (int) (w * 0.62), (int) (w * 0.98), h, 0.06, 0.24,
                new Color(9, 12, 21), 0.12, new Color[]{warm, cool, neon0, neon1},
                0.80, cool, 16);

        mist(g, w, h, new Color(16, 20, 32), 0.10);

        // Mid-low dense towers.
        towers(g, rnd, w, 0, w, h, 0.34, 0.60, new Color(5, 7, 13), 0.050,
                facadePal, 0.85, neon2, 30);

        mist(g, w, h, new Color(16, 20, 32), 0.05);

        // Foreground deep towers.
        towers(g, rnd, w, 0, w, h, 0.62, 0.86, new Color(2, 3, 7), 0.040,
                facadePal, 0.85, null, 18);

        // Hanging signs (over towers, before the mask).
        List<int[]> kanjiAnchors = signs(g, rnd, w, h, new Color[]{neon0, neon1, neon2});

        // Drawn after the signs and before the fades, so both the bottom fade and the vignette dim
        // these too.
        corner(g, rnd, w, h, neon2, neon3);
        streaks(g, rnd, w, h);

        // Fade everything toward the bottom.
        g.setPaint(new GradientPaint(0, h * 0.6f, new Color(20, 20, 34, 0), 0, h,
                new Color(20, 20, 34, 50)));
        // The fade goes from fully transparent at 60% height to alpha 50/255 at the bottom edge.
        g.fillRect(0, 0, w, h);

        // Vignette darkening the edges.
        g.setPaint(new RadialGradientPaint(new Point2D.Double(w / 2.0, h / 2.0),
                Math.max(w, h) * 0.8f, new float[]{0.65f, 1f},
                new Color[]{new Color(0, 0, 0, 0), new Color(0, 0, 0, 70)}));
        // With 1600×1000, the radius is 1280; pixels within 832 px of centre are untouched, so
        // even the corners (about 943 px away) are only partly darkened.
        g.fillRect(0, 0, w, h);

        // Disposed before post-processing, because the later steps work on pixel arrays and return
        // new images.
        g.dispose();

        // Broad halos, then crisp katakana so glyphs keep stroke detail.
        BufferedImage cityImg = bloom(soften(img));
        // Glyphs go on after the bloom so they stay sharp, and cap runs last so glyph colours are
        // also held under MAX_LUMINANCE.
        kana(cityImg, kanjiAnchors, neon0, h);
        cap(cityImg, MAX_LUMINANCE);
        return cityImg;
    }

    /**
     * The gradient runs from 40% of strength at the top to full strength at the bottom, thickening
     * the mist lower down.
     */
    private static void mist(Graphics2D g, int w, int h, Color mistColor, double strength) {
        g.setPaint(new GradientPaint(0, 0, Theme.alpha(mistColor, strength * 0.4),
                0, h, Theme.alpha(mistColor, strength)));
        g.fillRect(0, 0, w, h);
    }

    private static void haze(Graphics2D g, double cx, double cy, double radius, Color c,
                             double peakAlpha) {
        g.setPaint(new RadialGradientPaint(new Point2D.Double(cx, cy), (float) radius,
                new float[]{0f, 1f},
                new Color[]{Theme.alpha(c, peakAlpha), Theme.alpha(c, 0.0)}));
        // The fill rectangle starts at the origin and bounds the circle; outside the radius the
        // gradient's last colour is fully transparent.
        g.fillRect(0, 0, (int) (cx + radius), (int) (cy + radius));
    }

    /**
     * A row of towers between tx0 and tx1, bottoming at h, with densities.
     */
    private static void towers(Graphics2D g, Random rnd, int w, int tx0, int tx1, int h,
                               double minFrac, double maxFrac, Color tower, double litDensity,
                               Color[] palette, double litAlpha, Color spireAccent,
                               int maxGap) {
        // Starts up to 39 px left of tx0, so the first tower can overlap or start before the range
        // edge.
        int x = tx0 - rnd.nextInt(40);
        while (x < tx1) {
            // Width is 2.5% to under 8% of w; at w = 1600 that is 40 to 127 px.
            int bwidth = (int) (w * (0.025 + rnd.nextDouble() * 0.055));
            // Top falls between minFrac and maxFrac of h; a negative minFrac (as in the mid-far
            // row) can put the roof above the image.
            int top = (int) (h * (minFrac + rnd.nextDouble() * (maxFrac - minFrac)));
            g.setColor(tower);
            g.fillRect(x, top, bwidth, h - top);
            if (rnd.nextDouble() < 0.5) {
                // Inset is a fifth of the width plus up to another fifth; Math.max keeps nextInt's
                // bound positive on narrow towers.
                int inset = bwidth / 5 + rnd.nextInt(Math.max(1, bwidth / 5));
                int capH = (int) (h * (0.01 + rnd.nextDouble() * 0.03));
                g.fillRect(x + inset, top - capH, bwidth - 2 * inset, capH);
            }
            // Faint highlight on the left third of the facade.
            g.setColor(Theme.alpha(new Color(120, 140, 180), 0.035));
            g.fillRect(x, top, bwidth / 3, h - top);

            // Faint vertical ribs and lit top corner accents.
            g.setColor(Theme.alpha(new Color(120, 140, 180), 0.05));
            // bays is 2 to 5, so the loop draws 1 to 4 ribs at equal divisions of the width.
            int bays = 2 + rnd.nextInt(4);
            for (int bay = 1; bay < bays; bay++) {
                g.fillRect(x + bwidth * bay / bays, top, 1, h - top);
            }
            Color unlitWinColor = Theme.alpha(new Color(110, 130, 170), 0.045);
            // A null spireAccent (the foreground row) turns off the lit left-edge and roof-line
            // accents entirely.
            if (spireAccent != null && rnd.nextDouble() < 0.5) {
                g.setColor(Theme.alpha(spireAccent, 0.28));
                g.fillRect(x, top, 1, h - top);
                g.fillRect(x, top, bwidth, 1);
            }

            // Rooftop spires with a beacon.
            if (rnd.nextDouble() < 0.30) {
                // The antenna is 5% of h tall and centred on the roof, with a 2×2 red beacon just
                // above its tip.
                int aH = (int) (h * 0.05), ax = x + bwidth / 2;
                g.setColor(tower);
                g.fillRect(ax - 1, top - aH, 2, aH);
                g.setColor(Theme.alpha(new Color(255, 80, 80), 0.9));
                g.fillRect(ax - 1, top - aH - 2, 2, 2);
            }

            // Window lights: per-tower lit density, occasional fully lit floors
            // and some hue variation.
            double dens = litDensity * (0.20 + rnd.nextDouble() * 1.6);
            // The per-tower base tint that most lit windows on this tower reuse.
            Color wc = palette[rnd.nextInt(palette.length)];
            // Window pitch is 6 to 8 px vertically and 5 to 7 px horizontally, varying the grid
            // density per tower.
            int gy = 6 + rnd.nextInt(3), gx = 5 + rnd.nextInt(3);
            for (int y = top + 6; y < h - 4; y += gy) {
                boolean full = rnd.nextDouble() < 0.06; // occasional all-night office
                for (int wx = x + 3; wx < x + bwidth - 3; wx += gx) {
                    // Unlit cells are still drawn faintly, so the window grid reads even on dark
                    // facades.
                    if (!full && rnd.nextDouble() >= dens) {
                        g.setColor(unlitWinColor); // faint cool office light on the unlit grid
                        g.fillRect(wx, y, 3, 2);
                        continue;
                    }
                    // Most windows keep the tower's base tint; a few vary hue.
                    Color c = rnd.nextDouble() < 0.7 ? wc : palette[rnd.nextInt(palette.length)];
                    // Window opacity is the row's litAlpha times a per-window factor, 0.35 for
                    // full floors or 0.40 to 1.0 otherwise.
                    double a = full ? 0.35 : 0.40 + rnd.nextDouble() * 0.6;
                    g.setColor(Theme.alpha(c, litAlpha * a));
                    // Full floors use the whole pitch as width, so their windows join into a
                    // continuous lit band.
                    g.fillRect(wx, y, full ? gx : 3, 2);
                }
            }
            // The gap is 0 to maxGap inclusive; a gap of 0 puts the next tower flush against this
            // one.
            x += bwidth + rnd.nextInt(maxGap + 1);
        }
    }

    /** Coloured sign boxes (upright neon), returning glyph-anchor rects [x,y,h,i]. */
    private static List<int[]> signs(Graphics2D g, Random rnd, int w, int h, Color[] palette) {
        // 1. Upright bar signs scattered mid-skyline.
        for (int s = 0; s < 14; s++) {
            // All 14 bar signs draw from rnd, but the katakana boxes below use fixed spots and
            // draw nothing from it.
            Color c = palette[rnd.nextInt(palette.length)];
            int sx = (int) (w * (0.05 + rnd.nextDouble() * 0.9));
            int sy = (int) (h * (0.25 + rnd.nextDouble() * 0.5));
            int sh = (int) (h * (0.05 + rnd.nextDouble() * 0.09));
            g.setColor(Theme.alpha(c, 0.25));
            // A 10 px wide, 25%-alpha glow box surrounds a 3 px, 95%-alpha core bar.
            g.fillRect(sx - 4, sy - 4, 10, sh + 8);
            g.setColor(Theme.alpha(c, 0.95));
            g.fillRect(sx, sy, 3, sh);
        }
        // 2. Katakana-sign boxes — dark panel + anchor rect; caller draws the glyphs.
        List<int[]> anchors = new ArrayList<>();
        // Each spot is {x fraction, y fraction, height fraction} of the image, so these panels sit
        // in the same places for any seed.
        double[][] kanjiSpots = {{0.845, 0.06, 0.30}, {0.905, 0.16, 0.24}, {0.575, 0.10, 0.20}};
        for (int i = 0; i < kanjiSpots.length; i++) {
            int sx = (int) (w * kanjiSpots[i][0]);
            int sy = (int) (h * kanjiSpots[i][1]);
            int sh = (int) (h * kanjiSpots[i][2]);
            g.setColor(new Color(6, 6, 12));
            g.fillRect(sx - 12, sy - 8, 30, sh + 16);
            // The fourth value is the spot index, which kana() uses to choose the KATAKANA string.
            anchors.add(new int[]{sx, sy, sh, i});
        }
        return anchors;
    }

    /** Dense protrusion clutter at the bottom corners. */
    private static void corner(Graphics2D g, Random rnd, int w, int h, Color c1, Color c2) {
        // c1 is listed twice, so it is chosen about two-thirds of the time.
        Color[] cpal = {c1, c1, c2};
        for (int k = 0; k < 14; k++) {
            Color c = cpal[rnd.nextInt(cpal.length)];
            int cx = (int) (w * (0.0 + rnd.nextDouble() * 0.24));
            int cy = (int) (h * (0.62 + rnd.nextDouble() * 0.30));
            boolean horiz = rnd.nextBoolean();
            int cl = (int) (w * (0.010 + rnd.nextDouble() * 0.025));
            // A horizontal piece is cl wide and 2 px tall; a vertical one is 2 px wide and cl
            // tall.
            int ll = horiz ? cl : 2, lw = horiz ? 2 : cl;
            g.setColor(Theme.alpha(c, 0.18));
            // The glow rectangle pads the core by 3 px on every side.
            g.fillRect(cx - 3, cy - 3, ll + 6, lw + 6);
            g.setColor(Theme.alpha(c, 0.80));
            g.fillRect(cx, cy, ll, lw);
        }
    }

    /** Thin diagonal streaks (far-away passing boxes / cables). */
    private static void streaks(Graphics2D g, Random rnd, int w, int h) {
        g.setStroke(new BasicStroke(1f));
        for (int s = 0; s < 520; s++) {
            // x runs up to 60 px past the right edge because each streak leans left by 18% of its
            // length.
            double sx = rnd.nextDouble() * (w + 60);
            double sy = rnd.nextDouble() * h;
            double len = 10 + rnd.nextDouble() * 26;
            // Alpha is 18 to 43 out of 255, keeping the streaks barely visible.
            g.setColor(new Color(150, 170, 210, 18 + rnd.nextInt(26)));
            g.draw(new Line2D.Double(sx, sy, sx - len * 0.18, sy + len));
        }
    }

    /**
     * Small halo then sharp glyphs, vertical one char per segment.
     * Skipped if the font can't draw the glyphs.
     */
    private static void kana(BufferedImage img, List<int[]> anchors, Color neon0, int h) {
        // Size is h/24 with a floor of 10; at h = 1000 that is 41.
        Font font = new Font(Font.DIALOG, Font.BOLD, Math.max(10, h / 24));
        String all = String.join("", KATAKANA);
        // canDisplayUpTo returns -1 only when every character can be shown, so any gap in coverage
        // skips all glyphs.
        if (font.canDisplayUpTo(all) != -1) return; // no CJK glyph coverage — skip
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            for (int[] anchor : anchors) {
                // The modulo keeps the index in range; with three anchors only the first three
                // strings are used.
                String txt = KATAKANA[anchor[3] % KATAKANA.length];
                int bx = anchor[0], by = anchor[1], bh = anchor[2];
                // Characters are spaced at least one ascent apart; for the first spot (h = 300)
                // with a three-character string, seg is 100.
                int seg = Math.max(fm.getAscent(), bh / txt.length());
                for (int ci = 0; ci < txt.length(); ci++) {
                    String ch = txt.substring(ci, ci + 1);
                    // Each character is centred horizontally on bx + 3, the middle of the 30 px
                    // panel drawn by signs().
                    int cxp = bx + 3 - fm.stringWidth(ch) / 2;
                    int cyp = by + ci * seg + fm.getAscent();
                    g.setColor(Theme.alpha(neon0, 0.30));
                    // Four copies offset by 2 px at 30% alpha form the halo under the solid glyph.
                    for (int[] o : new int[][]{{-2, 0}, {2, 0}, {0, -2}, {0, 2}}) {
                        g.drawString(ch, cxp + o[0], cyp + o[1]);
                    }
                    g.setColor(neon0);
                    g.drawString(ch, cxp, cyp);
                }
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Stylised bloom: pull out bright pixels, blur broadly, and add back.
     */
    static BufferedImage bloom(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] src = img.getRGB(0, 0, w, h, null, 0, w);
        int[] bright = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i];
            int r = (p >> 16) & 0xFF, gg = (p >> 8) & 0xFF, b = p & 0xFF;
            int m = Math.max(r, Math.max(gg, b));
            // Only pixels whose brightest channel exceeds 110 feed the halo; all others contribute
            // black.
            bright[i] = m > 110 ? p & 0xFFFFFF : 0;
        }
        BufferedImage brightImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        brightImg.setRGB(0, 0, w, h, bright, 0, w);
        // Two radius-6 box passes give a smoother, wider falloff than one pass.
        BufferedImage blurred = blur(blur(brightImg, 6), 6);
        int[] halo = blurred.getRGB(0, 0, w, h, null, 0, w);
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int p = src[i], haloPixel = halo[i];
            // Adds 70% of the halo to each channel and clamps; for example, source red 200 plus
            // halo red 100 gives 270, clamped to 255.
            int r = Math.min(255, ((p >> 16) & 0xFF) + (((haloPixel >> 16) & 0xFF) * 7 / 10));
            int gg = Math.min(255, ((p >> 8) & 0xFF) + (((haloPixel >> 8) & 0xFF) * 7 / 10));
            int b = Math.min(255, (p & 0xFF) + ((haloPixel & 0xFF) * 7 / 10));
            out[i] = (r << 16) | (gg << 8) | b;
        }
        BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        res.setRGB(0, 0, w, h, out, 0, w);
        return res;
    }

    /**
     * Procedural base textures — gentle blur.
     */
    static BufferedImage soften(BufferedImage img) {
        // Radius 1 averages each pixel with its immediate neighbours in a 3×3 box.
        return blur(img, 1); // fine-grain breakup, not mush
    }

    /**
     * Separable box blur (fast).
     */
    private static BufferedImage blur(BufferedImage img, int radius) {
        int w = img.getWidth(), h = img.getHeight();
        int[] a = img.getRGB(0, 0, w, h, null, 0, w), b = new int[a.length];
        int[] tmp = new int[a.length];
        // Horizontal pass into tmp, then vertical pass into b; the source array is never
        // overwritten.
        boxPass(a, tmp, w, h, radius, true);
        boxPass(tmp, b, w, h, radius, false);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, b, 0, w);
        return out;
    }

    private static void boxPass(int[] src, int[] dst, int w, int h, int r, boolean horiz) {
        int outer = horiz ? h : w;
        int inner = horiz ? w : h;
        for (int o = 0; o < outer; o++) {
            for (int i = 0; i < inner; i++) {
                int sr = 0, sg = 0, sb = 0, n = 0;
                // The window is clamped to the row or column, and n counts real samples, so edges
                // average fewer pixels instead of darkening; at i = 0 with r = 6, n is 7.
                for (int k = Math.max(0, i - r); k <= Math.min(inner - 1, i + r); k++) {
                    int p = horiz ? src[o * w + k] : src[k * w + o];
                    sr += (p >> 16) & 0xFF;
                    sg += (p >> 8) & 0xFF;
                    sb += p & 0xFF;
                    n++;
                }
                // Integer division truncates each channel average, and alpha is dropped.
                int val = ((sr / n) << 16) | ((sg / n) << 8) | (sb / n);
                if (horiz) dst[o * w + i] = val;
                else dst[i * w + o] = val;
            }
        }
    }

    /**
     * Reinhard-roll the current backdrop bitmap to peak luminance {@code L}.
     */
    static void cap(BufferedImage img, double L) {
        int W = img.getWidth(), H = img.getHeight();
        int[] px = img.getRGB(0, 0, W, H, null, 0, W);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            double r = lin((p >> 16) & 0xFF), g = lin((p >> 8) & 0xFF), b = lin(p & 0xFF);
            double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
            // Pixels at or below 60% of L stay unchanged; with L = 0.036 the knee is 0.0216.
            double knee = L * 0.6;
            if (lum <= knee) continue;
            // toned rises toward L but never reaches it; lum = 0.036 gives 0.0216 + 0.0144 × (1 −
            // e^−1) ≈ 0.0307.
            double toned = knee + (L - knee) * (1 - Math.exp(-(lum - knee) / (L - knee)));
            // All three channels use one ratio, which keeps hue while lowering luminance; 0.995
            // sets the result slightly below the curve.
            double s = (toned / lum) * 0.995;
            r *= s;
            g *= s;
            b *= s;
            px[i] = (srgb(r) << 16) | (srgb(g) << 8) | srgb(b);
        }
        img.setRGB(0, 0, W, H, px, 0, W);
    }

    static double lin(int c8) {
        double c = c8 / 255.0;
        // Piecewise sRGB decode of an 8-bit channel to linear light in 0..1.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int srgb(double l) {
        // Inverse of lin(); floor plus clamp keep the result a valid 0–255 channel.
        double c = l <= 0.0030402 ? l * 12.92 : 1.055 * Math.pow(l, 1 / 2.4) - 0.055;
        return Math.max(0, Math.min(255, (int) Math.floor(c * 255.0)));
    }
}
