package usagemonitor.android.logic;

/**
 * Where a picker or menu opens and how large it may be, in screen pixels.
 * Below the anchor when it fits, above it when it does not, and kept
 * inside the screen margins.
 */
public final class PickerPlace {
    private PickerPlace() {
    }

    /**
     * Left edge and width of a picker. Anchored pickers are a quarter
     * wider than the anchor, shifted right and kept on screen.
     */
    public static Box of(boolean anchored, int x, int w, int screenWidth, double density) {
        if (!anchored) return new Box(x, w);
        // Example: anchor width 400 at density 2 gives width 500, x shifted right by 94 (400 × 150
        // / 640 = 93.75), and a margin of 16.
        int width = (int) Math.round(w * 1.25);
        x += (int) Math.round(w * 150.0 / 640.0);
        int margin = (int) Math.round(8 * density);
        // When the picker is wider than the screen, the left margin wins and the right edge runs
        // off.
        return new Box(Math.max(margin, Math.min(x, screenWidth - margin - width)), width);
    }

    /** Top of a picker: below the anchor when it fits, otherwise above it. */
    public static int top(boolean anchored, int y, int h, int menuHeight,
                          int screenHeight, double density) {
        int margin = (int) Math.round(8 * density);
        if (anchored) {
            // An anchored picker starts 230/380 of the way down the anchor (an anchor 380 high
            // gives y + 230) and is kept between the margins.
            return Math.max(margin,
                    Math.min(y + (int) Math.round(h * 230.0 / 380.0),
                             screenHeight - margin - menuHeight));
        }
        int gap = (int) Math.round(12 * density);
        int below = y + h + gap;
        // It goes above the anchor only when below would cross the bottom margin, and never above
        // the top margin, even if that means overlapping the anchor.
        return below + menuHeight > screenHeight - margin
                ? Math.max(margin, y - gap - menuHeight)
                : below;
    }

    /** List height: the natural height when it fits, otherwise the screen less its margins. */
    public static int height(int naturalHeight, int screenHeight, double density) {
        // The margin is taken off both top and bottom.
        return Math.min(naturalHeight, screenHeight
                - 2 * (int) Math.round(8 * density));
    }

    /** Left edge and width of a menu, inset from both sides of the available width. */
    public static Box menuBox(int x, int availableWidth, int maxWidth, double density) {
        int inset = (int) Math.round(14 * density);
        // The inset is taken from both sides; the width is then capped at maxWidth.
        return new Box(x + inset, Math.min(availableWidth - 2 * inset, maxWidth));
    }

    /**
     * Top of a drop-down menu: below the title when it fits, above it when
     * it does not, and pinned to the bottom margin when neither side has
     * the room.
     */
    public static int menuTop(int titleTop, int titleH, int menuH, int screenHeight, double density) {
        int margin = (int) Math.round(8 * density);
        int gap = (int) Math.round(4 * density);
        int below = titleTop + titleH + gap;
        // Below is preferred, then above. When neither fits, it is pinned so its bottom sits on
        // the bottom margin, or at the top margin if the menu is taller than the screen.
        if (below + menuH <= screenHeight - margin) return below;
        int above = titleTop - gap - menuH;
        return above >= margin ? above
                : Math.max(margin, screenHeight - margin - menuH);
    }

    public record Box(int x, int width) {}
}
