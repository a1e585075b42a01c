package usagemonitor.android.logic;

/**
 * The wait between connection attempts: it doubles after each failed one, up to
 * {@link #MAX_MS}, and starts again from {@link #FIRST_MS} after a steady session.
 */
public final class Backoff {

    /** The first wait. */
    public static final long FIRST_MS = 2_000L;
    /** The longest wait. */
    public static final long MAX_MS = 60_000L;

    private long next = FIRST_MS;

    public Backoff() {
    }

    /** The wait in ms before the next attempt; the one after it is twice as long, up to the cap. */
    public synchronized long nextDelay() {
        long delay = next;
        next = Math.min(MAX_MS, next * 2);
        return delay;
    }

    /** Start over after a steady session. */
    public synchronized void reset() {
        next = FIRST_MS;
    }
}
