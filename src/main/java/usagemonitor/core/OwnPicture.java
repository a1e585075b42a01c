package usagemonitor.core;

/**
 * The optional background picture the user may supply, and how it is prepared for painting.
 */
public final class OwnPicture {

    /** The file name the picture is kept under. */
    public static final String FILE = "backdrop.png";

    /** The longest edge a picture is kept at; larger pictures are scaled down by {@link #keptSize}. */
    public static final int MAX_SIDE = 2400;

    /** The largest picture file accepted, in bytes. */
    public static final long MAX_BYTES = 40 * 1024 * 1024;

    /**
     * The share of the picture's brightest pixels that {@link #dim} leaves out when it picks the
     * scale; those are capped one by one instead.
     */
    static final double BRIGHT_PART = 0.02;

    private OwnPicture() {
    }

    /**
     * Darken the picture in place so that its pixels stay at or below {@code maxLuminance}.
     *
     * <p>The luminance at which only the brightest {@link #BRIGHT_PART} of pixels lie above is found
     * from a histogram; if it exceeds {@code maxLuminance}, every pixel is scaled down in linear
     * light by the same factor. A pixel still above the limit after that is scaled to just below it
     * on its own. Every pixel comes out fully opaque.
     */
    public static void dim(int[] argb, double maxLuminance) {
        // An empty array leaves nothing to do; without this return, the bright count below would
        // still be at least one.
        if (argb.length == 0) return;
        // There are 1001 bins, one per 0.001 of luminance, so that a luminance of exactly 1.0 has
        // bin 1000 of its own.
        int[] histogram = new int[1001];
        double[] luminances = new double[argb.length];
        for (int i = 0; i < argb.length; i++) {
            luminances[i] = luminance(argb[i]);
            // The cap at 1000 keeps a luminance that rounds a little above 1.0 inside the
            // histogram.
            histogram[(int) Math.min(1000, Math.round(luminances[i] * 1000))]++;
        }
        // At least one pixel counts as bright. For example, a 1000 by 1000 picture leaves out its
        // 20,000 brightest pixels.
        long bright = Math.max(1, Math.round(argb.length * BRIGHT_PART));
        int bin = 1000;
        // Walks down from the brightest bin and stops at the bin that would bring the count of
        // brighter pixels up to the bright share. Bin 0 is the lowest it can stop at.
        for (long above = 0; bin > 0 && above + histogram[bin] < bright; bin--) above += histogram[bin];
        double dimmestBright = bin / 1000.0;
        // For example, with the threshold at 0.8 and a limit of 0.2, every pixel is scaled by
        // 0.25.
        double scale = dimmestBright > maxLuminance ? maxLuminance / dimmestBright : 1;
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            if (scale == 1 && luminances[i] <= maxLuminance) {
                argb[i] = 0xff000000 | pixel;   // already dark enough; only made opaque
            } else {
                // Scaling all three linear channels by one factor scales luminance by that same
                // factor. The 0.995 keeps a capped pixel just under the limit rather than on it.
                double s = luminances[i] * scale > maxLuminance ? maxLuminance / luminances[i] * 0.995 : scale;
                argb[i] = 0xff000000
                        | srgb(lin(pixel >> 16 & 0xff) * s) << 16
                        | srgb(lin(pixel >> 8 & 0xff) * s) << 8
                        | srgb(lin(pixel & 0xff) * s);
            }
        }
    }

    /**
     * The kept size of a picture: the longest edge clamped to {@link #MAX_SIDE}, aspect kept. A
     * picture smaller than the cap keeps its own size. Never below 1 in either direction.
     */
    public static int[] keptSize(int width, int height) {
        int longest = Math.max(width, height);
        if (longest <= MAX_SIDE) return new int[] {width, height};
        double factor = (double) MAX_SIDE / longest;
        // For example, 4800 by 1200 becomes 2400 by 600. With 10000 by 1, the short edge would
        // round to 0 and is held at 1.
        return new int[] {Math.max(1, (int) Math.round(width * factor)), Math.max(1, (int) Math.round(height * factor))};
    }

    /** Relative luminance with the ITU-R BT.709 weights. */
    public static double luminance(int argb) {
        // The weights add up to 1, so white comes out at 1.0 and black at 0.
        return 0.2126 * lin(argb >> 16 & 0xff) + 0.7152 * lin(argb >> 8 & 0xff) + 0.0722 * lin(argb & 0xff);
    }

    /** An sRGB channel value (0..255) in linear light (0..1). */
    private static double lin(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** A linear-light value back to an sRGB channel value, clamped to 0..255. */
    private static int srgb(double linear) {
        double c = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        // Flooring never rounds up, so a dimmed pixel stays at or below the luminance it was
        // scaled to.
        return (int) Math.max(0, Math.min(255, Math.floor(c * 255)));
    }
}
