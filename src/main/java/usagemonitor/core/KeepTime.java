package usagemonitor.core;

/**
 * The widget's clock, held back through a jump.
 *
 * <p>A reading that lands more than {@link #LEAP_MS} past the last moment kept
 * is not taken at once: the last moment is served instead, until the jump has
 * lasted {@link #SETTLE_MS}, after which the new time is accepted.
 */
public final class KeepTime {

    /** How far ahead of the last moment kept a reading may be before it is held. */
    public static final long LEAP_MS = 48 * 3_600_000L;

    /** How long past the moment first missed the widget keeps holding. */
    public static final long SETTLE_MS = 24 * 3_600_000L;

    private long known;
    private long leapAt;

    public KeepTime() {
        this(-1, -1);
    }

    /**
     * @param known   the last moment displayed, or {@code -1}
     * @param leapAt  the first moment read past it, or {@code -1}; anything not
     *                ahead of {@code known} is not kept
     */
    public KeepTime(long known, long leapAt) {
        this.known = known;
        // A jump at or before the known moment is dropped.
        this.leapAt = leapAt > known ? leapAt : -1;
    }

    public synchronized long at(long now) {
        // The clock went back past the kept jump, so forget it.
        if (now < leapAt) {
            leapAt = -1;
        }
        // Hold the known moment while the jump is new; accept the new time otherwise.
        if (known >= 0 && now - known > LEAP_MS && (leapAt < 0 || now - leapAt < SETTLE_MS)) {
            if (leapAt < 0) {
                leapAt = now;
            }
        } else {
            known = now;
            leapAt = -1;
        }
        return known;
    }

    public synchronized long known() {
        return known;
    }

    public synchronized long leapAt() {
        return leapAt;
    }
}
