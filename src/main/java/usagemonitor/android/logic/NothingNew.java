package usagemonitor.android.logic;

import java.util.Arrays;

/**
 * One rule behind "nothing new, nothing drawn": a surface remembers the last
 * drawn frame and look, and skips the redraw when neither changed since. The
 * frame's bytes are compared rather than hashcodes, so there is no collision
 * case.
 */
public final class NothingNew {

    /** The last drawn frame; null after a forget, so the next frame is drawn. */
    private byte[] drawn;
    private String drawnLook;

    /**
     * Whether {@code drawn} needs drawing. {@code force} bypasses the check.
     * Either way the frame and look are remembered.
     */
    public synchronized boolean redraw(byte[] drawn, String drawnLook, boolean force) {
        // A null frame never matches, so it is always drawn. When comparing, drawnLook must be
        // non-null.
        boolean same = !force && drawn != null
                && Arrays.equals(drawn, this.drawn) && drawnLook.equals(this.drawnLook);
        // The array is kept by reference, so changing it after the call changes what the next
        // comparison sees.
        this.drawn = drawn;
        this.drawnLook = drawnLook;
        return !same;
    }

    /** Forget what is on screen: the next frame is drawn unconditionally. */
    public synchronized void forget() {
        // Only the frame is cleared. A null frame fails the next comparison, so the look need not
        // be reset.
        drawn = null;
    }

    /** The state that changes the drawing beyond its text: connection, staleness, and age. */
    public static String look(PhoneView view) {
        // The three values are joined with spaces. Any change in one of them forces a redraw even
        // when the frame bytes match.
        return view.conn + " " + view.stale + " " + view.age;
    }
}
