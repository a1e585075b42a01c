package usagemonitor.android.logic;

/**
 * The one pace every moving thing runs at: eight frames a second, so all
 * repeating animations land on the same tick.
 *
 * <p>Whether anything moves at all is decided by {@link #moves}: only while
 * visible, with reduce motion off and not paused.
 */
public final class MotionPace {

    private MotionPace() {}

    /** The tick, in milliseconds. */
    public static final long FRAME_MS = 1000 / 8;   // eight frames a second

    /**
     * The tick that follows {@code now}, on the grid the whole app ticks with.
     *
     * <p>Times 62 ms or less before a tick run on to the next one.
     */
    public static long nextFrameAt(long now) {
        // Rounds now to the nearest tick, then adds one tick. For example, now = 1000 gives 1125,
        // and now = 1063 (62 ms before 1125) gives 1250.
        return (now + FRAME_MS / 2) / FRAME_MS * FRAME_MS + FRAME_MS;
    }

    /** Whether a repeating animation runs: visible, reduce motion off, and not paused. */
    public static boolean moves(boolean visible, boolean reduceMotion, boolean paused) {
        // All three must hold. Any one of them stops every repeating animation.
        return visible && !reduceMotion && !paused;
    }
}
